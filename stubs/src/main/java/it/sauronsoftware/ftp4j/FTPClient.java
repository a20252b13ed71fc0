// Small replacement for the ftp4j library, which no package registry serves; written from its
// callers in the FTP plug-ins. It hands on to Apache commons-net for the FTP work.
package it.sauronsoftware.ftp4j;

import it.sauronsoftware.ftp4j.connectors.DirectConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.CopyStreamException;

/**
 * An FTP client. Security, SSL socket factory, connector, passive mode and transfer type are set
 * before connect() and apply to the connection it opens. Negative server replies are thrown as
 * FTPException with the reply code.
 */
public class FTPClient
{
	/** Implicit TLS: the connection is encrypted from the start. */
	public static final int SECURITY_FTPS = 1;
	/** Explicit TLS: a plain connection switched to TLS with AUTH TLS. */
	public static final int SECURITY_FTPES = 2;
	private static final int SECURITY_FTP = 0;

	/** Textual for files whose extension is in TEXT_EXTENSIONS, binary otherwise. */
	public static final int TYPE_AUTO = 0;
	public static final int TYPE_TEXTUAL = 1;
	public static final int TYPE_BINARY = 2;
	private static final Set<String> TEXT_EXTENSIONS = Set.of("txt", "csv", "xml", "htm", "html", "json", "log", "ini", "properties", "sql");

	/** Local address for active-mode data connections, when set. */
	private static final String ACTIVE_HOST_PROPERTY = "ftp4j.activeDataTransfer.hostAddress";

	private org.apache.commons.net.ftp.FTPClient ftp_ = new org.apache.commons.net.ftp.FTPClient();
	private int security_ = SECURITY_FTP;
	private SSLSocketFactory sslSocketFactory_ = null;
	private FTPConnector connector_ = new DirectConnector();
	private boolean passive_ = true;
	private int type_ = TYPE_AUTO;

	public void setSecurity(int security)
	{
		security_ = security;
	}

	public void setSSLSocketFactory(SSLSocketFactory factory)
	{
		sslSocketFactory_ = factory;
	}

	public void setConnector(FTPConnector connector)
	{
		connector_ = connector;
	}

	public void setPassive(boolean passive)
	{
		passive_ = passive;
	}

	public void setType(int type)
	{
		type_ = type;
	}

	public boolean isConnected()
	{
		return ftp_.isConnected();
	}

	public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException
	{
		ftp_ = createClient();
		connector_.applyTimeouts(ftp_);
		ftp_.setControlEncoding("UTF-8");
		boolean connected = false;
		try
		{
			ftp_.connect(host, port);
			check(FTPReply.isPositiveCompletion(ftp_.getReplyCode()));
			connected = true;
		}
		catch (MalformedServerReplyException e)
		{
			throw new FTPIllegalReplyException(e);
		}
		finally
		{
			if (!connected && ftp_.isConnected())
				ftp_.disconnect();
		}
		if (passive_)
			ftp_.enterLocalPassiveMode();
		else if (System.getProperty(ACTIVE_HOST_PROPERTY) != null)
			ftp_.setActiveExternalIPAddress(System.getProperty(ACTIVE_HOST_PROPERTY));
	}

	public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException
	{
		try
		{
			check(ftp_.login(username, password));
		}
		catch (MalformedServerReplyException e)
		{
			throw new FTPIllegalReplyException(e);
		}
		if (ftp_ instanceof FTPSClient)
		{
			// Encrypts the data connections as well as the control connection.
			((FTPSClient) ftp_).execPBSZ(0);
			((FTPSClient) ftp_).execPROT("P");
			if (sslSocketFactory_ != null)
				ftp_.setServerSocketFactory(tlsServerSockets(sslSocketFactory_));
		}
	}

	/**
	 * Closes the connection; with sendQuit, says QUIT first, waiting for the answer no longer than
	 * the connector's close timeout.
	 */
	public void disconnect(boolean sendQuit) throws IOException
	{
		try
		{
			if (sendQuit)
			{
				connector_.applyCloseTimeout(ftp_);
				ftp_.logout();
			}
		}
		finally
		{
			ftp_.disconnect();
		}
	}

	public String currentDirectory() throws IOException, FTPException
	{
		String directory = ftp_.printWorkingDirectory();
		check(directory != null);
		return directory;
	}

