/*
 * Connects the network connection to the SDK's listeners. handlePacket takes each response,
 * notification or locally failed request and updates the shared room table or the voice player. It
 * then posts a callback to every registered listener through the handler. sendOutgoing fills a
 * message request's payload, first uploading voice and image data over the HTTP queue and then
 * encoding the returned URL. sendPacket forwards to the live NetConnection, or, when there is
 * none, marks the packet with state 5 and passes it back into handlePacket so the request branches
 * report code 304. The rooms table and the listener and callback lists are shared with the caller,
 * and voice playback sessions are keyed by "room-<roomId>-<sessionId>" strings across the begin,
 * data, end and leave paths.
 */
package com.taldelor.client;

import com.taldelor.TaldelorChatListener;
import com.taldelor.TaldelorLoginListener;
import com.taldelor.TaldelorRoomListener;
import com.taldelor.TaldelorUserListener;
import com.taldelor.absl.AbsBundle;
import com.taldelor.absl.AbsContext;
import com.taldelor.absl.AbsHandler;
import com.taldelor.absl.AbsHttpQueue;
import com.taldelor.bean.TaldelorDecoder;
import com.taldelor.bean.TaldelorImageMessage;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorTextMessage;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.AudioFrame;
import com.taldelor.media.VoicePlayer;
import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.http.UploadRequest;
import com.taldelor.net.NetListener;
import com.taldelor.net.connection.NetConnection;
import com.taldelor.net.core.event.LoginResponse;
import com.taldelor.net.core.event.LogoutResponse;
import com.taldelor.net.core.event.DisconnectedEvent;
import com.taldelor.net.Packet;
import com.taldelor.net.packet.EnterRoomRequest;
import com.taldelor.net.packet.EnterRoomResponse;
import com.taldelor.net.packet.GagNotify;
import com.taldelor.net.packet.LeaveRoomRequest;
import com.taldelor.net.packet.LeaveRoomResponse;
import com.taldelor.net.packet.RoomMessageNotify;
import com.taldelor.net.packet.RoomVoiceNotify;
import com.taldelor.net.packet.SendRoomMessageRequest;
import com.taldelor.net.packet.SendRoomMessageResponse;
import com.taldelor.net.packet.SendShortMessageRequest;
import com.taldelor.net.packet.SendUserMessageResponse;
import com.taldelor.net.packet.UserListRequest;
import com.taldelor.net.packet.UserListResponse;
import com.taldelor.net.packet.UserMessageNotify;
import com.taldelor.net.packet.VoiceBeginNotify;
import com.taldelor.net.packet.VoiceBeginRequest;
import com.taldelor.net.packet.VoiceBeginResponse;
import com.taldelor.net.packet.VoiceEndNotify;
import com.taldelor.net.packet.VoiceEndRequest;
import com.taldelor.net.packet.VoiceEndResponse;
import com.taldelor.net.types.EntityType;
import com.taldelor.net.types.MessageType;
import com.taldelor.net.types.PlatformType;
import com.taldelor.utils.ImageUtils;
import com.taldelor.utils.Log;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Package-private and final. connect passes this object to each NetConnection it creates, so that
 * connection is given this handler as its listener.
 */
final class ConnectionEventHandler extends NetListener {

    /**
     * Supplies the app key and username that every listener callback and every new connection
     * carry.
     */
    private ChatClient client;

    /**
     * The four listener lists are the caller's own instances, stored by reference, so listeners
     * registered elsewhere are seen here. Each dispatch iterates a list while holding that list's
     * monitor, so code that adds or removes under the same lock cannot interleave with a dispatch.
     */
    private ArrayList<TaldelorLoginListener> loginListeners;
    private ArrayList<TaldelorRoomListener> roomListeners;
    private ArrayList<TaldelorChatListener> chatListeners;
    private ArrayList<TaldelorUserListener> userListeners;

    /**
     * Receives onStartTalk and onStopTalk. The dispatches over this list hold the roomListeners
     * monitor rather than this list's own.
     */
    private ArrayList<ChatCallback> statusCallbacks;

    /**
     * Source of the "multi_message_class" decoder class and the "taldelor_version" string. It is
     * also handed to the VoicePlayer instance in the constructor.
     */
    private AbsBundle bundle;

    /**
     * The current connection. It is null until connect runs and is set back to null by the
     * DisconnectedEvent branch. Readers copy it into a local first, so a concurrent disconnect
     * cannot null it between the check and the call.
     */
    private NetConnection connection;

    /**
     * Every listener and callback invocation is posted through this handler instead of being run
     * inside handlePacket.
     */
    private AbsHandler handler;

    /**
     * Rooms the client is in, keyed by room id. Entries are added by a successful
     * EnterRoomResponse, removed by a failed one or by either leave packet, and cleared on
     * disconnect. Incoming room messages and room voice data are checked against this table.
     */
    private Hashtable<Long, TaldelorRoom> rooms;

    /**
     * Stays 0 until setServerTime is called.
     */
    private long serverTime = 0;

    /**
     * Session id from the latest VoiceBeginResponse. VoiceEndNotify compares against it to tell
     * the client's own talk from someone else's.
     */
    private long talkSessionId;

