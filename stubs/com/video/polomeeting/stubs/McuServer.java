package com.video.polomeeting.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the MCU server that PoloMeeting's native library talks to; the real server can't be
 * had here. Accounts and rooms come from a settings file (stubs/mcu.properties). It logs clients
 * in, lists rooms and the users in a room, remembers each user's video and audio selections for the
 * next login, and relays text, video frames (raw, no codec) and audio frames between clients. Its
 * messages to a client name the PoloMeeting callback that libpolomeeting's stand-in makes of them.
 * Listens on the loopback address only.
 * Run: mvn -q test-compile exec:java [-Dexec.args="PORT SETTINGS"] (8080 and stubs/mcu.properties by default).
 */
public class McuServer {
	static final int VIDEO = 0, AUDIO = 1; // the kinds PoloMeeting passes to selectPlayer
	static final String ALL = "全部";

	private final Properties settings = new Properties();
	private final Map<Integer, String> rooms = new TreeMap<Integer, String>();
	private final ServerSocket server;
	private final List<Client> clients = new ArrayList<Client>();
	/** For each user, the names whose video (0) and audio (1) the user selected. */
	private final Map<String, List<Set<String>>> remembered = new HashMap<String, List<Set<String>>>();

	public static void main(String[] args) throws IOException {
		new McuServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				Paths.get(args.length > 1 ? args[1] : "stubs/mcu.properties"));
	}

	public McuServer(int port, Path settingsFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		for (String key : settings.stringPropertyNames())
			if (key.startsWith("room."))
				rooms.put(Integer.valueOf(key.substring(5)), settings.getProperty(key));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true)
						new Thread(new Client(server.accept()), "mcu-client").start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "mcu").start();
	}

	/** Goes away: the listening socket and every client connection close. */
	public synchronized void stop() throws IOException {
		server.close();
		for (Client c : clients)
			c.socket.close();
	}

	/** A message on the wire: a command, its arguments as text, and a block of bytes (maybe empty). */
	public static class Message {
		public String command;
		public String[] args;
		public byte[] data;

		public int integer(int i) {
			return Integer.parseInt(args[i]);
		}
	}

	public static void write(DataOutputStream out, String command, byte[] data, Object... args) throws IOException {
		synchronized (out) {
			out.writeUTF(command);
			out.writeByte(args.length);
			for (Object arg : args)
				out.writeUTF(String.valueOf(arg));
			out.writeInt(data == null ? 0 : data.length);
			if (data != null)
				out.write(data);
			out.flush();
		}
	}

	public static Message read(DataInputStream in) throws IOException {
		Message m = new Message();
		m.command = in.readUTF();
		m.args = new String[in.readByte()];
		for (int i = 0; i < m.args.length; i++)
			m.args[i] = in.readUTF();
		m.data = new byte[in.readInt()];
		in.readFully(m.data);
		return m;
	}

	private class Client implements Runnable {
		final Socket socket;
		final DataOutputStream out;
		String name;
		int room = -1;
		final List<Set<String>> selected = newSelections();

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void send(String command, byte[] data, Object... args) {
			try {
				write(out, command, data, args);
			} catch (IOException e) {
				// its reader ends the connection
			}
		}

		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (true)
					handle(this, read(in));
			} catch (IOException e) {
				// the connection ended
			}
			synchronized (McuServer.this) {
				leave(this);
				clients.remove(this);
			}
		}
	}

	private static List<Set<String>> newSelections() {
		List<Set<String>> kinds = new ArrayList<Set<String>>();
		kinds.add(new HashSet<String>());
		kinds.add(new HashSet<String>());
		return kinds;
	}

	private synchronized void handle(Client c, Message m) {
		if (m.command.equals("login")) {
			String name = m.args[0];
			if (!m.args[1].equals(settings.getProperty("account." + name))) {
				c.send("SendPassWord", null, 1);
				return;
			}
			for (Client o : clients)
				if (name.equals(o.name)) {
					c.send("SendPassWord", null, 0);
					return;
				}
			c.name = name;
			clients.add(c);
			for (Map.Entry<Integer, String> room : rooms.entrySet())
				c.send("GetRoomData", null, 0, room.getKey(), inRoom(room.getKey()).size(), room.getValue(), "0", "");
			c.send("GetRoomData", null, 1, 0, 0, "", "0", "");
		} else if (c.name == null) {
			return;
		} else if (m.command.equals("room")) {
			int room = m.integer(0);
			if (room != c.room) {
				leave(c);
				for (Client o : inRoom(room))
					o.send("ReceivePlayerData", null, 1, c.name);
				c.room = room;
				List<Set<String>> mine = remembered(c.name);
				for (int kind = VIDEO; kind <= AUDIO; kind++)
					for (String name : mine.get(kind))
						c.send("SelLoginPlayerData", null, kind == VIDEO ? 1 : 0, 1, name);
			}
			for (Client o : inRoom(room))
				c.send("GetPlayerData", null, 0, o.name);
			c.send("GetPlayerData", null, 1, "");
		} else if (m.command.equals("select") || m.command.equals("unselect")) {
			String name = m.args[0];
			int kind = m.integer(1);
			boolean add = m.command.equals("select");
			Set<String> now = c.selected.get(kind), later = remembered(c.name).get(kind);
			if (add) {
				now.add(name);
				later.add(name);
			} else {
				now.remove(name);
				later.remove(name);
			}
		} else if (m.command.equals("msg")) {
			for (Client o : inRoom(c.room))
				if (o != c && (m.args[0].equals(ALL) || m.args[0].equals(o.name)))
					o.send("ReceiveRemoteMSG", null, m.args[2], m.args[1]);
		} else if (m.command.equals("video") || m.command.equals("audio")) {
			int kind = m.command.equals("video") ? VIDEO : AUDIO;
			for (Client o : inRoom(c.room))
				if (o.selected.get(kind).contains(c.name)) {
					Object[] relayed = new Object[m.args.length + 1]; // the sender, then its arguments
					relayed[0] = c.name;
					System.arraycopy(m.args, 0, relayed, 1, m.args.length);
					o.send(m.command, m.data, relayed);
				}
		}
	}

	private List<Client> inRoom(int room) {
		List<Client> in = new ArrayList<Client>();
		for (Client c : clients)
			if (c.room == room)
				in.add(c);
		return in;
	}

	private List<Set<String>> remembered(String name) {
		if (!remembered.containsKey(name))
			remembered.put(name, newSelections());
		return remembered.get(name);
	}

	/** The client leaves its room: those that selected it are told first, then everyone in the room. */
	private void leave(Client c) {
		if (c.room == -1)
			return;
		List<Client> others = inRoom(c.room);
		others.remove(c);
		c.room = -1;
		c.selected.get(VIDEO).clear();
		c.selected.get(AUDIO).clear();
		for (Client o : others) {
			if (o.selected.get(VIDEO).remove(c.name))
				o.send("SelPlayerData", null, 1, 0, c.name);
			if (o.selected.get(AUDIO).remove(c.name))
				o.send("SelPlayerData", null, 0, 0, c.name);
		}
		for (Client o : others)
			o.send("ReceivePlayerData", null, 0, c.name);
	}
}
