/*
 * Stand-in for the outside native P2P library com.nomad.pdc (not served): a small working
 * replacement in plain Java. Connecting to a device by its MAC opens local ports on 127.0.0.1 that
 * forward to the device's own ports. Where each device is comes from the setting (system property)
 * pdc.device.<MAC> = "host:port,port,...", e.g. -Dpdc.device.001122334455=127.0.0.1:8080,8554
 * (MAC in hex, without separators, any case; ports in the order the caller asks for them, here
 * http then rtsp). A MAC with no setting, or whose device does not answer, is refused.
 */
package com.nomad.pdc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pdc {

	/** pdc_set_int: log level (0 none); pdc_set_string: log file path. */
	public static final int PDC_LOG = 1;
	/** pdc_get_int: network type of the last connection, NT_P2P or NT_RELAY (0 before any). */
	public static final int PDC_NETWORK_TYPE = 3;
	public static final int NT_P2P = 2;
	public static final int NT_RELAY = 3;
	/** pdc_connect modes. */
	public static final int MODE_P2P = 1;
	public static final int MODE_RELAY = 3;

	private static boolean initialized;
	private static int logLevel;
	private static String logFile;
	private static int networkType;
	private static int nextHandle = 1;
	private static final Map<Integer, Tunnel> tunnels = new HashMap<Integer, Tunnel>();

	public static synchronized int pdc_initialize() {
		initialized = true;
		return 0;
	}

	/** Closes every connection and its local ports. */
	public static synchronized int pdc_finalize() {
		for (Tunnel t : tunnels.values())
			t.close();
		tunnels.clear();
		initialized = false;
		return 0;
	}

	public static synchronized int pdc_set_int(int key, int value) {
		if (key != PDC_LOG)
			return -1;
		logLevel = value;
		return 0;
	}

	public static synchronized int pdc_set_string(int key, String value) {
		if (key != PDC_LOG)
			return -1;
		logFile = value;
		return 0;
	}

	public static synchronized int pdc_get_int(int key) {
		if (key == PDC_LOG)
			return logLevel;
		return key == PDC_NETWORK_TYPE ? networkType : -1;
	}

	/**
	 * Connects to the device with this MAC by P2P (MODE_P2P) or relay (MODE_RELAY).
	 * @return a handle (> 0) for pdc_get_port and pdc_disconnect, or -1 when not initialized or the
	 *         device cannot be reached
	 */
	public static synchronized int pdc_connect(String mac, int mode) {
		String key = mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		String addr = null;
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("pdc.device.") && name.substring(11).replaceAll("[^0-9A-Fa-f]", "").equalsIgnoreCase(key))
				addr = System.getProperty(name);
		if (!initialized || key.length() == 0 || addr == null || addr.indexOf(':') < 0) {
			log("refused " + mac + (initialized ? ": no device" : ": not initialized"));
			return -1;
		}
		String host = addr.substring(0, addr.indexOf(':'));
		String[] ports = addr.substring(addr.indexOf(':') + 1).split(",");
		Tunnel t = new Tunnel();
		try {
			Socket probe = new Socket();
			probe.connect(new InetSocketAddress(host, Integer.parseInt(ports[0].trim())), 3000);
			probe.close();
			for (String p : ports)
				t.open(host, Integer.parseInt(p.trim()));
		} catch (IOException | NumberFormatException e) {
			t.close();
			log("refused " + mac + ": " + e);
			return -1;
		}
		networkType = mode == MODE_RELAY ? NT_RELAY : NT_P2P;
		tunnels.put(nextHandle, t);
		log("connected " + mac + (mode == MODE_RELAY ? " by relay" : " by P2P") + " to " + addr + ", local ports " + t.localPorts);
		return nextHandle++;
	}

	/** The local port on 127.0.0.1 that forwards to the device's index-th port (0 first), or -1. */
	public static synchronized int pdc_get_port(int handle, int index) {
		Tunnel t = tunnels.get(handle);
		return t == null || index < 0 || index >= t.localPorts.size() ? -1 : t.localPorts.get(index);
	}

	public static synchronized int pdc_disconnect(int handle) {
		Tunnel t = tunnels.remove(handle);
		if (t == null)
			return -1;
		t.close();
		return 0;
	}

	private static void log(String line) {
		if (logLevel <= 0 || logFile == null)
			return;
		try (FileWriter w = new FileWriter(logFile, true)) {
			w.write(new Date() + " " + line + "\n");
		} catch (IOException e) {
			// no log file where the path points: go on without one
		}
	}

	/** The local listening ports of one connection and every socket they carry. */
	private static class Tunnel {
		final List<Integer> localPorts = new ArrayList<Integer>();
		final List<java.io.Closeable> open = new ArrayList<java.io.Closeable>();
		boolean closed;

		void open(final String host, final int port) throws IOException {
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			add(server);
			localPorts.add(server.getLocalPort());
			daemon(new Runnable() {
				public void run() {
					// ends when close() closes the server socket
					while (!server.isClosed()) {
						try {
							Socket in = server.accept();
							add(in);
							Socket out = new Socket();
							add(out);
							out.connect(new InetSocketAddress(host, port), 3000);
							pump(in, out);
							pump(out, in);
						} catch (IOException e) {
							// a failed accept or device connect drops that one client
						}
					}
				}
			});
		}

		synchronized void add(java.io.Closeable c) throws IOException {
			if (closed) {
				c.close();
				throw new IOException("closed");
			}
			open.add(c);
		}

		synchronized void close() {
			closed = true;
			for (java.io.Closeable c : open) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
			open.clear();
		}

		/**
		 * Copies from one socket to the other. The end of one side's stream is passed on as a
		 * half close; both sockets are closed when both directions have ended or one fails.
		 */
		void pump(final Socket from, final Socket to) {
			daemon(new Runnable() {
				public void run() {
					byte[] buf = new byte[16384];
					try {
						InputStream is = from.getInputStream();
						OutputStream os = to.getOutputStream();
						for (int n; (n = is.read(buf)) >= 0;) {
							os.write(buf, 0, n);
							os.flush();
						}
						to.shutdownOutput();
						if (!from.isOutputShutdown())
							return;
					} catch (IOException e) {
					}
					try {
						from.close();
						to.close();
					} catch (IOException e) {
					}
					synchronized (Tunnel.this) {
						open.remove(from);
						open.remove(to);
					}
				}
			});
		}

		static void daemon(Runnable r) {
			Thread t = new Thread(r, "pdc");
			t.setDaemon(true);
			t.start();
		}
	}
}
