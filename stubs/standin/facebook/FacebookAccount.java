// Stand-in for a Facebook account and the host that serves its images. A try or a test sets
// albumsDir: each folder in it is an album, each file in such a folder a photo. Ids are made from
// the path under albumsDir, so they stay the same from run to run. The images are served over
// HTTP on 127.0.0.1 (an ephemeral port), one size for both the picture and the source.
// signInAnswer is what the account's owner does on the stand-in sign-in screen.
package standin.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FacebookAccount {

    public static final String GRANT = "grant";
    public static final String CANCEL = "cancel";
    public static final String ERROR = "error";

    public static File albumsDir;
    public static String signInAnswer = GRANT;

    private static HttpServer server;

    public static List<File> albums() {
        return files(albumsDir, true);
    }

    public static List<File> photos(File album) {
        return files(album, false);
    }

    public static String id(File f) {
        final String path = albumsDir.toPath().relativize(f.toPath()).toString();
        return Long.toString(UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
    }

    /** The album or photo with this id, or null. */
    public static File find(String id) {
        for (File album : albums()) {
            if (id(album).equals(id))
                return album;
            for (File photo : photos(album))
                if (id(photo).equals(id))
                    return photo;
        }
        return null;
    }

    public static synchronized String url(File photo) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            // Started from a daemon thread, so its threads are daemons and leave a try free to end.
            final Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        final String name = photo.getName();
        final int dot = name.lastIndexOf('.');
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id(photo) + (dot < 0 ? "" : name.substring(dot));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(1);
        final int dot = name.indexOf('.');
        final File photo = find(dot < 0 ? name : name.substring(0, dot));
        if (photo == null || photo.isDirectory()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] bytes = Files.readAllBytes(photo.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<File> files(File dir, boolean folders) {
        final List<File> ret = new ArrayList<File>();
        final File[] list = dir == null ? null : dir.listFiles();
        if (list != null)
            for (File f : list)
                if (f.isDirectory() == folders && !f.isHidden())
                    ret.add(f);
        Collections.sort(ret);
        return ret;
    }

}