	public void changeDirectory(String path) throws IOException, FTPException
	{
		check(ftp_.changeWorkingDirectory(path));
	}

	public void createDirectory(String name) throws IOException, FTPException
	{
		check(ftp_.makeDirectory(name));
	}

	/** Lists the working directory, leaving out "." and "..". */
	public FTPFile[] list() throws IOException, FTPException
	{
		org.apache.commons.net.ftp.FTPFile[] entries = ftp_.listFiles(null,
				f -> f != null && !f.getName().equals(".") && !f.getName().equals(".."));
		check(FTPReply.isPositiveCompletion(ftp_.getReplyCode()));
		FTPFile[] files = new FTPFile[entries.length];
		for (int i = 0; i < entries.length; i++)
			files[i] = new FTPFile(entries[i]);
		return files;
	}

	/** Stores the file under its own name in the working directory. */
	public void upload(File file, FTPDataTransferListener listener)
			throws IOException, FTPException, FTPDataTransferException
	{
		check(ftp_.setFileType(isTextual(file.getName()) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
		try (InputStream in = new FileInputStream(file))
		{
			ftp_.setCopyStreamListener(new CopyStreamAdapter()
			{
				@Override
				public void bytesTransferred(long total, int length, long size)
				{
					listener.transferred(length);
				}
			});
			listener.started();
			boolean stored;
			try
			{
				stored = ftp_.storeFile(file.getName(), in);
			}
			catch (IOException e)
			{
				listener.failed();
				if (e instanceof CopyStreamException)
					throw new FTPDataTransferException(e);
				throw e;
			}
			finally
			{
				ftp_.setCopyStreamListener(null);
			}
			if (!stored)
			{
				listener.failed();
				throw failure();
			}
			listener.completed();
		}
	}

	private boolean isTextual(String name)
	{
		if (type_ != TYPE_AUTO)
			return type_ == TYPE_TEXTUAL;
		int dot = name.lastIndexOf('.');
		return dot >= 0 && TEXT_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	private void check(boolean ok) throws FTPException
	{
		if (!ok)
			throw failure();
	}

	private FTPException failure()
	{
		return new FTPException(ftp_.getReplyCode(), ftp_.getReplyString().trim());
	}

	private org.apache.commons.net.ftp.FTPClient createClient()
	{
		if (security_ != SECURITY_FTPS && security_ != SECURITY_FTPES)
			return new org.apache.commons.net.ftp.FTPClient();
		return new FTPSClient(security_ == SECURITY_FTPS, sslContext());
	}

	/**
	 * The JVM's default SSL context, which checks the server's certificate against the default
	 * trust store; with an SSL socket factory set, one whose client sockets come from that factory.
	 */
	private SSLContext sslContext()
	{
		SSLContext base;
		try
		{
			base = SSLContext.getDefault();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		if (sslSocketFactory_ == null)
			return base;
		SSLSocketFactory factory = sslSocketFactory_;
		SSLContextSpi spi = new SSLContextSpi()
		{
			@Override
			protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
			{
			}

			@Override
			protected SSLSocketFactory engineGetSocketFactory()
			{
				return factory;
			}

			@Override
			protected SSLServerSocketFactory engineGetServerSocketFactory()
			{
				return base.getServerSocketFactory();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine()
			{
				return base.createSSLEngine();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port)
			{
				return base.createSSLEngine(host, port);
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext()
			{
				return base.getServerSessionContext();
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext()
			{
				return base.getClientSessionContext();
			}
		};
		return new SSLContext(spi, base.getProvider(), base.getProtocol())
		{
		};
	}

	/**
	 * Server sockets for active-mode data connections whose accepted sockets are put in TLS, as the
	 * client's end, by the given factory.
	 */
	private static ServerSocketFactory tlsServerSockets(SSLSocketFactory factory)
	{
		return new ServerSocketFactory()
		{
			@Override
			public ServerSocket createServerSocket(int port) throws IOException
			{
				return createServerSocket(port, 50, null);
			}

			@Override
			public ServerSocket createServerSocket(int port, int backlog) throws IOException
			{
				return createServerSocket(port, backlog, null);
			}

			@Override
			public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException
			{
				return new ServerSocket(port, backlog, address)
				{
					@Override
					public Socket accept() throws IOException
					{
						Socket socket = super.accept();
						return factory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
					}
				};
			}
		};
	}
}
