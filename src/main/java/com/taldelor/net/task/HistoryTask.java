/*
 * Posts the room id, the starting message id and the limit to the server's history path, then
 * reads an int count of records. Each record holds a message id, a sender name, a type byte, a
 * record id and a length-prefixed payload. Each record is decoded into a message by its type,
 * given its record id and collected in order. onHistoryLoaded, which subclasses override, receives
 * the list and code 0, or the messages read so far and 304 when any step throws.
 */
package com.taldelor.net.task;

import com.taldelor.absl.AbsBundle;
import com.taldelor.absl.AbsContext;
import com.taldelor.bean.TaldelorDecoder;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.AudioFrame;
import com.taldelor.net.http.HttpRequest;
import com.taldelor.net.types.MessageType;
import com.taldelor.utils.StringUtil;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * A room's messages before an id, at most limit of them, oldest first. Their payloads are laid out
 * as in the room's notices; the bundle's "multi_message_class" reads rich text.
 */
public abstract class HistoryTask extends HttpRequest {
	private AbsContext context;
	private TaldelorTargetable target;
	private long fromId;
	private int limit;
	private AbsBundle bundle;

	public final void setParams(AbsContext context, TaldelorTargetable target, long fromId, int limit, AbsBundle bundle) {
		this.context = context;
		this.target = target;
		this.fromId = fromId;
		this.limit = limit;
		this.bundle = bundle;
	}

	public void onHistoryLoaded(ArrayList<TaldelorMessage> messageList, int resultCode) {
	}

	@Override
	public final void execute(String server) {
		ArrayList<TaldelorMessage> messages = new ArrayList<TaldelorMessage>();
		int code = 0;
		try {
			// The target must be a TaldelorRoom; otherwise the cast throws, which is caught, and
			// the callback gets an empty list with 304.
			DataInputStream in = call(server + "history", ((TaldelorRoom) target).getRoomID(), fromId, limit);
			for (int n = in.readInt(); n > 0; n--) {
				long messageId = in.readLong();
				TaldelorUser sender = new TaldelorUser(in.readUTF());
				MessageType type = MessageType.values()[in.readByte()];
				long recordId = in.readLong();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// readFully fills the whole payload or throws EOFException, so a short answer ends
				// the loop with 304.
				TaldelorMessage message = decode(messageId, sender, type, data);
				message.setRecordID(recordId);
				messages.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 304;
		}
		onHistoryLoaded(messages, code);
	}

	private TaldelorMessage decode(long messageId, TaldelorUser sender, MessageType type, byte[] data) throws Exception {
		// Each message gets a fresh random local id next to the server's message id.
		String id = UUID.randomUUID().toString();
		if (type == MessageType.EMT_TEXT) {
			TaldelorTextMessage message = new TaldelorTextMessage(id, messageId, target, sender);
			message.setText(StringUtil.getString(data));
			return message;
		} else if (type == MessageType.EMT_VOICEFILE_EX) {
			// duration in 20 ms units (two bytes), then the URL
			TaldelorVoiceMessage message = new TaldelorVoiceMessage(id, messageId, target, sender);
			// The two bytes combine through AudioFrame.toInt into a count of 20 ms units, so 150
			// units give a duration of 3000.
			message.setDuration(AudioFrame.toInt(data[0], data[1]) * 20);
			message.setDownloadUrl(StringUtil.getString(data, 2, data.length - 2));
			return message;
		} else if (type == MessageType.EMT_PICEX) {
			// URL length byte, URL, two-byte thumbnail size, thumbnail
			TaldelorImageMessage message = new TaldelorImageMessage(id, messageId, target, sender);
			// The mask reads the length byte as unsigned, so URLs of up to 255 bytes fit. For a
			// 40-byte URL, the URL is bytes 1 to 40, the size is bytes 41 and 42, and the
			// thumbnail starts at byte 43.
			int urlLen = 0xFF & data[0];
			message.setDownloadUrl(StringUtil.getString(data, 1, urlLen));
			int size = AudioFrame.toInt(data[urlLen + 1], data[urlLen + 2]);
			// If the size runs past the payload's end, copyOfRange pads the thumbnail with zero
			// bytes.
			message.setThumbnailData(Arrays.copyOfRange(data, urlLen + 3, urlLen + 3 + size));
			return message;
		}
		// Any other type, including rich text, is built reflectively from the class stored in the
		// bundle. That class needs an accessible constructor taking these four types and must also
		// be a TaldelorMessage; otherwise the result code is 304.
		TaldelorDecoder decoder = ((Class<? extends TaldelorDecoder>) bundle.getSerializable("multi_message_class"))
				.getDeclaredConstructor(String.class, long.class, TaldelorTargetable.class, TaldelorUser.class)
				.newInstance(id, messageId, target, sender);
		// decode fills the message from the raw payload, using the context given in setParams.
		decoder.decode(context, data);
		return (TaldelorMessage) decoder;
	}
}
