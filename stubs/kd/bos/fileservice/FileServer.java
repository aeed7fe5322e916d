package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import kd.bos.host.Platform;

/**
 * Loopback stand-in of the outside file server that deploy packages are downloaded from (the "url"
 * form of a deploy): GET http://127.0.0.1:PORT/some/file.zip answers the file some/file.zip under the
 * folder of the setting "fileserver.root" (default: the folder of "fileservice.root", else target/files),
 * 404 when there is none. Port from "fileserver.port" (default 8765).
 * On its own: mvn -q exec:exec -Dexec.executable=java -Dexec.args="-Dfileserver.root=DIR -cp %classpath kd.bos.fileservice.FileServer";
 * inside a host run (for as long as the run lasts): the host command "start kd.bos.fileservice.FileServer".
 */
public class FileServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(System.getProperty("fileserver.port", "8765")), root());
        System.out.println("file server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + root().getAbsolutePath());
    }

    /** Host command "start": the server on daemon threads, so it ends with the host run. */
    public void start() throws IOException {
        Platform.openOnDaemonThread(() -> start(Integer.parseInt(System.getProperty("fileserver.port", "8765")), root()));
    }

    static File root() {
        return new File(System.getProperty("fileserver.root", System.getProperty("fileservice.root", "target/files")));
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port); stop it with server.stop(0). */
    public static HttpServer start(int port, File folder) throws IOException {
        Path base = folder.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
            Path file = base.resolve(name).normalize();
            try (OutputStream out = exchange.getResponseBody()) {
                if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(base) || !Files.isRegularFile(file)) {
                    byte[] msg = ("not found: " + name).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(404, msg.length);
                    out.write(msg);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, out);
            }
        });
        server.start();
        return server;
    }
}