    /**
     * Used both for the blocking uploads in sendOutgoing and as a constructor argument of each
     * NetConnection.
     */
    private AbsHttpQueue httpQueue;

    /**
     * Provides the package name for new connections and is passed to rich-text decoders.
     */
    private AbsContext context;

    /**
     * Stores the shared collections by reference and opens no connection; connect must be called
     * before packets can go out.
     */
    public ConnectionEventHandler(AbsContext context, ChatClient client, AbsBundle bundle,
                                  Hashtable<Long, TaldelorRoom> rooms, ArrayList<TaldelorLoginListener> loginListeners, ArrayList<TaldelorRoomListener> roomListeners,
                                  ArrayList<TaldelorChatListener> chatListeners, ArrayList<TaldelorUserListener> userListeners, ArrayList<ChatCallback> statusCallbacks, AbsHttpQueue httpQueue, AbsHandler handler) {
        this.client = client;

        this.loginListeners = loginListeners;
        this.roomListeners = roomListeners;
        this.chatListeners = chatListeners;
        this.userListeners = userListeners;

        this.bundle = bundle;
        this.statusCallbacks = statusCallbacks;

        this.context = context;

        this.rooms = rooms;

        this.httpQueue = httpQueue;
        this.handler = handler;
        // The shared VoicePlayer instance gets this bundle and context, so a handler built later
        // replaces these settings for all playback.
        VoicePlayer.getInstance().setBundle(bundle);
        VoicePlayer.getInstance().setContext(context);
    }

