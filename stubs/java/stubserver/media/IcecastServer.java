package stubserver.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an Icecast/SHOUTcast radio server on 127.0.0.1: GET /MOUNT answers ICY 200 with the
 * mount's content type and, when the client asks with icy-metadata: 1, an icy-metaint; then it
 * sends the mount's audio frames (ADTS or MP3, as given) round and round, as a station does, with
 * a metadata block carrying StreamTitle='TITLE'; after every metaint audio bytes. An unknown
 * mount gets 404. It keeps each request's head.
 *
 * Run: IcecastServer PORT (serves nothing until a program adds mounts)
 */
public class IcecastServer {
    public static class Mount {
        public final String contentType;
        public final byte[] audio;
        public final String title;

        public Mount(String contentType, byte[] audio, String title) {
            this.contentType = contentType;
            this.audio = audio;
            this.title = title;
        }
    }

    public static final int METAINT = 1000;
    public final Map<String, Mount> mounts = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final ServerSocket serverSocket;

    public IcecastServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket), "icecast-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "icecast-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public String url(String mount) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + mount;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("closed");
            }
            head.append((char) c);
        }
        return head.toString();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            String head = readHead(s.getInputStream());
            requests.add(head);
            String path = head.split(" ")[1].substring(1);
            OutputStream out = s.getOutputStream();
            Mount mount = mounts.get(path);
            if (mount == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            boolean meta = head.toLowerCase().contains("icy-metadata: 1");
            out.write(("ICY 200 OK\r\ncontent-type: " + mount.contentType + "\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] title = ("StreamTitle='" + mount.title + "';").getBytes(StandardCharsets.UTF_8);
            byte[] block = new byte[1 + (title.length + 15) / 16 * 16];
            block[0] = (byte) ((block.length - 1) / 16);
            System.arraycopy(title, 0, block, 1, title.length);
            // a radio never ends: the audio goes round, METAINT bytes every 50 ms
            for (long sent = 0; ; sent += METAINT) {
                for (int i = 0; i < METAINT; i++) {
                    out.write(mount.audio[(int) ((sent + i) % mount.audio.length)]);
                }
                if (meta) {
                    out.write(block);
                }
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        IcecastServer server = new IcecastServer(Integer.parseInt(args[0]));
        System.out.println("Icecast stand-in on " + server.url("MOUNT") + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
