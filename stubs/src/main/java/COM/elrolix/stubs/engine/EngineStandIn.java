package COM.elrolix.stubs.engine;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * STAND-IN for the transformation engine, a host program that is not part of this project.
 * It does NO data transformation. It only speaks the core's engine protocol so that the
 * project's own code runs: it registers on SERVICE_REGISTRATION_PORT, answers each request the
 * core sends on the transaction port, and writes a job log (LOGS_HOME/job_ID.log) saying that no
 * transformation was done.
 * <p>
 * Frames are a 4-byte big-endian length followed by that many UTF-8 bytes, as in the core's
 * FMEEngineInstance. Usage: {@code EngineStandIn <config properties> [engine name]}, with the
 * core's configuration file.
 */
public final class EngineStandIn
{
	private static final Pattern kJobIdPattern = Pattern.compile("--FME_JOB_ID \"(-?\\d+)\"");

	private final Properties config_;
	private final String engineName_;
	private DataInputStream in_;
	private DataOutputStream out_;

	private EngineStandIn(Properties config, String engineName)
	{
		config_ = config;
		engineName_ = engineName;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("Usage: EngineStandIn <config properties> [engine name]");
			System.exit(1);
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		EngineStandIn engine = new EngineStandIn(config, args.length > 1 ? args[1] : "StandInEngine1");
		System.exit(engine.run());
	}

	/**
	 * Registers, then serves requests until the core closes the connection or asks it to stop.
	 * @return the process exit code: 0 when stopped by the core or the connection, 2 when refused
	 */
	private int run() throws IOException
	{
		String host = config_.getProperty("FME_SERVER_HOST_NAME", "localhost");
		int port = Integer.parseInt(config_.getProperty("SERVICE_REGISTRATION_PORT").trim());
		JSONObject reply;
		long machineKey;
		try (Socket registration = connect(host, port)) {
			DataInputStream regIn = new DataInputStream(registration.getInputStream());
			DataOutputStream regOut = new DataOutputStream(registration.getOutputStream());
			writeFrame(regOut, registrationRequest().toString());

			String message = readFrame(regIn);
			String crc = readFrame(regIn);
			reply = new JSONObject(message);
			machineKey = reply.getLong("machine-key");
			if (!crc.equals(crc(machineKey, message))) {
				System.err.println("Registration reply failed its CRC check");
				return 2;
			}
			if (!reply.optBoolean("registered")) {
				System.err.println("Registration refused: " + reply.optString("failure-reason"));
				return 2;
			}
			// The core expects the offered transaction port echoed back before it accepts.
			writeFrame(regOut, String.valueOf(reply.getInt("transaction-port")));
		}

		String txnHost = reply.optString("transaction-host", host);
		try (Socket transaction = new Socket(txnHost, reply.getInt("transaction-port"))) {
			in_ = new DataInputStream(transaction.getInputStream());
			out_ = new DataOutputStream(transaction.getOutputStream());
			String hello = new JSONObject().put("id", reply.getString("id")).toString();
			writeFrame(out_, hello);
			writeFrame(out_, crc(machineKey, hello));
			System.out.println("Engine stand-in " + engineName_ + " registered; transaction port " + reply.getInt("transaction-port"));

			while (true) {
				String keyword = readFrame(in_);
				String request = readFrame(in_);
				if (keyword.equals("FME_ShutdownService") || keyword.equals("FME_RestartService")) {
					writeFrame(out_, keyword);
					return 0;
				}
				if (keyword.equals("json")) {
					JSONObject command = new JSONObject(request);
					writeFrame(out_, new JSONObject()
							.put("result", "Engine stand-in: " + command.optString("command") + " not carried out")
							.put("status", 0).toString());
				} else {
					writeFrame(out_, translate(keyword, request));
				}
			}
		} catch (java.io.EOFException e) {
			System.out.println("Core closed the connection; engine stand-in " + engineName_ + " stops");
			return 0;
		}
	}

	/** Waits for the core: tries again every two seconds until its registration port answers. */
	private static Socket connect(String host, int port) throws IOException
	{
		while (true) {
			try {
				return new Socket(host, port);
			} catch (java.net.ConnectException e) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	private JSONObject registrationRequest() throws IOException
	{
		long memory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		return new JSONObject()
				.put("instance-name", engineName_)
				.put("host-name", InetAddress.getLocalHost().getHostName())
				.put("build-number", 0)
				.put("pid", (int) ProcessHandle.current().pid())
				.put("platform-name", System.getProperty("os.name") + "-" + System.getProperty("os.arch"))
				.put("security-cluster", config_.getProperty("SECURITY_FME_SERVER_CLUSTER", "DEFAULT"))
				.put("engine-type", "STANDARD")
				.put("physical-memory-in-bytes", memory)
				.put("processor-count", Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Answers one request without transforming anything: writes the job log, when the request
	 * names a job, and returns the final frame with the result.
	 */
	private String translate(String keyword, String request) throws IOException
	{
		long start = System.currentTimeMillis();
		String result = "0:Engine stand-in: no transformation done|NumFeaturesOutput=0";
		int lines = 0;
		Matcher m = kJobIdPattern.matcher(request);
		if (m.find()) {
			String logName = FMEServerUtils.getLogFileNameFromJobID(Long.parseLong(m.group(1)));
			File log = new File(config_.getProperty("LOGS_HOME"), logName);
			Files.createDirectories(log.getAbsoluteFile().getParentFile().toPath());
			try (PrintWriter w = new PrintWriter(log, StandardCharsets.UTF_8)) {
				w.println(new Date() + " Engine stand-in " + engineName_ + ": this is not a transformation engine.");
				w.println(new Date() + " Service: " + keyword + "; workspace: " + firstToken(request));
				w.println(new Date() + " No data was read or written.");
			}
			lines = 3;
			result += "|LogFileName=" + logName;
		}
		double elapsed = (System.currentTimeMillis() - start) / 1000.0;
		return new JSONObject()
				.put("result", result)
				.put("user-time", 0.0).put("system-time", 0.0).put("elapsed-time", elapsed)
				.put("message-count", lines).put("warning-count", 0).put("error-count", 0)
				.put("peak-memory-usage", 0).put("start-memory-usage", 0).toString();
	}

	/** The workspace the request names: its first token, quoted or not. */
	private static String firstToken(String request)
	{
		String r = request.trim();
		if (r.startsWith("\"")) {
			int end = r.indexOf('"', 1);
			return end > 0 ? r.substring(1, end) : r;
		}
		int space = r.indexOf(' ');
		return space > 0 ? r.substring(0, space) : r;
	}

	/**
	 * The CRC the core checks on registration frames, from the core's own FMESecurityFactory. It is
	 * looked up at run time because the stubs also compile with the client API alone.
	 */
	private static String crc(long machineKey, String message) throws IOException
	{
		try {
			return (String) Class.forName("COM.elrolix.fmeserver.security.crc.FMESecurityFactory")
					.getMethod("generateCrcCode", long.class, String.class).invoke(null, machineKey, message);
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot compute the registration CRC", e);
		}
	}

	private static void writeFrame(DataOutputStream out, String message) throws IOException
	{
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[4 + bytes.length];
		java.nio.ByteBuffer.wrap(frame).putInt(bytes.length).put(bytes);
		// One write per frame, so the core's reader gets the length and body together.
		out.write(frame);
		out.flush();
	}

	private static String readFrame(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