    @Override
    public void handlePacket(Packet packet) {
        // A null packet is ignored silently.
        if (packet == null)
            return;

        Log.d("", "====" + packet);

        // The result code is read now and captured as a final local, because the posted runnable
        // runs later.
        if (packet instanceof LoginResponse) {
            final int code = ((LoginResponse) packet).getCode();
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (loginListeners) {
                        for (TaldelorLoginListener listener : loginListeners) {
                            try {
                                listener.onLogin(client.getAppKey(), client.getUsername(), code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof LogoutResponse) {
            // Mirrors the login branch, calling onLogout with the logout result code.
            final int code = ((LogoutResponse) packet).getCode();
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (loginListeners) {
                        for (TaldelorLoginListener listener : loginListeners) {
                            try {
                                listener.onLogout(client.getAppKey(), client.getUsername(), code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (packet instanceof EnterRoomRequest) {
            // A bare EnterRoomRequest arrives here when sendPacket found no live connection.
            // Listeners get onEnterRoom with the request's room, last message id 0 and code 304,
            // and the room is not added to the table.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                TaldelorRoom room = (TaldelorRoom)packet.getUserData();
                                listener.onEnterRoom(client.getAppKey(), client.getUsername(), room, 0, 304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof EnterRoomResponse) {
            EnterRoomResponse response = (EnterRoomResponse) packet;
            // The room object comes from the request's user data, not from the response, so
            // listeners get the same instance the caller passed in.
            final TaldelorRoom room = (TaldelorRoom) response.getRequest().getUserData();
            final int code;

            // State 0 means the exchange completed, and the server status decides. For example,
            // status 0x21 becomes 400 through convertCode, so the room is removed and 400 is
            // reported.
            if (packet.getState() == 0) {
                code = convertCode(response.getStatus());
                if (code == 0) {
                    synchronized (rooms) {
                        // Only a converted code of exactly 0 records the room, under the id the
                        // server returned.
                        rooms.put(response.getRoomId(), room);
                    }
                } else {
                    synchronized (rooms) {
                        rooms.remove(response.getRoomId());
                    }
                }
            } else {
                // Any nonzero state, such as the 5 set by sendPacket, is reported as 304. Removal
                // then uses the requested room's id, because no server room id is trusted.
                code = 304;
                synchronized (rooms) {
                    rooms.remove(room.getRoomID());
                }
            }
            // The server's last message id is passed through even when the code reports a failure.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onEnterRoom(client.getAppKey(), client.getUsername(), room,
                                        ((EnterRoomResponse) packet).getLastMessageId(), code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });

        } else if (packet instanceof LeaveRoomRequest) {
            // Leaving without a live connection still counts as left. The room is dropped from the
            // table and listeners get code 0.
            final TaldelorRoom room = (TaldelorRoom) ((LeaveRoomRequest) packet).getUserData();
            synchronized (rooms) {
                rooms.remove(room.getRoomID());
            }


            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onLeaveRoom(client.getAppKey(), client.getUsername(), room, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof LeaveRoomResponse) {
            LeaveRoomResponse response = (LeaveRoomResponse) packet;
            // The room is removed and code 0 reported whatever the response's state or status; the
            // room object comes from the original request.
            synchronized (rooms) {
                rooms.remove(response.getRoomId());
            }

            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onLeaveRoom(client.getAppKey(), client.getUsername(), (TaldelorRoom) packet.getRequest().getUserData(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof DisconnectedEvent) {
            // The null check makes this branch run once per connection. A second DisconnectedEvent
            // after the field is cleared notifies nobody.
            if (connection != null) {
                synchronized (connection) {
                    // Voice playback for all sessions is stopped before the rooms are released.
                    VoicePlayer.getInstance().stopAll();
                    synchronized (rooms) {
                        // One runnable is posted per room, each capturing its own room reference.
                        // The clear below therefore does not empty what listeners will receive.
                        for (final TaldelorRoom room : rooms.values()) {
                            handler.postAbs(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (roomListeners) {
                                        for (TaldelorRoomListener listener : roomListeners) {
                                            try {
                                                listener.onLeaveRoom(client.getAppKey(), client.getUsername(), room, 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                }
                            });
                        }

                        rooms.clear();
                    }

                    // With the field null, sendPacket loops requests back as failures and connect
                    // builds a fresh connection.
                    connection = null;
                }
            }
        } else if (packet instanceof SendRoomMessageRequest) {
            SendRoomMessageRequest request = (SendRoomMessageRequest) packet;
            // The request's user data must be a map holding the outgoing TaldelorMessage under
            // "message". Without a live connection, listeners get onSendMessage with 304.
            final HashMap<String, Object> map = (HashMap<String, Object>) request
                    .getUserData();

            final TaldelorMessage message = (TaldelorMessage) map.get("message");

            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(client.getAppKey(), client.getUsername(), message, 304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof SendShortMessageRequest) {
            // Same failure path as the room request, for messages sent to a single user.
            @SuppressWarnings("unchecked")
            final HashMap<String, Object> map = (HashMap<String, Object>) ((SendShortMessageRequest) packet)
                    .getUserData();

            final TaldelorMessage message = (TaldelorMessage) map.get("message");


            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(client.getAppKey(), client.getUsername(), message, 304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof SendRoomMessageResponse) {
            SendRoomMessageResponse response = (SendRoomMessageResponse) packet;

            // The message is recovered from the originating request's map, so listeners receive
            // the caller's own object with the outcome.
            final HashMap<String, Object> map = (HashMap<String, Object>) response
                    .getRequest().getUserData();

            final TaldelorMessage message = (TaldelorMessage) map.get("message");

            final int code;
            // State 0 takes the server status through convertCode. Any other state, such as a
            // transport failure, becomes 304.
            if (packet.getState() == 0) {
                code = convertCode(response.getStatus());
            } else {
                code = 304;
            }
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(client.getAppKey(), client.getUsername(), message, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof SendUserMessageResponse) {
            // Same handling as the room send response, for one-to-one messages.
            SendUserMessageResponse response = (SendUserMessageResponse) packet;

            final HashMap<String, Object> map = (HashMap<String, Object>) response
                    .getRequest().getUserData();

            final TaldelorMessage message = (TaldelorMessage) map.get("message");

            final int code;
            if (packet.getState() == 0) {
                code = convertCode(response.getStatus());
            } else {
                code = 304;
            }
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onSendMessage(client.getAppKey(), client.getUsername(), message, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof RoomMessageNotify) {
            RoomMessageNotify notify = (RoomMessageNotify) packet;


            // A room built only from the id serves as the lookup probe for membership.
            final TaldelorRoom room = new TaldelorRoom(notify.getRoomId());

            // Messages for rooms the client has not entered are dropped. Hashtable.contains
            // compares against the stored values, so this relies on TaldelorRoom equality by room id.
            if (packet.getState() != 0 || !rooms.contains(room)) {
                return;
            }
            final TaldelorMessage message;
            // The message target is a new room object carrying just the id, not the instance
            // stored in the table.
            TaldelorRoom target = new TaldelorRoom(notify.getRoomId());
            TaldelorUser sender = new TaldelorUser(notify.getSender());

            // Only four message types are built. Any other type falls to the default case and is
            // dropped without a callback.
            switch (notify.getMessageType()) {
                case EMT_TEXT: {
                    // Each received message gets a random UUID as its local id, and the server's
                    // message id is kept alongside it.
                    TaldelorTextMessage r_message = new TaldelorTextMessage(UUID.randomUUID().toString(), notify.getMessageId(), target, sender);
                    r_message.setText(StringUtil.getString(notify.getData()));
                    message = r_message;
                    break;
                }
                case EMT_VOICEFILE_EX: {
                    try {
                        TaldelorVoiceMessage r_message = new TaldelorVoiceMessage(UUID.randomUUID().toString(), notify.getMessageId(), target, sender);
                        // The first two data bytes, combined by AudioFrame.toInt, are multiplied
                        // by 20. If they yield 150, the duration is 3000. sendOutgoing writes the
                        // same field as duration divided by 20.
                        r_message.setDuration(AudioFrame.toInt(notify.getData()[0], notify.getData()[1]) * 20);
                        // The download URL is every byte after the two-byte duration. Data shorter
                        // than two bytes throws, and the catch drops the message.
                        r_message.setDownloadUrl(StringUtil.getString(notify.getData(), 2, notify.getData().length - 2));
                        message = r_message;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
                }
                case EMT_PICEX: {
                    try {
                        TaldelorImageMessage r_message = new TaldelorImageMessage(UUID.randomUUID().toString(), notify.getMessageId(), target, sender);
                        int offset = 0;
                        // The layout is a one-byte URL length, the URL, a two-byte thumbnail size,
                        // then the thumbnail. For example, with data starting [5, u, r, l, x, y,
                        // hi, lo], urlLen is 5, the URL is bytes 1 to 5, the size comes from bytes
                        // 6 and 7, and the thumbnail starts at 8. The 0xFF mask reads the length
                        // as 0 to 255 rather than as a negative byte.
                        int urlLen = 0XFF & notify.getData()[offset];
                        offset++;
                        String url = StringUtil.getString(notify.getData(), offset, urlLen);
                        offset += urlLen;

                        int thumbnailSize = AudioFrame.toInt(notify.getData()[offset], notify.getData()[offset + 1]);

                        offset += 2;
                        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                        // ByteArrayOutputStream.write throws IndexOutOfBoundsException when offset
                        // plus size runs past the data. The catch then drops the message.
                        thumbnailStream.write(notify.getData(), offset, thumbnailSize);
                        r_message.setThumbnailData(thumbnailStream.toByteArray());
                        r_message.setDownloadUrl(url);
                        message = r_message;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
                }


                case EMT_RICH_TEXT: {


                    try {
                        // The class stored under "multi_message_class" must extend TaldelorMessage
                        // and implement TaldelorDecoder. It must also declare a (String, long,
                        // TaldelorTargetable, TaldelorUser) constructor. Any failure here, including a
                        // missing entry, drops the message without notifying listeners.
                        Class<? extends TaldelorDecoder> messageClass = (Class<? extends TaldelorDecoder>) bundle.getSerializable("multi_message_class");
                        Constructor<? extends TaldelorDecoder> constructor = messageClass.getDeclaredConstructor(new Class[]{String.class, long.class, TaldelorTargetable.class, TaldelorUser.class});
                        TaldelorDecoder taldelorDecoder = constructor.newInstance(new Object[]{UUID.randomUUID().toString(), notify.getMessageId(), target, sender});
                        // The decoder fills the message's fields from the raw payload, using the
                        // shared context.
                        taldelorDecoder.decode(this.context, notify.getData());

                        // The cast to TaldelorMessage only succeeds if the configured class
                        // extends it. Otherwise the ClassCastException is caught and the message
                        // dropped.
                        message = (TaldelorMessage) taldelorDecoder;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Unsupported message types end handling with no listener call.
                default: {
                    return;
                }
            }

            // The record id is applied after the switch, so it is set for all four built types.
            message.setRecordID(notify.getRecordId());
            // Listeners receive the finished message through onReceiveMessage.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onReceiveMessage(client.getAppKey(), client.getUsername(), message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else if (packet instanceof UserMessageNotify) {
            UserMessageNotify notify = (UserMessageNotify) packet;

            // Unlike the room branch, there is no membership check; only a nonzero state drops the
            // message.
            if (packet.getState() != 0) {
                return;
            }
            final TaldelorMessage message;
            // Target and sender are both built from the sender's name, so the message's target is
            // the peer who sent it.
            TaldelorUser target  = new TaldelorUser(notify.getSender());
            TaldelorUser sender = new TaldelorUser(notify.getSender());
            switch (notify.getMessageType()) {
                case EMT_TEXT: {
                    // Here the record id fills the server id, whereas the room branch uses the
                    // message id.
                    TaldelorTextMessage r_message = new TaldelorTextMessage(UUID.randomUUID().toString(), notify.getRecordId(), target, sender);
                    r_message.setText(StringUtil.getString(notify.getData()));
                    message = r_message;
                    break;
                }
                case EMT_VOICEFILE_EX: {
                    try {
                        TaldelorVoiceMessage r_message = new TaldelorVoiceMessage(UUID.randomUUID().toString(), notify.getRecordId(), target, sender);
                        // Same two-byte duration times 20 and trailing URL as room voice messages.
                        r_message.setDuration(AudioFrame.toInt(notify.getData()[0], notify.getData()[1]) * 20);
                        r_message.setDownloadUrl(StringUtil.getString(notify.getData(), 2, notify.getData().length - 2));
                        message = r_message;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
                }
                case EMT_PICEX: {
                    try {
                        TaldelorImageMessage r_message = new TaldelorImageMessage(UUID.randomUUID().toString(), notify.getRecordId(), target, sender);
                        int offset = 0;
                        // Same URL-length, URL, two-byte size and thumbnail layout as the room
                        // image branch. Out-of-range sizes drop the message.
                        int urlLen = 0XFF & notify.getData()[offset];
                        offset++;
                        String url = StringUtil.getString(notify.getData(), offset, urlLen);
                        offset += urlLen;

                        int thumbnailSize = AudioFrame.toInt(notify.getData()[offset], notify.getData()[offset + 1]);

                        offset += 2;
                        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
                        thumbnailStream.write(notify.getData(), offset, thumbnailSize);
                        r_message.setThumbnailData(thumbnailStream.toByteArray());
                        r_message.setDownloadUrl(url);
                        message = r_message;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
                }
                case EMT_RICH_TEXT: {


                    try {
                        // This uses the same reflective contract as the room branch: the bundle
                        // class needs the four-argument constructor and must also be a
                        // TaldelorMessage.
                        Class<? extends TaldelorDecoder> messageClass = (Class<? extends TaldelorDecoder>) bundle.getSerializable("multi_message_class");
                        Constructor<? extends TaldelorDecoder> constructor = messageClass.getDeclaredConstructor(new Class[]{String.class, long.class, TaldelorTargetable.class, TaldelorUser.class});
                        TaldelorDecoder taldelorDecoder = constructor.newInstance(new Object[]{UUID.randomUUID().toString(), notify.getRecordId(), target, sender});
                        // The decoder fills the message from the one-to-one payload, using the
                        // shared context.
                        taldelorDecoder.decode(this.context, notify.getData());

                        message = (TaldelorMessage) taldelorDecoder;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Unsupported types are dropped without a callback.
                default: {
                    return;
                }

            }

            // The record id is set again after the switch, for every built type.
            message.setRecordID(notify.getRecordId());
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (chatListeners) {
                        for (TaldelorChatListener listener : chatListeners) {
                            try {
                                listener.onReceiveMessage(client.getAppKey(), client.getUsername(), message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });

        } else if (packet instanceof UserListRequest) {
            // The user data map must contain "room" (a TaldelorRoom) and "page" (an Integer). A
            // missing "page" fails on unboxing.
            HashMap<String, Object> result = (HashMap<String, Object>) ((UserListRequest) packet)
                    .getUserData();
            final TaldelorRoom room = (TaldelorRoom) result.get("room");
            final int page = (Integer) result.get("page");
            // Without a live connection, listeners get the requested room and page, an empty user
            // list and code 304.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onGetRoomUserList(client.getAppKey(), client.getUsername(), room, page,
                                        new ArrayList<TaldelorUser>(), 304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof UserListResponse) {
            int code;
            UserListResponse response = (UserListResponse) packet;
            if (packet.getState() == 0) {
                // A completed exchange reports the converted server status, and any other state
                // reports 304.
                code = convertCode(response.getStatus());
            } else {
                code = 304;
            }
            HashMap<String, Object> result = (HashMap<String, Object>) response
                    .getRequest().getUserData();
            final TaldelorRoom room = (TaldelorRoom) result.get("room");
            // Room and page come from the originating request's map, so the callback can be
            // matched to the query that produced it.
            final int page = (Integer) result.get("page");
            final ArrayList<TaldelorUser> users = new ArrayList<TaldelorUser>();
            // Each returned username is wrapped as a TaldelorUser, in the order the server sent them.
            for (String name : response.getUsernames()) {
                users.add(new TaldelorUser(name));
            }
            // The user list is fully built before posting, and the runnable only reads it.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (TaldelorRoomListener listener : roomListeners) {
                            try {
                                listener.onGetRoomUserList(client.getAppKey(), client.getUsername(), room, page, users, code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof VoiceBeginRequest) {

            // Without a live connection, every status callback gets onStartTalk with 304.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (ChatCallback callback : statusCallbacks) {
                            try {
                                callback.onStartTalk(client.getAppKey(), client.getUsername(),
                                        304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof VoiceBeginResponse) {
            VoiceBeginResponse response = (VoiceBeginResponse) packet;
            // The session id is stored before the state is checked, so it is updated even when the
            // response carries a failure code.
            talkSessionId = response.getSessionId();
            final TaldelorRoom room = (TaldelorRoom) response.getRequest().getUserData();
            final int code;
            // State 0 reports the converted status; anything else reports 304.
            if (packet.getState() == 0) {
                code = convertCode(response.getStatus());
            } else {
                code = 304;
            }
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (ChatCallback callback : statusCallbacks) {
                            try {
                                callback.onStartTalk(client.getAppKey(), client.getUsername(),
                                        code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof VoiceEndRequest) {

            // Without a live connection, every status callback gets onStopTalk with 304.
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (ChatCallback callback : statusCallbacks) {
                            try {
                                callback.onStopTalk(304);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof VoiceEndResponse) {
            final VoiceEndResponse response = (VoiceEndResponse) packet;
            final TaldelorRoom room = (TaldelorRoom) response.getRequest().getUserData();
            final int code;
            // The stop-talk result follows the same rule: the converted status for state 0,
            // otherwise 304.
            if (packet.getState() == 0) {
                code = convertCode(response.getStatus());
            } else {
                code = 304;
            }
            handler.postAbs(new Runnable() {
                @Override
                public void run() {
                    synchronized (roomListeners) {
                        for (ChatCallback callback : statusCallbacks) {
                            try {
                                callback.onStopTalk(code);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        } else if (packet instanceof VoiceBeginNotify) {
            VoiceBeginNotify notify = (VoiceBeginNotify) packet;
            // Another user started talking in a room, so a playback session is opened for that
            // talker.
            final TaldelorRoom room = new TaldelorRoom(notify.getRoomId());
            final TaldelorUser talker = new TaldelorUser(notify.getTalker());
            VoicePlayer.PlaySession session = new VoicePlayer.PlaySession(client.getUsername(), client.getAppKey(), talker, room);
            // The session is given the chat listeners and the same handler, so playback events
            // reach listeners the same way other callbacks do.
            session.setListeners(chatListeners);
            session.setHandler(handler);
            // The key joins room and session ids. Room 42 with session 7 gives "room-42-7", which
            // feedData and stopPlay must reproduce exactly.
            VoicePlayer.getInstance().startPlay("room-" + notify.getRoomId() + "-" + notify.getSessionId(), session);

        } else if (packet instanceof VoiceEndNotify) {
            VoiceEndNotify notify = (VoiceEndNotify) packet;
            final TaldelorRoom room = new TaldelorRoom(notify.getRoomId());
            // the talk that ended is our own one (the session id our voice-begin answer gave)
            if (notify.getSessionId() == talkSessionId) {
                handler.postAbs(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (roomListeners) {
                            for (ChatCallback callback : statusCallbacks) {
                                try {
                                    // When the ended session is the client's own, status callbacks
                                    // get onStopTalk with 504 and nothing is stopped in the
                                    // player.
                                    callback.onStopTalk(504);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
            } else {
                // For other talkers, the playback session under the matching key is stopped.
                VoicePlayer.getInstance().stopPlay("room-" + notify.getRoomId() + "-" + notify.getSessionId());
            }

        } else if (packet instanceof RoomVoiceNotify) {
            RoomVoiceNotify notify = (RoomVoiceNotify) packet;

            boolean hasRoom;

            synchronized (rooms) {
                // Membership is checked by key lookup on the room id, so voice data for rooms not
                // entered is logged and dropped.
                hasRoom = rooms.get(notify.getRoomId()) != null;

            }
            if (!hasRoom) {
                Log.d("", "not in room throw data away");
            } else {
                // The whole payload is fed to the session keyed like the one VoiceBeginNotify
                // started.
                VoicePlayer.getInstance().feedData("room-" + notify.getRoomId() + "-" + notify.getSessionId(), notify.getData(), 0, notify.getData().length);
            }

        } else if (packet instanceof GagNotify) {
            final GagNotify notify = (GagNotify) packet;
            // Only notifications whose entity type has the same ordinal as ENT_NOTICE reach
            // listeners. Others are ignored.
            if (notify.getEntityType().ordinal() == EntityType.ENT_NOTICE.ordinal()) {
                handler.postAbs(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (userListeners) {
                            for (TaldelorUserListener listener : userListeners) {
                                try {
                                    // The first username becomes the user. The first value equal
                                    // to 0 becomes the boolean, a nonzero second value becomes a
                                    // room with that id (0 gives null), and the third value is
                                    // passed as is. Shorter arrays throw, and the catch skips that
                                    // listener.
                                    listener.onGagged(client.getAppKey(), client.getUsername(),
                                            new TaldelorUser(notify.getUsernames()[0]), notify.getValues()[0] == 0,
                                            notify.getValues()[1] == 0 ? null : new TaldelorRoom(notify.getValues()[1]), notify.getValues()[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
            }

        }
    }

    @Override
    public void sendPacket(Packet packet) {
        // Reads the field only once, because a disconnect may clear it between the check and the
        // send.
        NetConnection connection = this.connection;// read once: a disconnect may clear the field
        if (connection == null || connection.isFinished()) {
            // With no usable connection, the packet is marked with state 5 and handled at once on
            // the caller's thread. The request branches of handlePacket then report the failure to
            // listeners.
            packet.setState(5);
            handlePacket(packet);
        } else {
            // State 1 is set before handing the packet to the live connection.
            packet.setState(1);
            connection.send(packet);
        }
    }


    @Override
    public void connect() {
        // Locking on this means two concurrent connect calls create at most one connection. The
        // disconnect path locks the connection object instead.
        synchronized (this) {
            // A live, unfinished connection is kept, and the call returns without doing anything.
            if (connection != null && !connection.isFinished()) {
                return;
            }
            // The connection carries the app key, package name, ANDROID platform, username, HTTP
            // queue and the bundle's "taldelor_version" string.
            connection = new NetConnection(this, client.getAppKey(), context.getPackageName(),
                    PlatformType.ANDROID, client.getUsername(),
                    httpQueue, bundle.getString("taldelor_version"));
            connection.start();
        }

    }

    @Override
    public void pause() {
        // Shuts the connection down but leaves the field set. The DisconnectedEvent branch clears
        // it, and connect replaces it once isFinished reports true.
        NetConnection connection = this.connection;
        if (connection != null) {
            connection.shutdown();
        }
    }

    @Override
    public void close() {
        // Does the same as pause: shutdown without clearing the field.
        NetConnection connection = this.connection;
        if (connection != null) {
            connection.shutdown();
        }
    }

    @Override
    public boolean isConnected() {
        // Reports false when there is no connection; otherwise it asks the connection.
        NetConnection connection = this.connection;
        if (connection != null) {
            return connection.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public boolean sendOutgoing(Packet packet) {
        // Only message send requests get their payload built here. Every other packet is accepted
        // with true.
        if (!(packet instanceof SendRoomMessageRequest) && !(packet instanceof SendShortMessageRequest)) {
            if (packet instanceof LeaveRoomRequest) {
                final TaldelorRoom room = (TaldelorRoom) ((LeaveRoomRequest) packet).getUserData();
                // Leaving a room stops all its playback sessions by prefix. For room 4 the prefix
                // is "room-4-", whose trailing dash keeps it from matching "room-42-7".
                VoicePlayer.getInstance().stopPlayingPrefix("room-" + room.getRoomID() + "-");
            }
            return true;
        }


        // The user data map supplies the message. Its target decides which request type the packet
        // is cast to, so a room target needs a SendRoomMessageRequest and a user target a
        // SendShortMessageRequest.
        final HashMap<String, Object> map = (HashMap<String, Object>) packet.getUserData();
        final TaldelorMessage message = (TaldelorMessage) map.get("message");
        TaldelorTargetable target = message.getTarget();

        if (target instanceof TaldelorRoom) {
            final TaldelorRoom room = (TaldelorRoom) target;
            if (message instanceof TaldelorTextMessage) {
                TaldelorTextMessage taldelorTextMessage = (TaldelorTextMessage) message;
                ((SendRoomMessageRequest) packet).setContent(room.getRoomID(),
                        MessageType.EMT_TEXT, StringUtil.getBytes(taldelorTextMessage.getText()));
                // Text goes out as the bytes StringUtil.getBytes produces, with no upload step.
                return true;
            } else if (message instanceof TaldelorVoiceMessage) {
                TaldelorVoiceMessage taldelorVoiceMessage = (TaldelorVoiceMessage) message;
                // Recorded audio must be present. A null stream skips the upload and ends with
                // state 9999.
                ByteArrayOutputStream data = taldelorVoiceMessage.getVoiceData();
                if (data != null) {
                    byte[] rawData = data.toByteArray();

                    UploadRequest request = new UploadRequest();
                    request.setData(rawData);

                    TaldelorRequestFuture future = this.httpQueue.post(request);
                    try {
                        // future.get blocks the calling thread until the upload finishes. Any
                        // exception is only printed, and success is judged solely by whether the
                        // request got a URL.
                        future.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = request.getUrl();
                    if (url == null) {
                        // If the upload yields no URL, the packet fails with state 304.
                        packet.setState(304);
                        return false;
                    } else {
                        ((TaldelorVoiceMessage) message).setDownloadUrl(url);
                        // The payload is the duration divided by 20, written by
                        // AudioFrame.toBytes, followed by the URL bytes, which is the layout the
                        // receive branches parse. A duration of 3010 gives 150.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try {
                            bytes.write(AudioFrame.toBytes((int) (taldelorVoiceMessage.getDuration() / 20)));
                            bytes.write(StringUtil.getBytes(url));
                            ((SendRoomMessageRequest) packet).setContent(room.getRoomID(),
                                    MessageType.EMT_VOICEFILE_EX, bytes.toByteArray());
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Failing to assemble the payload marks the packet with state 9999 and
                            // rejects it.
                            packet.setState(9999);
                            return false;
                        }

                    }
                }
                // This is reached when there is no voice data.
                packet.setState(9999);


                return false;
            } else if (message instanceof TaldelorImageMessage) {
                TaldelorImageMessage taldelorImageMessage = (TaldelorImageMessage) message;
                byte[] data = taldelorImageMessage.getImageData();
                byte[] thumb = taldelorImageMessage.getThumbnailData();

                // A missing image is uploaded as an empty array, with a warning.
                if (data == null) {
                    data = new byte[0];
                    Log.w("", "you send empty image");
                }
                if (thumb == null) {
                    Log.w("", "thumbnail is null");
                    thumb = new byte[0];
                }
                // An oversized thumbnail only logs a warning. It still goes through makeThumbnail
                // like any other.
                if (thumb.length > 3800) {
                    Log.w("", "thumbnail is larger then 3800 bytes. recompress it.");
                }

                // Only the makeThumbnail output is sent as the thumbnail, while the full image
                // data is uploaded.
                byte[] zipThumb = ImageUtils.makeThumbnail(thumb);
                UploadRequest request = new UploadRequest();
                request.setData(data);

                TaldelorRequestFuture future = this.httpQueue.post(request);
                try {
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url = request.getUrl();
                if (url == null) {
                    // No URL from the upload fails the packet with state 304.
                    packet.setState(304);
                    return false;
                } else {
                    taldelorImageMessage.setDownloadUrl(url);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] urlBytes = StringUtil.getBytes(url);
                    try {
                        // The URL length goes out as one byte, since
                        // ByteArrayOutputStream.write(int) keeps only the low eight bits. The
                        // receiver's 0xFF mask therefore reads back 0 to 255.
                        out.write(urlBytes.length);
                        out.write(urlBytes);
                        // The thumbnail length is written with AudioFrame.toBytes, which the
                        // receive side reads back as two bytes through AudioFrame.toInt.
                        out.write(AudioFrame.toBytes(zipThumb.length));
                        out.write(zipThumb);
                        ((SendRoomMessageRequest) packet).setContent(room.getRoomID(),
                                MessageType.EMT_PICEX, out.toByteArray());
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        packet.setState(9999);
                        return false;
                    }

                }
            }


        } else if (target instanceof TaldelorUser) {
            // Mirrors the room branch, addressing the payload to the username through
            // SendShortMessageRequest.
            final TaldelorUser user = (TaldelorUser) target;
            if (message instanceof TaldelorTextMessage) {
                TaldelorTextMessage taldelorTextMessage = (TaldelorTextMessage) message;
                ((SendShortMessageRequest) packet).setContent(user.getUsername(),
                        MessageType.EMT_TEXT, StringUtil.getBytes(taldelorTextMessage.getText()));
                return true;
            } else if (message instanceof TaldelorVoiceMessage) {
                TaldelorVoiceMessage taldelorVoiceMessage = (TaldelorVoiceMessage) message;
                ByteArrayOutputStream data = taldelorVoiceMessage.getVoiceData();
                if (data != null) {
                    byte[] rawData = data.toByteArray();
                    UploadRequest request = new UploadRequest();
                    request.setData(rawData);

                    // The upload blocks just as in the room branch, and the outcome is read from
                    // the request's URL.
                    TaldelorRequestFuture future = this.httpQueue.post(request);
                    try {
                        future.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = request.getUrl();
                    if (url == null) {
                        packet.setState(304);
                        return false;
                    } else {
                        ((TaldelorVoiceMessage) message).setDownloadUrl(url);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try {
                            // Same duration-over-20 plus URL layout as room voice messages.
                            bytes.write(AudioFrame.toBytes((int) (taldelorVoiceMessage.getDuration() / 20)));
                            bytes.write(StringUtil.getBytes(url));
                            ((SendShortMessageRequest) packet).setContent(user.getUsername(),
                                    MessageType.EMT_VOICEFILE_EX, bytes.toByteArray());
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            packet.setState(9999);
                            return false;
                        }

                    }
                }
                // Reached when there is no voice data; the packet fails with state 9999.
                packet.setState(9999);
                return false;
            } else if (message instanceof TaldelorImageMessage) {
                TaldelorImageMessage taldelorImageMessage = (TaldelorImageMessage) message;
                byte[] data = taldelorImageMessage.getImageData();
                byte[] thumb = taldelorImageMessage.getThumbnailData();

                // Null image data or thumbnail is replaced with an empty array, as in the room
                // branch.
                if (data == null) {
                    data = new byte[0];
                    Log.w("", "you send empty image");
                }
                if (thumb == null) {
                    Log.w("", "thumbnail is null");
                    thumb = new byte[0];
                }
                if (thumb.length > 3800) {
                    Log.w("", "thumbnail is larger then 3800 bytes. recompress it.");
                }

                // The compressed thumbnail is what gets embedded, while the full image is
                // uploaded.
                byte[] zipThumb = ImageUtils.makeThumbnail(thumb);
                UploadRequest request = new UploadRequest();
                request.setData(data);

                TaldelorRequestFuture future = this.httpQueue.post(request);
                try {
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url = request.getUrl();
                if (url == null) {
                    // No URL from the upload fails the packet with state 304.
                    packet.setState(304);
                    return false;
                } else {
                    taldelorImageMessage.setDownloadUrl(url);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] urlBytes = StringUtil.getBytes(url);
                    try {
                        // The same one-byte URL length, URL, thumbnail length and thumbnail layout
                        // as the room image branch.
                        out.write(urlBytes.length);
                        out.write(urlBytes);
                        out.write(AudioFrame.toBytes(zipThumb.length));
                        out.write(zipThumb);
                        ((SendShortMessageRequest) packet).setContent(user.getUsername(),
                                MessageType.EMT_PICEX, out.toByteArray());
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        packet.setState(9999);
                        return false;
                    }

                }
            }
        }
        // Message types or targets not handled above are accepted with true and no content set.
        return true;
    }

    // Maps a server result code to the SDK's status code; unknown codes pass through unchanged.
    private static int convertCode(int code) {
        Log.d("", "covercode : " + code);
        int retCode;
        // For example, 0x21 maps to 400, 0x11 to 501, and 7, having no entry, is returned as 7.
        if (code == 0) {
            retCode = 0;
        } else if (code == 0x21) {
            retCode = 400;
        } else if (code == 0x22) {
            retCode = 401;
        } else if (code == 0x23) {
            retCode = 402;
        } else if (code == 0x24) {
            retCode = 500;
        } else if (code == 0x25) {
            retCode = 503;
        } else if (code == 0x11) {
            retCode = 501;
        } else if (code == 0x12) {
            retCode = 502;
        } else {
            retCode = code;
        }
        Log.d("", "covercode : " + code + "  to   " + retCode);
        return retCode;
    }

    @Override
    public long getServerTime() {
        // Returns the last value given to setServerTime, or 0 if it was never called.
        return serverTime;
    }

    @Override
    public void setServerTime(long times) {
        // Stores the value as is; nothing here validates it or converts its unit.
        serverTime = times;
    }
}
