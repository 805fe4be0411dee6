package com.taldelor.net.connection;

import com.taldelor.absl.AbsHttpQueue;
import com.taldelor.net.NetListener;
import com.taldelor.net.Packet;
import com.taldelor.net.core.event.DisconnectedEvent;
import com.taldelor.net.core.event.LoginResponse;
import com.taldelor.net.core.event.LogoutResponse;
import com.taldelor.net.http.HttpRequest;
import com.taldelor.net.packet.EnterRoomResponse;
import com.taldelor.net.packet.GagNotify;
import com.taldelor.net.packet.LeaveRoomResponse;
import com.taldelor.net.packet.RoomMessageNotify;
import com.taldelor.net.packet.RoomVoiceNotify;
import com.taldelor.net.packet.SendRoomMessageResponse;
import com.taldelor.net.packet.SendUserMessageResponse;
import com.taldelor.net.packet.SendVoiceRequest;
import com.taldelor.net.packet.UserListResponse;
import com.taldelor.net.packet.UserMessageNotify;
import com.taldelor.net.packet.VoiceBeginNotify;
import com.taldelor.net.packet.VoiceBeginResponse;
import com.taldelor.net.packet.VoiceEndNotify;
import com.taldelor.net.packet.VoiceEndResponse;
import com.taldelor.net.types.PlatformType;
import com.taldelor.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One connection to the chat server. Its thread asks the HTTP side ("dispatch") where the server
 * is, connects, logs in, then reads while a writer thread sends the queued requests.
 * <p>
 * Frames both ways: type byte, int sequence (0 for a notice), the packet's fields (strings as
 * writeUTF, byte arrays as int length + bytes). An answer carries its request's type and
 * sequence. Types: 0 login (appKey, package, platform byte, username, version; answer int status,
 * long server time), 1 enter room, 2 leave room, 3 user message, 4 room message, 5 user list,
 * 6 voice begin, 7 voice end, 8 voice data (no answer); notices 20 room message, 21 user message,
 * 22 voice begin, 23 voice end, 24 room voice, 25 gag.
 */
public class NetConnection extends Thread {
	/**
	 * Queued by finish() to end the writer loop. It is compared by identity, so any other
	 * DisconnectedEvent does not stop the writer.
	 */
	private static final Packet END = new DisconnectedEvent();
	private final NetListener listener;
	private final String appKey;
	private final String packageName;
	private final PlatformType platform;
	private final String username;
	private final AbsHttpQueue httpQueue;
	private final String version;
	private final LinkedBlockingQueue<Packet> outgoing = new LinkedBlockingQueue<Packet>();
	/**
	 * Requests written and still waiting for an answer, keyed by sequence. The reader, the writer
	 * and finish() all use it under its own lock.
	 */
	private final HashMap<Integer, Packet> pending = new HashMap<Integer, Packet>();
	private Socket socket;
	private DataOutputStream out;
	private volatile boolean connected;
	private volatile boolean finished;
	private volatile boolean shutdown;

	public NetConnection(NetListener listener, String appKey, String packageName, PlatformType platform,
			String username, AbsHttpQueue httpQueue, String version) {
		super("taldelor-" + username);
		this.listener = listener;
		this.appKey = appKey;
		this.packageName = packageName;
		this.platform = platform;
		this.username = username;
		this.httpQueue = httpQueue;
		this.version = version;
	}

	/** Queues a request; it is written once logged in. */
	public void send(Packet packet) {
		// Until a good login no writer thread exists, so requests wait here. If the login fails,
		// finish() hands them back with state 5.
		outgoing.add(packet);
	}

	public boolean isConnected() {
		// False once finish() has run, even after a good login.
		return connected && !finished;
	}

	public boolean isFinished() {
		return finished;
	}

	public void shutdown() {
		// Set before closing. run() then either stops before opening a socket or has its new
		// socket closed here, and finish() reports a logout.
		shutdown = true;
		close();
	}

