package COM.elrolix.utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The ports a process may listen on. A definition lists ports and ranges separated by commas,
 * such as "7500-7600,7700"; "0" lets the system choose any free port.
 */
public class PortPool {

	private List<int[]> ranges_ = List.of(new int[] { 0, 0 });

	/**
	 * Replaces the pool by the definition. One invalid port or range rejects the whole definition
	 * and leaves the pool as it was.
	 * @throws IllegalArgumentException when the definition is invalid
	 */
	public synchronized void init(String definition) {
		List<int[]> ranges = new ArrayList<>();
		for (String part : definition.split(",")) {
			String[] bounds = part.trim().split("-", -1);
			if (bounds.length > 2)
				throw new IllegalArgumentException("Invalid port range: " + part);
			int low = parsePort(bounds[0]);
			int high = bounds.length == 2 ? parsePort(bounds[1]) : low;
			if (low > high)
				throw new IllegalArgumentException("Invalid port range: " + part);
			ranges.add(new int[] { low, high });
		}
		ranges_ = ranges;
	}

	private static int parsePort(String s) {
		try {
			int port = Integer.parseInt(s.trim());
			if (port >= 0 && port <= 65535)
				return port;
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalArgumentException("Invalid port: " + s);
	}

	/**
	 * Binds the channel to the first free port of the pool.
	 * @param backlog the most pending connections to queue
	 * @return false when no port of the pool could be bound
	 */
	public synchronized boolean bindServerSocketChannel(ServerSocketChannel channel, int backlog) {
		for (int[] range : ranges_) {
			for (int port = range[0]; port <= range[1]; port++) {
				try {
					channel.bind(new InetSocketAddress(port), backlog);
					return true;
				} catch (IOException e) {
					// port in use: try the next one
				}
			}
		}
		return false;
	}

	/** The definition, such as "7500-7600,7700". */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (int[] range : ranges_) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(range[0]);
			if (range[1] != range[0])
				sb.append('-').append(range[1]);
		}
		return sb.toString();
	}
}
