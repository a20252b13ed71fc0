package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * The local listening socket shared by stream readers and writers. The params name the two
 * published parameters (HOST_PUBLISHED_PARAMETER_NAME, PORT_PUBLISHED_PARAMETER_NAME) through
 * which the job is told where to connect.
 */
abstract class FMEStreamSocket
{
	protected FMEServerResourceHelper resourceHelper_;
	private String hostParamName_;
	private String portParamName_;
	private ServerSocket serverSocket_ = null;
	private Socket socket_ = null;

	FMEStreamSocket(FMEServerResourceHelper resourceHelper, Map<String, String> params)
	{
		resourceHelper_ = resourceHelper;
		if (params != null)
		{
			hostParamName_ = params.get("HOST_PUBLISHED_PARAMETER_NAME");
			portParamName_ = params.get("PORT_PUBLISHED_PARAMETER_NAME");
		}
	}

	/**
	 * Opens the listening socket; called by the transformation manager before the job is sent.
	 */
	void init() throws FMEServerException
	{
		if (hostParamName_ == null || portParamName_ == null)
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", "params", hostParamName_ == null ? "HOST_PUBLISHED_PARAMETER_NAME" : "PORT_PUBLISHED_PARAMETER_NAME"));
		if (serverSocket_ != null)
			return;
		try
		{
			serverSocket_ = new ServerSocket(0);
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, ex.getMessage());
		}
	}

	public String getHostPublishedParameterName()
	{
		return hostParamName_;
	}

	public String getPortPublishedParameterName()
	{
		return portParamName_;
	}

	String getLocalHost()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException ex)
		{
			return "localhost";
		}
	}

	int getLocalPort()
	{
		return serverSocket_ != null ? serverSocket_.getLocalPort() : -1;
	}

	/**
	 * The job's connection, accepted on first use.
	 */
	Socket accept() throws IOException, FMEServerException
	{
		if (serverSocket_ == null)
			init();
		if (socket_ == null)
			socket_ = serverSocket_.accept();
		return socket_;
	}

	public void close() throws FMEServerException
	{
		try
		{
			if (socket_ != null)
				socket_.close();
			if (serverSocket_ != null)
				serverSocket_.close();
		}
		catch (IOException ex)
		{
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, ex.getMessage());
		}
		finally
		{
			socket_ = null;
			serverSocket_ = null;
		}
	}
}
