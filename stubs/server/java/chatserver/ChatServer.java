package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the chat server: a plain server on this machine that keeps everything in memory and
 * answers from what clients sent. TCP carries the packets (frames as NetConnection describes), HTTP
 * the files and queries (bodies as HttpRequest describes), at the address the settings give.
 * <p>
 * Rules: rooms 1-40 exist from the start, any other is made when entered; room messages go to the
 * room's other members, numbered per room (message id) and server-wide (record id); a member not
 * in the room gets 0x21, a user message to someone offline 0x22; one talker per room (0x25 while
 * busy); a talk past maxTalkMillis is ended by the server, noticed to the talker too. An accepted
 * report gags the reported user for 600 s in the record's room, noticed to every online user.
 */
public final class ChatServer {
	private static ChatServer running;
	/** Talks longer than this are ended by the server. */
	public volatile long maxTalkMillis = Long.MAX_VALUE;
	private final ServerSocket tcp;
	private final String base;
	private final Map<String, Client> online = new HashMap<String, Client>();
	private final TreeMap<Long, Room> rooms = new TreeMap<Long, Room>();
	private final Map<Long, Long> recordRooms = new HashMap<Long, Long>();
	private final List<byte[]> files = new ArrayList<byte[]>();
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private long records;
	private long sessions;

	/** Starts the server once; httpAddress is the settings' "taldelor_http". */
	public static synchronized ChatServer start(String httpAddress) throws IOException {
		if (running == null) {
			running = new ChatServer(httpAddress);
		}
		return running;
	}