	@Override
	public void run() {
		int code = -1;
		try {
			final String[] address = new String[2];
			// post, not postInqueue, and get() waits here. If the dispatch call fails, address
			// stays null, parsing the port throws, and the login is reported as 304.
			httpQueue.post(new HttpRequest() {
				@Override
				public void execute(String server) {
					try {
						DataInputStream in = call(server + "dispatch");
						address[0] = in.readUTF();
						address[1] = String.valueOf(in.readInt());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).get();
			// Same lock as close(), so a shutdown() racing with this is either seen here or closes
			// the new socket.
			synchronized (this) {
				if (shutdown) {
					throw new IOException("shut down");
				}
				socket = new Socket(address[0], Integer.parseInt(address[1]));
			}
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out.writeByte(0);
			out.writeInt(0);
			out.writeUTF(appKey);
			out.writeUTF(packageName);
			out.writeByte(platform.ordinal());
			out.writeUTF(username);
			out.writeUTF(version);
			out.flush();
			// The answer's type and sequence are read and ignored; status 0 is a good login.
			in.readByte();
			in.readInt();
			code = in.readInt();
			// The server time is handed on before the login result, so the listener has it when
			// told.
			listener.setServerTime(in.readLong());
			connected = code == 0;
			listener.handlePacket(new LoginResponse(code));
			// The writer starts only after a good login. The reader runs on this thread until the
			// socket fails.
			if (connected) {
				new Thread(getName() + "-writer") {
					@Override
					public void run() {
						writeLoop();
					}
				}.start();
				readLoop(in);
			}
		} catch (Exception e) {
			Log.d("", "connection ended: " + e);
			// code stays -1 only if no login answer was read. Once an answer was read, the
			// LoginResponse above already gave the result.
			if (code == -1) {
				// the server was not reached or gave no answer
				listener.handlePacket(new LoginResponse(304));
			}
		}
		// Runs on every way out of run(), whether or not the login was good.
		finish();
	}

	private void readLoop(DataInputStream in) throws IOException {
		while (true) {
			int type = in.readUnsignedByte();
			int sequence = in.readInt();
			// Reading ends only by an exception: the socket closed, the stream ended, or the type
			// was unknown.
			Packet packet = incoming(type);
			packet.read(in);
			synchronized (pending) {
				// Sequences start at 1, so a notice's 0 finds no request. Removing the request
				// means an answer matches it only once.
				packet.setRequest(pending.remove(sequence));
			}
			packet.setState(0);
			listener.handlePacket(packet);
		}
	}

	private void writeLoop() {
		int sequence = 0;
		try {
			while (true) {
				Packet packet = outgoing.take();
				if (packet == END) {
					return;
				}
				// A request the listener holds back goes straight back to it; it takes no sequence
				// and is never written.
				if (!listener.sendOutgoing(packet)) {
					listener.handlePacket(packet);
					continue;
				}
				// Incremented first, so the first request gets 1 and 0 stays for notices.
				sequence++;
				// Voice data gets no answer, so it is not kept waiting.
				if (!(packet instanceof SendVoiceRequest)) {
					// Stored before the write, so an answer that comes back at once still finds
					// its request.
					synchronized (pending) {
						pending.put(sequence, packet);
					}
				}
				out.writeByte(packet.getType());
				out.writeInt(sequence);
				packet.write(out);
				out.flush();
			}
		} catch (Exception e) {
			// Closing the socket makes the reader fail too, which leads to finish().
			e.printStackTrace();
			close();
		}
	}

	/**
	 * Frames carry no length, so an unknown type cannot be skipped and ends the connection.
	 */
	private static Packet incoming(int type) throws IOException {
		switch (type) {
		case 1: return new EnterRoomResponse();
		case 2: return new LeaveRoomResponse();
		case 3: return new SendUserMessageResponse();
		case 4: return new SendRoomMessageResponse();
		case 5: return new UserListResponse();
		case 6: return new VoiceBeginResponse();
		case 7: return new VoiceEndResponse();
		case 20: return new RoomMessageNotify();
		case 21: return new UserMessageNotify();
		case 22: return new VoiceBeginNotify();
		case 23: return new VoiceEndNotify();
		case 24: return new RoomVoiceNotify();
		case 25: return new GagNotify();
		default: throw new IOException("unknown packet type " + type);
		}
	}

	/**
	 * Synchronized with the socket creation in run().
	 */
	private synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Requests never answered go back to the listener with state 5, then the connection's end. */
	private void finish() {
		// Closed first, so no more frames are read or written.
		close();
		ArrayList<Packet> failed = new ArrayList<Packet>();
		synchronized (pending) {
			// Marked finished and emptied under one lock, so isConnected() turns false as the
			// waiting requests are taken.
			finished = true;
			failed.addAll(pending.values());
			pending.clear();
		}
		// Requests never written fail too. END goes in afterwards, so a running writer stops on
		// its next take.
		outgoing.drainTo(failed);
		outgoing.add(END);
		for (Packet packet : failed) {
			packet.setState(5);
			listener.handlePacket(packet);
		}
		// A logout is reported only after shutdown(); the disconnect event always comes last.
		if (shutdown) {
			listener.handlePacket(new LogoutResponse(0));
		}
		listener.handlePacket(new DisconnectedEvent());
	}
}
