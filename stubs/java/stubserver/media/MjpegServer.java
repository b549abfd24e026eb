package stubserver.media;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an MJPEG IP camera on 127.0.0.1: any GET answers multipart/x-mixed-replace and
 * sends the given JPEG frames in turn, one part each (with its Content-Length) every 100 ms, until
 * the client goes away.
 *
 * Run: MjpegServer PORT FILE.jpg...
 */
public class MjpegServer {
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public final ServerSocket serverSocket;

    public MjpegServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket), "mjpeg-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mjpeg-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/video.mjpg";
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            IcecastServer.readHead(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; !s.isClosed(); i++) {
                byte[] jpeg = frames.get(i % frames.size());
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        MjpegServer server = new MjpegServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            server.frames.add(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[i])));
        }
        System.out.println("MJPEG stand-in on " + server.url() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