	private ChatServer(String httpAddress) throws IOException {
		base = httpAddress;
		for (long id = 1; id <= 40; id++) {
			rooms.put(id, new Room(id));
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(0, 50, loopback);
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, URI.create(httpAddress).getPort()), 50);
		serve(http, "/dispatch", (ex, in, out) -> {
			out.writeUTF(loopback.getHostAddress());
			out.writeInt(tcp.getLocalPort());
		});
		serve(http, "/upload", (ex, in, out) -> out.writeUTF(store(readData(in))));
		serve(http, "/files/", (ex, in, out) -> out.write(files.get(Integer.parseInt(ex.getRequestURI().getPath().substring(7)))));
		serve(http, "/rooms", (ex, in, out) -> {
			List<Long> ids = new ArrayList<Long>(rooms.keySet());
			List<Long> page = ids.subList(Math.min(in.readInt(), ids.size()), ids.size());
			page = page.subList(0, Math.min(in.readInt(), page.size()));
			out.writeInt(page.size());
			for (long id : page) {
				out.writeLong(id);
			}
		});
		serve(http, "/user", (ex, in, out) -> {
			String[] info = users.get(in.readUTF());
			out.writeUTF(info == null ? "" : info[0]);
			out.writeUTF(info == null ? "" : info[1]);
		});
		serve(http, "/user/modify", (ex, in, out) -> {
			String name = in.readUTF();
			String nickname = in.readUTF();
			byte[] avatar = readData(in);
			String[] old = users.get(name);
			users.put(name, new String[] {nickname, avatar.length > 0 ? store(avatar) : old == null ? "" : old[1]});
		});
		serve(http, "/report", (ex, in, out) -> {
			in.readInt();
			in.readUTF();
			in.readInt();
			in.readUTF();
			String name = in.readUTF();
			Long room = recordRooms.get(in.readLong());
			for (Client client : online.values()) {
				client.send(25, 0, (byte) 2, 1, name, 3, 0L, room == null ? 0L : room, 600L);
			}
		});
		serve(http, "/history", (ex, in, out) -> {
			Room room = room(in.readLong());
			long from = in.readLong();
			int limit = in.readInt();
			List<Object[]> earlier = new ArrayList<Object[]>();
			for (Object[] message : room.messages) {
				if ((Long) message[0] < from) {
					earlier.add(message);
				}
			}
			earlier = earlier.subList(Math.max(0, earlier.size() - limit), earlier.size());
			out.writeInt(earlier.size());
			for (Object[] message : earlier) {
				write(out, message);
			}
		});
		http.start();
		Thread acceptor = new Thread("chat-server") {
			@Override
			public void run() {
				try {
					while (true) {
						new Client(tcp.accept()).start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private interface Call {
		void answer(HttpExchange exchange, DataInputStream in, DataOutputStream out) throws IOException;
	}

	private void serve(HttpServer http, String path, Call call) {
		http.createContext(path, exchange -> {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			synchronized (this) {
				call.answer(exchange, new DataInputStream(exchange.getRequestBody()), new DataOutputStream(answer));
			}
			exchange.sendResponseHeaders(200, answer.size() == 0 ? -1 : answer.size());
			exchange.getResponseBody().write(answer.toByteArray());
			exchange.close();
		});
	}

	private String store(byte[] data) {
		files.add(data);
		return base + "files/" + (files.size() - 1);
	}

	private Room room(long id) {
		Room room = rooms.get(id);
		if (room == null) {
			room = new Room(id);
			rooms.put(id, room);
		}
		return room;
	}

	private static byte[] readData(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	/** Fields as DataOutputStream writes them: Byte, Integer, Long, String (UTF), byte[] (length + bytes). */
	private static void write(DataOutputStream out, Object... fields) throws IOException {
		for (Object field : fields) {
			if (field instanceof Byte) {
				out.writeByte((Byte) field);
			} else if (field instanceof Integer) {
				out.writeInt((Integer) field);
			} else if (field instanceof Long) {
				out.writeLong((Long) field);
			} else if (field instanceof String) {
				out.writeUTF((String) field);
			} else {
				out.writeInt(((byte[]) field).length);
				out.write((byte[]) field);
			}
		}
	}

	private static final class Room {
		final long id;
		final Set<Client> members = new LinkedHashSet<Client>();
		/** Each: message id, sender, type, record id, payload. */
		final List<Object[]> messages = new ArrayList<Object[]>();
		Client talker;
		long session;
		long talkMillis;

		Room(long id) {
			this.id = id;
		}

		void others(Client from, int type, Object... fields) {
			for (Client member : members) {
				if (member != from) {
					member.send(type, 0, fields);
				}
			}
		}

		/** toTalker: the server ends it, so the talker hears of it too. */
		void endTalk(boolean toTalker) {
			others(toTalker ? null : talker, 23, id, session);
			talker = null;
		}
	}

	private final class Client extends Thread {
		private final Socket socket;
		private DataOutputStream out;
		private String name;

		Client(Socket socket) {
			super("chat-server-client");
			setDaemon(true);
			this.socket = socket;
		}

		void send(int type, int sequence, Object... fields) {
			try {
				synchronized (out) {
					out.writeByte(type);
					out.writeInt(sequence);
					write(out, fields);
					out.flush();
				}
			} catch (IOException e) {
				// gone: its reader cleans up
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				in.readByte();
				in.readInt();
				in.readUTF();
				in.readUTF();
				in.readByte();
				name = in.readUTF();
				in.readUTF();
				synchronized (ChatServer.this) {
					online.put(name, this);
				}
				send(0, 0, 0, System.currentTimeMillis());
				while (true) {
					int type = in.readUnsignedByte();
					int sequence = in.readInt();
					synchronized (ChatServer.this) {
						handle(type, sequence, in);
					}
				}
			} catch (IOException e) {
				// the client left
			}
			synchronized (ChatServer.this) {
				for (Room room : rooms.values()) {
					leave(room);
				}
				online.remove(name, this);
			}
		}

		private void leave(Room room) {
			room.members.remove(this);
			if (room.talker == this) {
				room.endTalk(false);
			}
		}

		private void handle(int type, int sequence, DataInputStream in) throws IOException {
			if (type == 3) {
				String to = in.readUTF();
				byte messageType = in.readByte();
				byte[] data = readData(in);
				Client client = online.get(to);
				if (client != null) {
					client.send(21, 0, name, messageType, ++records, data);
				}
				send(3, sequence, client == null ? 0x22 : 0);
				return;
			}
			Room room = room(in.readLong());
			boolean member = room.members.contains(this);
			switch (type) {
			case 1:
				room.members.add(this);
				send(1, sequence, 0, room.id, (long) room.messages.size());
				break;
			case 2:
				leave(room);
				send(2, sequence, room.id);
				break;
			case 4: {
				byte messageType = in.readByte();
				byte[] data = readData(in);
				if (member) {
					Object[] message = {room.messages.size() + 1L, name, messageType, ++records, data};
					room.messages.add(message);
					recordRooms.put(records, room.id);
					room.others(this, 20, room.id, name, messageType, message[0], records, data);
				}
				send(4, sequence, member ? 0 : 0x21);
				break;
			}
			case 5: {
				int page = in.readByte();
				TreeSet<String> names = new TreeSet<String>();
				for (Client client : room.members) {
					names.add(client.name);
				}
				List<Object> fields = new ArrayList<Object>(names);
				fields = page < 0 ? new ArrayList<Object>() : new ArrayList<Object>(fields.subList(
						Math.min(page * 16, fields.size()), Math.min(page * 16 + 16, fields.size())));
				fields.add(0, 0);
				fields.add(1, fields.size() - 1);
				send(5, sequence, fields.toArray());
				break;
			}
			case 6: {
				int status = !member ? 0x21 : room.talker != null ? 0x25 : 0;
				if (status == 0) {
					room.talker = this;
					room.session = ++sessions;
					room.talkMillis = 0;
				}
				send(6, sequence, status, status == 0 ? room.session : 0L);
				if (status == 0) {
					room.others(this, 22, room.id, room.session, name);
				}
				break;
			}
			case 7:
				if (room.talker == this) {
					room.endTalk(false);
				}
				send(7, sequence, 0);
				break;
			case 8: {
				int duration = in.readInt();
				byte[] data = readData(in);
				if (room.talker == this) {
					room.others(this, 24, room.id, room.session, data);
					room.talkMillis += duration * 20;
					if (room.talkMillis > maxTalkMillis) {
						room.endTalk(true);
					}
				}
				break;
			}
			default:
				throw new IOException("unknown packet type " + type);
			}
		}
	}
}
