package audiohost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's audio host (CacheManager's BASE), which can't be reached here: an HTTP
 * server on 127.0.0.1 (an ephemeral port) serving a folder laid out as <type>/<i>.mp3, with 404
 * for a file it lacks. For the tests only.
 */
public final class AudioHost implements AutoCloseable {

    private final HttpServer server;

    public AudioHost(File dir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            File f = new File(dir, ex.getRequestURI().getPath().substring(1));
            boolean ok = f.isFile();
            byte[] body = ok ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The base URL to give CacheManager (the audio.base system property). */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
