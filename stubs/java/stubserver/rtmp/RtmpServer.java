package stubserver.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;

import stubserver.StubServer;

/**
 * Stand-in for an RTMP ingest server (the go-live streaming server can't be had here): a plain
 * RTMP server on 127.0.0.1. It does the handshake, answers connect, createStream and publish, and
 * keeps every message it receives with the chunk header it came with, so a publish can be checked.
 * It also serves a stream to play: the audio, video and data messages published under a name, or
 * those a test puts in streams, sent with their timestamps after play (an unknown name gets the
 * StreamNotFound error). A subclass answers more commands by overriding onCommand.
 *
 * Run: RtmpServer PORT [--tls]
 */
public class RtmpServer {
    /** One message as received: its first chunk's header format and chunk stream, and its header fields. */
    public static class Message {
        public int fmt;
        public int csid;
        public int type;
        public int streamId;
        public long timestamp;
        public byte[] payload;
        /** the connection it came on */
        public Session session;
    }

    /** An AMF0 command message (type 20): name, transaction id and the other values. */
    public static class Command {
        public String name;
        public double transactionId;
        public List<Object> args;
        public int streamId;
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    public final List<Command> commands = new CopyOnWriteArrayList<>();
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Media messages (types 8, 9, 18) by stream name: what was published, or given by a test. */
    public final Map<String, List<Message>> streams = new java.util.concurrent.ConcurrentHashMap<>();
    private final ServerSocket serverSocket;

