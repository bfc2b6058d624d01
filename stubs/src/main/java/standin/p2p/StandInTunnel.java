/*
 * Stand-in for a P2P tunnel agent (the TUTK and PPPP tunnel SDKs, which can't be had here): the
 * work both tunnel stand-ins share. The P2P service that finds a device by its id is a setting:
 * the system property "standin.p2p.<id>" = "127.0.0.1:<port>" names the device behind
 * that id and its HTTP port (a test or a run sets it to a running stand-in DVR). A session is open
 * while the device answers on that port; a port mapping is a real loopback listener on the local
 * port whose every connection is piped both ways to the given port of the device. The agent
 * reports a lost session (ER_DISCONNECTED) only when the device stops answering, never when the
 * app disconnects.
 */
package standin.p2p;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInTunnel {
	public static final String PROPERTY_PREFIX = "standin.p2p.";

	/** The agents' error codes (the PPPP SDK's numbering, which the app's own checks use). */
	public static final int ER_NOERROR = 0;
	public static final int ER_NOT_INITIALIZED = -30000;
	public static final int ER_BIND_LOCAL_SERVICE = -30002;
	public static final int ER_DISCONNECTED = -30006;
	public static final int ER_ALREADY_INITIALIZED = -30007;
	public static final int ER_INVALID_SID = -30010;
	public static final int ER_UID_UNLICENSE = -30011;
	public static final int ER_DEVICE_NOT_ONLINE = -30014;
	public static final int ER_EXCEED_MAX_SESSION = -30019;

	private static final int PROBE_INTERVAL_MS = 1000;
	private static final int CONNECT_TIMEOUT_MS = 3000;

	/** Receives one agent's events; each library passes them on to its own callback. */
	public interface Events {
		void onStatus(int error, int sid);
		void onSessionInfo(sP2PTunnelSessionInfo info);
	}

	private static final List<StandInTunnel> AGENTS = new ArrayList<>();

	private final String m_name;
	private boolean m_initialized;
	private int m_maxSessions;
	private volatile boolean m_debug;
	private int m_nextSid;
	private int m_nextMapping;
	private final Map<Integer, Session> m_sessions = new HashMap<>();
	private final Map<Integer, Mapping> m_mappings = new HashMap<>();

	public StandInTunnel(String name) {
		m_name = name;
		synchronized (AGENTS) {
			AGENTS.add(this);
		}
	}

	/** Leaves every agent as a new process finds its library: no session, no mapping, not initialized (a test calls it when it ends). */
	public static void resetAll() {
		synchronized (AGENTS) {
			for (StandInTunnel agent : AGENTS)
				agent.deinitialize();
		}
	}

	public synchronized int initialize(int maxSessions) {
		if (m_initialized)
			return ER_ALREADY_INITIALIZED;
		m_initialized = true;
		m_maxSessions = maxSessions;
		return ER_NOERROR;
	}

	/** Closes every session and mapping without reporting them lost. */
	public synchronized int deinitialize() {
		for (Session s : new ArrayList<>(m_sessions.values()))
			close(s);
		m_initialized = false;
		return ER_NOERROR;
	}

	/** Returns the new session id, or an error code. */
	public int connect(String uid, Events events) {
		synchronized (this) {
			if (!m_initialized)
				return ER_NOT_INITIALIZED;
			if (m_sessions.size() >= m_maxSessions)
				return ER_EXCEED_MAX_SESSION;
		}
		InetSocketAddress device = lookUp(uid);
		if (device == null) {
			log("connect " + uid + ": unknown id");
			return ER_UID_UNLICENSE;
		}
		if (!answers(device)) {
			log("connect " + uid + ": device " + device + " not online");
			return ER_DEVICE_NOT_ONLINE;
		}
		Session session;
		synchronized (this) {
			if (!m_initialized)
				return ER_NOT_INITIALIZED;
			session = new Session(m_nextSid++, device, events);
			m_sessions.put(session.sid, session);
		}
		log("connect " + uid + ": sid " + session.sid + " -> " + device);
		session.watch();
		events.onSessionInfo(new sP2PTunnelSessionInfo(session.sid, device.getPort()));
		return session.sid;
	}

	/** A connect here is done before it returns, so there is never one to stop. */
	public int connectStop(String uid) {
		return ER_NOERROR;
	}

	public synchronized int disconnect(int sid) {
		Session session = m_sessions.get(sid);
		if (session == null)
			return ER_INVALID_SID;
		close(session);
		return ER_NOERROR;
	}

	/** Listens on 127.0.0.1:localPort and pipes each connection to remotePort of the session's device. Returns the mapping's index. */
	public int portMapping(int sid, int localPort, int remotePort) {
		Session session;
		synchronized (this) {
			session = m_sessions.get(sid);
		}
		if (session == null)
			return ER_INVALID_SID;
		ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
		} catch (IOException e) {
			log("port mapping " + localPort + ": " + e);
			return ER_BIND_LOCAL_SERVICE;
		}
		Mapping mapping;
		synchronized (this) {
			mapping = new Mapping(m_nextMapping++, session, server, new InetSocketAddress(session.device.getAddress(), remotePort));
			if (!session.open) {
				mapping.close();
				return ER_INVALID_SID;
			}
			session.mappings.add(mapping);
			m_mappings.put(mapping.index, mapping);
		}
		log("port mapping " + mapping.index + ": " + localPort + " -> " + mapping.target);
		mapping.start();
		return mapping.index;
	}

	public synchronized void stopPortMapping(int index) {
		Mapping mapping = m_mappings.remove(index);
		if (mapping != null) {
			mapping.session.mappings.remove(mapping);
			mapping.close();
		}
	}

	public synchronized int setBufSize(int sid, int sizeInKB) {
		return m_sessions.containsKey(sid) ? ER_NOERROR : ER_INVALID_SID;
	}

	/** The HTTP port of the session's device, or ER_INVALID_SID. */
	public synchronized int httpPort(int sid) {
		Session session = m_sessions.get(sid);
		return session == null ? ER_INVALID_SID : session.device.getPort();
	}

	public void setDebug(boolean debug) {
		m_debug = debug;
	}

	private void close(Session session) {
		m_sessions.remove(session.sid);
		session.open = false;
		for (Mapping mapping : session.mappings) {
			m_mappings.remove(mapping.index);
			mapping.close();
		}
		session.mappings.clear();
	}

	private void log(String text) {
		if (m_debug)
			System.out.println("[" + m_name + " tunnel] " + text);
	}

	private static InetSocketAddress lookUp(String uid) {
		String address = System.getProperty(PROPERTY_PREFIX + uid);
		int colon = address == null ? -1 : address.lastIndexOf(':');
		if (colon < 0)
			return null;
		try {
			return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean answers(InetSocketAddress device) {
		try (Socket probe = new Socket()) {
			probe.connect(device, CONNECT_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	private static Thread daemon(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private final class Session {
		final int sid;
		final InetSocketAddress device;
		final Events events;
		final List<Mapping> mappings = new ArrayList<>();
		volatile boolean open = true;

		Session(int sid, InetSocketAddress device, Events events) {
			this.sid = sid;
			this.device = device;
			this.events = events;
		}

		/** Probes the device while the session is open; the first probe it fails ends the session as lost. */
		void watch() {
			daemon(m_name + " session " + sid, () -> {
				while (open) {
					try {
						Thread.sleep(PROBE_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
					if (open && !answers(device)) {
						synchronized (StandInTunnel.this) {
							if (!open)
								return;
							close(this);
						}
						log("session " + sid + " lost");
						events.onStatus(ER_DISCONNECTED, sid);
						return;
					}
				}
			});
		}
	}

	private static final class Mapping {
		final int index;
		final Session session;
		final ServerSocket server;
		final InetSocketAddress target;
		final List<Socket> sockets = new ArrayList<>();

		Mapping(int index, Session session, ServerSocket server, InetSocketAddress target) {
			this.index = index;
			this.session = session;
			this.server = server;
			this.target = target;
		}

		void start() {
			daemon("port mapping " + index, () -> {
				while (!server.isClosed()) {
					Socket client;
					try {
						client = server.accept();
					} catch (IOException e) {
						return;
					}
					daemon("port mapping " + index + " connect", () -> pipe(client));
				}
			});
		}

		private void pipe(Socket client) {
			Socket remote = new Socket();
			if (!track(client) || !track(remote)) {
				closeQuietly(client);
				closeQuietly(remote);
				return;
			}
			try {
				remote.connect(target, CONNECT_TIMEOUT_MS);
			} catch (IOException e) {
				closeQuietly(client);
				closeQuietly(remote);
				return;
			}
			int[] running = {2};
			Runnable up = () -> copy(client, remote, running);
			daemon("port mapping " + index + " up", up);
			copy(remote, client, running);
		}

		/** Copies until end of stream, then half-closes the other side; the last direction to end closes both. */
		private void copy(Socket from, Socket to, int[] running) {
			byte[] buffer = new byte[16 * 1024];
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				for (int n; (n = in.read(buffer)) >= 0; )
					out.write(buffer, 0, n);
				to.shutdownOutput();
			} catch (IOException e) {
				closeQuietly(from);
				closeQuietly(to);
			}
			synchronized (running) {
				if (--running[0] > 0)
					return;
			}
			closeQuietly(from);
			closeQuietly(to);
			synchronized (sockets) {
				sockets.remove(from);
				sockets.remove(to);
			}
		}

		private boolean track(Socket socket) {
			synchronized (sockets) {
				if (server.isClosed())
					return false;
				sockets.add(socket);
				return true;
			}
		}

		void close() {
			closeQuietly(server);
			synchronized (sockets) {
				for (Socket socket : sockets)
					closeQuietly(socket);
				sockets.clear();
			}
		}
	}
}