    protected RtmpServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Starts a server on the port (0: any free one). */
    public static RtmpServer start(int port) throws IOException {
        return start(new RtmpServer(new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))));
    }

    /** Starts an RTMPS server (RTMP over TLS, with the server stand-in's key) on the port. */
    public static RtmpServer startTls(int port) throws Exception {
        return start(new RtmpServer(StubServer.sslContext().getServerSocketFactory()
                .createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))));
    }

    public static <T extends RtmpServer> T start(T server) {
        RtmpServer base = server;
        Thread accept = new Thread(() -> {
            while (!base.serverSocket.isClosed()) {
                try {
                    Session session = new Session(server, base.serverSocket.accept());
                    server.sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp-stand-in");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The URL that publishes or plays app/stream on this server. */
    public String url(String app, String stream) {
        return (serverSocket instanceof SSLServerSocket ? "rtmps" : "rtmp") + "://127.0.0.1:" + port() + "/" + app + "/" + stream;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    /** The commands received with this name, in order. */
    public List<Command> commands(String name) {
        List<Command> list = new ArrayList<>();
        for (Command c : commands) {
            if (c.name.equals(name)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The messages received of this type, in order. */
    public List<Message> messages(int type) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.type == type) {
                list.add(m);
            }
        }
        return list;
    }

    /** Answers a command: connect, createStream and publish as an ingest server does. */
    protected void onCommand(Session session, Command command) throws IOException {
        switch (command.name) {
            case "connect":
                session.send(2, 5, 0, ByteBuffer.allocate(4).putInt(2500000).array());
                session.send(2, 6, 0, ByteBuffer.allocate(5).putInt(2500000).put((byte) 2).array());
                session.send(3, 20, 0, Amf0.encode("_result", command.transactionId,
                        Amf0.object("fmsVer", "FMS/3,0,1,123", "capabilities", 31.0),
                        Amf0.object("level", "status", "code", "NetConnection.Connect.Success",
                                "description", "Connection succeeded.", "objectEncoding", 0.0)));
                break;
            case "createStream":
                session.send(3, 20, 0, Amf0.encode("_result", command.transactionId, null, (double) ++session.lastStreamId));
                break;
            case "play":
                List<Message> media = streams.get((String) command.args.get(1));
                if (media == null) {
                    session.send(5, 20, command.streamId, Amf0.encode("onStatus", 0.0, null,
                            Amf0.object("level", "error", "code", "NetStream.Play.StreamNotFound",
                                    "description", command.args.get(1) + " is not published.")));
                    break;
                }
                session.send(5, 20, command.streamId, Amf0.encode("onStatus", 0.0, null,
                        Amf0.object("level", "status", "code", "NetStream.Play.Start",
                                "description", "Started playing " + command.args.get(1) + ".")));
                for (Message m : media) {
                    session.send(m.type == 8 ? 4 : 6, m.type, command.streamId, m.timestamp, m.payload);
                }
                break;
            case "publish":
                session.streamName = (String) command.args.get(1);
                streams.put(session.streamName, new CopyOnWriteArrayList<>());
                session.send(5, 20, command.streamId, Amf0.encode("onStatus", 0.0, null,
                        Amf0.object("level", "status", "code", "NetStream.Publish.Start",
                                "description", command.args.get(1) + " is now published.")));
                break;
            default:
                break;
        }
    }

    /** One client connection, on its own thread. */
    public static class Session extends Thread {
        public final RtmpServer server;
        public final Socket socket;
        public int lastStreamId;
        /** the stream this connection publishes (null until it publishes) */
        public String streamName;
        public int inChunkSize = 128;
        public int outChunkSize = 128;
        private final Map<Integer, Message> partial = new HashMap<>();
        private final Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();
        private final Map<Integer, Message> last = new HashMap<>();
        private final Map<Integer, Boolean> extended = new HashMap<>();
        private final Map<Integer, Long> deltas = new HashMap<>();

        Session(RtmpServer server, Socket socket) {
            this.server = server;
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] c0c1 = new byte[1 + 1536];
                in.readFully(c0c1);
                byte[] s1 = new byte[1536];
                new Random().nextBytes(s1);
                System.arraycopy(new byte[8], 0, s1, 0, 8);
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write(3);
                    out.write(s1);
                    out.write(c0c1, 1, 1536); // S2 echoes C1
                    out.flush();
                }
                in.readFully(new byte[1536]); // C2
                while (true) {
                    Message m = readChunk(in);
                    if (m != null) {
                        onMessage(m);
                    }
                }
            } catch (IOException | RuntimeException e) {
                close();
            }
        }

        /** Reads one chunk; returns the message it completes, or null. */
        private Message readChunk(DataInputStream in) throws IOException {
            int b0 = in.readUnsignedByte();
            int fmt = b0 >> 6;
            int csid = b0 & 0x3F;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            }
            Message prev = last.get(csid);
            Message m = partial.get(csid);
            boolean first = m == null;
            if (first) {
                m = new Message();
                m.fmt = fmt;
                m.csid = csid;
                if (prev != null) {
                    m.type = prev.type;
                    m.streamId = prev.streamId;
                    m.payload = new byte[prev.payload.length];
                }
            }
            long field = 0;
            if (fmt <= 2) {
                field = readUInt24(in);
            }
            if (fmt <= 1) {
                m.payload = new byte[readUInt24(in)];
                m.type = in.readUnsignedByte();
            }
            if (fmt == 0) {
                m.streamId = Integer.reverseBytes(in.readInt());
            }
            // the extended timestamp follows a header whose field is 0xFFFFFF, and every type-3 header after it
            boolean ext = fmt <= 2 ? field == 0xFFFFFF : extended.getOrDefault(csid, false);
            if (ext) {
                field = in.readInt() & 0xFFFFFFFFL;
            }
            if (fmt <= 2) {
                extended.put(csid, ext);
                deltas.put(csid, field);
            }
            if (first) {
                long delta = fmt <= 2 ? field : deltas.getOrDefault(csid, 0L);
                m.timestamp = fmt == 0 ? field : (prev == null ? 0 : prev.timestamp) + delta;
                partial.put(csid, m);
                bodies.put(csid, new ByteArrayOutputStream());
            }
            ByteArrayOutputStream body = bodies.get(csid);
            byte[] chunk = new byte[Math.min(inChunkSize, m.payload.length - body.size())];
            in.readFully(chunk);
            body.writeBytes(chunk);
            if (body.size() < m.payload.length) {
                return null;
            }
            m.payload = body.toByteArray();
            partial.remove(csid);
            last.put(csid, m);
            return m;
        }

        private static int readUInt24(DataInputStream in) throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        private void onMessage(Message m) throws IOException {
            m.session = this;
            server.messages.add(m);
            if (streamName != null && (m.type == 8 || m.type == 9 || m.type == 18)) {
                server.streams.get(streamName).add(m);
            }
            if (m.type == 1) {
                inChunkSize = ByteBuffer.wrap(m.payload).getInt() & 0x7FFFFFFF;
            } else if (m.type == 20) {
                List<Object> values = Amf0.decode(m.payload);
                Command c = new Command();
                c.name = (String) values.get(0);
                c.transactionId = (Double) values.get(1);
                c.args = new ArrayList<>(values.subList(2, values.size()));
                c.streamId = m.streamId;
                server.commands.add(c);
                server.onCommand(this, c);
            }
        }

        /** Sends one message with a type-0 header, in chunks of outChunkSize. */
        public synchronized void send(int csid, int type, int streamId, byte[] payload) throws IOException {
            send(csid, type, streamId, 0, payload);
        }

        /** Sends one message with its timestamp (below 0xFFFFFF) in a type-0 header. */
        public synchronized void send(int csid, int type, int streamId, long timestamp, byte[] payload) throws IOException {
            ByteBuffer head = ByteBuffer.allocate(12);
            head.put((byte) csid).put((byte) (timestamp >> 16)).put((byte) (timestamp >> 8)).put((byte) timestamp);
            head.put((byte) (payload.length >> 16)).put((byte) (payload.length >> 8)).put((byte) payload.length);
            head.put((byte) type).putInt(Integer.reverseBytes(streamId));
            OutputStream out = socket.getOutputStream();
            out.write(head.array());
            for (int off = 0; off < payload.length; off += outChunkSize) {
                if (off > 0) {
                    out.write(0xC0 | csid);
                }
                out.write(payload, off, Math.min(outChunkSize, payload.length - off));
            }
            out.flush();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        RtmpServer server = args.length > 1 && args[1].equals("--tls") ? startTls(Integer.parseInt(args[0])) : start(Integer.parseInt(args[0]));
        System.out.println("RTMP stand-in on " + server.url("live", "stream") + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
