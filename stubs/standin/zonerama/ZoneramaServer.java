// Stands in for the Zonerama web services (the active-server file, the SOAP services apiservice,
// dataservice and registservice, the photo upload and the photo images), which can't be had here.
// Runs on 127.0.0.1 over HTTPS like the real service (with a key of its own that this process is
// made to trust), keeps galleries, tabs, albums and photos in memory and the photos' files on disk,
// and answers in the XML that the app's ZnrmResponse* read.
package standin.zonerama;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.account.AccountService;

public class ZoneramaServer {

    public static class Gallery {
        public int id;
        public String email, fullName, domain;
        public Album uploads;
    }

    public static class Tab {
        public int id, rank;
        public String name;
        public boolean cloud;
        public Gallery gallery;
        long changed = System.currentTimeMillis();
    }

    public static class Album {
        public int id;
        public String name;
        public Tab tab;
        long changed = System.currentTimeMillis();
    }

    public static class Photo {
        public int id, rotateFlip;
        public String name;
        public Album album;
        long changed = System.currentTimeMillis(), timestamp;
        public boolean cc, download, modify, commercial;
    }

    private static final String NS = "http://zonerama.com/services/zpsforandroid";
    private static final String CODE = "E_ZNRM_API_";

    private final SSLServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-zonerama");
        t.setDaemon(true);
        return t;
    });
    private final File photoDir;
    /** The Zoner Account service, whose accounts sign in to Zonerama. */
    private final AccountService accounts;
    private int nextId = 1000;
    private final Map<String, Gallery> galleries = new LinkedHashMap<String, Gallery>();
    private final Map<Integer, Tab> tabs = new LinkedHashMap<Integer, Tab>();
    private final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
    /** Session cookie value to the gallery signed in with it (null until LoginAndroid / LoginZA). */
    private final Map<String, Gallery> sessions = new HashMap<String, Gallery>();

    /**
     * Starts the server on 127.0.0.1 with an ephemeral port, keeping photo files and its key under
     * dir, and makes this process trust its certificate. Accounts of the given Zoner Account
     * service sign in.
     */
    public static ZoneramaServer start(File dir, AccountService accounts) throws Exception {
        return new ZoneramaServer(dir, accounts);
    }

    private ZoneramaServer(File dir, AccountService accounts) throws Exception {
        this.accounts = accounts;
        photoDir = new File(dir, "photos");
        photoDir.mkdirs();
        SSLContext ssl = sslContext(new File(dir, "standin-zonerama.p12"));
        socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> handle(s));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // nop
        }
        pool.shutdownNow();
    }

    public String url(String path) {
        return "https://127.0.0.1:" + socket.getLocalPort() + path;
    }

    // ---------------------------------------------------------------- state a try or test sets up

    /** A gallery for a Zoner Account, with the cloud tab that holds the album of phone uploads. */
    public synchronized Gallery addGallery(String email, String fullName, String domain) {
        Gallery g = new Gallery();
        g.id = nextId++;
        g.email = email;
        g.fullName = fullName;
        g.domain = domain;
        galleries.put(email.toLowerCase(Locale.ROOT), g);
        Tab cloud = addTab(g, "Cloud");
        cloud.cloud = true;
        g.uploads = addAlbum(cloud, "Mobile photos");
        return g;
    }

    public synchronized Tab addTab(Gallery g, String name) {
        Tab t = new Tab();
        t.id = nextId++;
        t.name = name;
        t.gallery = g;
        for (Tab o : tabs.values()) if (o.gallery == g) t.rank++;
        tabs.put(t.id, t);
        return t;
    }

    public synchronized Album addAlbum(Tab tab, String name) {
        Album a = new Album();
        a.id = nextId++;
        a.name = name;
        a.tab = tab;
        albums.put(a.id, a);
        return a;
    }

    public synchronized Photo addPhoto(Album album, String name, byte[] jpeg) throws IOException {
        Photo p = new Photo();
        p.id = nextId++;
        p.name = name;
        p.album = album;
        p.timestamp = p.changed;
        Files.write(file(p).toPath(), jpeg);
        photos.put(p.id, p);
        return p;
    }

    public synchronized List<Tab> tabs(Gallery g) {
        List<Tab> list = new ArrayList<Tab>();
        for (Tab t : tabs.values()) if (t.gallery == g) list.add(t);
        return list;
    }

    public synchronized List<Album> albums(Tab tab) {
        List<Album> list = new ArrayList<Album>();
        for (Album a : albums.values()) if (a.tab == tab) list.add(a);
        return list;
    }

    public synchronized List<Photo> photos(Album album) {
        List<Photo> list = new ArrayList<Photo>();
        for (Photo p : photos.values()) if (p.album == album) list.add(p);
        return list;
    }

    /** Forgets every session, as the service does after a while. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized Gallery gallery(String email) {
        return galleries.get(email.toLowerCase(Locale.ROOT));
    }

    public File file(Photo p) {
        return new File(photoDir, p.id + ".jpg");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(Socket s) {
        try (Socket closing = s) {
            Exchange ex = new Exchange(s);
            handle(ex);
        } catch (IOException e) {
            // the client went away
        }
    }

    private void handle(Exchange ex) throws IOException {
        try {
            String path = ex.path;
            String session = session(ex);
            if (path.equals("/activeserver.Android.txt")) {
                // The app skips the first character of the file (a byte order mark).
                send(ex, 200, "text/plain", ("\uFEFF127.0.0.1:" + socket.getLocalPort()).getBytes(StandardCharsets.UTF_8), false);
            } else if (path.startsWith("/services/zpsforandroid/")) {
                soap(ex, session);
            } else if (path.equals("/Upload/AcceptAndroid")) {
                upload(ex, session);
            } else if (path.startsWith("/img/") || path.startsWith("/albumimg/")) {
                image(ex, path);
            } else {
                send(ex, 404, "text/plain", new byte[0], false);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /** The session cookie of the request; a request without a known one gets a new session. */
    private synchronized String session(Exchange ex) {
        String cookies = ex.header("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                c = c.trim();
                if (c.startsWith("ASP.NET_SessionId=") && sessions.containsKey(c)) return c;
            }
        }
        String c = "ASP.NET_SessionId=" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(c, null);
        ex.responseHeaders.append("Set-Cookie: ").append(c).append("; path=/; HttpOnly\r\n");
        return c;
    }

    private static void send(Exchange ex, int code, String type, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(body);
            gz.close();
            body = bos.toByteArray();
            ex.responseHeaders.append("Content-Encoding: gzip\r\n");
        }
        // The app asks for Connection: close, and each connection carries one exchange.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n" + ex.responseHeaders
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        // Every code other than 200 goes out with the reason phrase Error, so
        // HttpURLConnection.getResponseMessage gives Error for a 404 or a 500 too, not the
        // standard phrase.
        OutputStream os = ex.socket.getOutputStream();
        os.write(head.getBytes(StandardCharsets.ISO_8859_1));
        os.write(body);
        os.flush();
    }

    /** One HTTP request read from a connection, and the headers its answer will carry. */
    private static class Exchange {
        final Socket socket;
        final String path;
        final Map<String, String> headers = new HashMap<String, String>();
        final byte[] body;
        final StringBuilder responseHeaders = new StringBuilder();

        Exchange(Socket socket) throws IOException {
            this.socket = socket;
            InputStream is = new java.io.BufferedInputStream(socket.getInputStream());
            String[] request = line(is).split(" ");
            path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "/";
            for (String l = line(is); !l.isEmpty(); l = line(is)) {
                int c = l.indexOf(':');
                if (c > 0) headers.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            String length = headers.get("content-length");
            // Only Content-Length sets the body's size: a body sent with Transfer-Encoding chunked
            // is read as empty here, where an HTTP/1.1 server must take it.
            body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int n = 0; n < body.length; ) {
                int r = is.read(body, n, body.length - n);
                if (r < 0) throw new IOException("short body");
                n += r;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        private static String line(InputStream is) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = is.read(); c >= 0 && c != '\n'; c = is.read()) if (c != '\r') sb.append((char) c);
            return sb.toString();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- SOAP

    /** Thrown to answer Success false with a code (the name after the code prefix). */
    private static class Refused extends Exception {
        final String code;

        Refused(String code) {
            super(code);
            this.code = code;
        }
    }

    private void soap(Exchange ex, String session) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element envelope = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.body)).getDocumentElement();
        Element call = firstChild(firstChild(envelope));
        String action = call.getLocalName();
        String soapAction = ex.header("SOAPAction");
        StringBuilder result = new StringBuilder();
        String message = null;
        String code = null;
        try {
            if (soapAction == null || !soapAction.equals(NS + "/" + action)) throw new Refused("UNKNOWNACTION");
            message = call(action, call, session, result);
        } catch (Refused r) {
            code = r.code;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"")
          .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>")
          .append('<').append(action).append("Response xmlns=\"").append(NS).append("\">")
          .append('<').append(action).append("Result>")
          .append("<Success>").append(code == null).append("</Success>");
        if (code != null) sb.append("<Code>").append(CODE).append(code).append("</Code>");
        if (message != null || code != null) sb.append("<Message>").append(esc(message != null ? message : code)).append("</Message>");
        if (code == null && result.length() > 0) sb.append("<Result>").append(result).append("</Result>");
        sb.append("</").append(action).append("Result></").append(action).append("Response></soap:Body></soap:Envelope>");
        String enc = ex.header("Accept-Encoding");
        send(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8), enc != null && enc.contains("gzip"));
    }

    /** Runs one action; writes the Result's content into result and returns the Message, if any. */
    private synchronized String call(String action, Element call, String session, StringBuilder result) throws Refused {
        switch (action) {
            case "LoginAndroid":
            case "LoginZA": {
                String email = param(call, "email");
                if (!signsIn(email, param(call, "pwd"))) throw new Refused("LOGINFAILED");
                Gallery g = gallery(email);
                if (g == null) throw new Refused("UNKNOWNACCOUNTID");
                sessions.put(session, g);
                result.append(g.id);
                return null;
            }
            case "IsAuthorized":
                result.append(sessions.get(session) != null);
                return null;
            case "GetValidFullName":
                result.append(esc(validFullName(param(call, "value"))));
                return null;
            case "GetValidDomain":
                result.append(esc(validDomain(param(call, "value"))));
                return null;
            case "Activate": {
                String email = param(call, "email");
                if (!signsIn(email, param(call, "pwdHash"))) throw new Refused("LOGINFAILED");
                String domain = param(call, "domain");
                String fullName = param(call, "fullname");
                if (gallery(email) != null) throw new Refused("ACCOUNTACTIVE");
                if (!domain.equals(validDomain(domain))) throw new Refused("INVALIDACCOUNTDOMAIN");
                if (!fullName.equals(validFullName(fullName))) throw new Refused("INVALIDACCOUNTFULLNAME");
                addGallery(email, fullName, domain);
                accounts.activateService(email, "ZONERAMA");
                return null;
            }
        }
        Gallery g = sessions.get(session);
        if (g == null) throw new Refused("NEEDLOGIN");
        switch (action) {
            case "GetTabs": {
                Gallery owner = null;
                for (Gallery o : galleries.values()) if (Integer.toString(o.id).equals(param(call, "accountId"))) owner = o;
                if (owner == null) throw new Refused("UNKNOWNACCOUNTID");
                for (Tab t : tabs(owner)) result.append("<Tab>").append(tabXml(t)).append("</Tab>");
                return null;
            }
            case "GetTab":
                result.append(tabXml(tab(g, param(call, "id"))));
                return null;
            case "GetAlbumsInTab":
                for (Album a : albums(tab(g, param(call, "tabId")))) result.append("<Album>").append(albumXml(a)).append("</Album>");
                return null;
            case "GetAlbum":
                result.append(albumXml(album(g, param(call, "id"))));
                return null;
            case "GetAlbumDevicesInCloud":
                result.append(albumXml(g.uploads));
                return null;
            case "GetPhotos":
                for (Photo p : photos(album(g, param(call, "albumId")))) result.append("<Photo>").append(photoXml(p)).append("</Photo>");
                return null;
            case "GetPhoto":
                result.append(photoXml(photo(g, param(call, "id"))));
                return null;
            case "CreateTab": {
                Tab t = addTab(g, param(call, "name"));
                result.append(t.id);
                return t.name;
            }
            case "CreateAlbumInTabAndroid": {
                Album a = addAlbum(tab(g, param(call, "tabId")), param(call, "name"));
                result.append(a.id);
                return a.name;
            }
            case "UpdateTab": {
                Tab t = tab(g, param(call, "id"));
                t.name = param(call, "name");
                t.changed = System.currentTimeMillis();
                return null;
            }
            case "UpdateAlbum": {
                Album a = album(g, param(call, "albumID"));
                a.name = param(call, "name");
                a.changed = System.currentTimeMillis();
                return null;
            }
            case "UpdatePhoto": {
                Photo p = photo(g, param(call, "photoID"));
                p.name = param(call, "name");
                p.changed = System.currentTimeMillis();
                return null;
            }
            case "UpdatePhotoRotateFlip": {
                Photo p = photo(g, param(call, "photoID"));
                try {
                    p.rotateFlip = Integer.parseInt(param(call, "rotate")) & 7;
                } catch (NumberFormatException e) {
                    throw new Refused("INVALIDROTATEFLIP");
                }
                p.changed = System.currentTimeMillis();
                return null;
            }
            case "MovePhotos": {
                Album to = album(g, param(call, "albumId"));
                List<Photo> list = new ArrayList<Photo>();
                for (String id : ints(call, "photoId")) list.add(photo(g, id));
                for (Photo p : list) p.album = to;
                return null;
            }
            case "DeleteTab": {
                Tab t = tab(g, param(call, "id"));
                for (Album a : albums(t)) deleteAlbum(a);
                tabs.remove(t.id);
                return null;
            }
            case "DeleteAlbum":
                deleteAlbum(album(g, param(call, "albumID")));
                return null;
            case "DeletePhoto":
                deletePhoto(photo(g, param(call, "photoID")));
                return null;
            case "DeletePhotos": {
                List<Photo> list = new ArrayList<Photo>();
                for (String id : ints(call, "photoID")) list.add(photo(g, id));
                for (Photo p : list) deletePhoto(p);
                return null;
            }
        }
        throw new Refused("UNKNOWNACTION");
    }

    private boolean signsIn(String email, String passwordHash) {
        try {
            return accounts.signsIn(email, passwordHash);
        } catch (Exception e) {
            return false;
        }
    }

    private void deleteAlbum(Album a) {
        for (Photo p : photos(a)) deletePhoto(p);
        albums.remove(a.id);
        if (a.tab.gallery.uploads == a) a.tab.gallery.uploads = addAlbum(a.tab, a.name);
    }

    public synchronized void deletePhoto(Photo p) {
        photos.remove(p.id);
        file(p).delete();
    }

    private Tab tab(Gallery g, String id) throws Refused {
        Tab t = tabs.get(toInt(id));
        if (t == null || t.gallery != g) throw new Refused("UNKNOWNTABID");
        return t;
    }

    private Album album(Gallery g, String id) throws Refused {
        Album a = albums.get(toInt(id));
        if (a == null || a.tab.gallery != g) throw new Refused("UNKNOWNALBUMID");
        return a;
    }

    private Photo photo(Gallery g, String id) throws Refused {
        Photo p = photos.get(toInt(id));
        if (p == null || p.album.tab.gallery != g) throw new Refused("UNKNOWNPHOTOID");
        return p;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Lower-case letters, digits and dashes, not yet taken; a number is added when it is. */
    private String validDomain(String value) {
        String base = (value == null ? "" : value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
        if (base.isEmpty()) base = "gallery";
        String d = base;
        for (int i = 2; domainTaken(d); i++) d = base + i;
        return d;
    }

    private boolean domainTaken(String d) {
        for (Gallery g : galleries.values()) if (g.domain.equalsIgnoreCase(d)) return true;
        return false;
    }

    /** The trimmed name, not yet taken by another gallery; a number is added when it is. */
    private String validFullName(String value) {
        String base = (value == null ? "" : value).trim().replaceAll("[<>&\"]", "");
        if (base.isEmpty()) base = "Gallery";
        String n = base;
        for (int i = 2; fullNameTaken(n); i++) n = base + " " + i;
        return n;
    }

    private boolean fullNameTaken(String n) {
        for (Gallery g : galleries.values()) if (g.fullName.equalsIgnoreCase(n)) return true;
        return false;
    }

    private static Element firstChild(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) return (Element) c;
        throw new IllegalArgumentException("no element in " + n.getNodeName());
    }

    private static Element child(Element e, String name) {
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && name.equals(c.getLocalName())) return (Element) c;
        return null;
    }

    private static String param(Element call, String name) {
        Element c = child(call, name);
        return c == null ? "" : c.getTextContent();
    }

    private static List<String> ints(Element call, String name) {
        List<String> list = new ArrayList<String>();
        Element c = child(call, name);
        if (c != null) {
            NodeList nl = c.getElementsByTagNameNS("*", "int");
            for (int i = 0; i < nl.getLength(); i++) list.add(nl.item(i).getTextContent());
        }
        return list;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private String page(Gallery g, String kind, int id) {
        return url("/" + g.domain + "/" + kind + "/" + id);
    }

    private String tabXml(Tab t) {
        return "<ID>" + t.id + "</ID><Name>" + esc(t.name) + "</Name><PageUrl>" + page(t.gallery, "Tab", t.id) + "</PageUrl>"
                + "<Changed>" + time(t.changed) + "</Changed><IsPasswordProtected>false</IsPasswordProtected><Public>true</Public>"
                + "<Rank>" + t.rank + "</Rank><Type>" + (t.cloud ? "Cloud" : "Normal") + "</Type>";
    }

    private String albumXml(Album a) {
        return "<ID>" + a.id + "</ID><Name>" + esc(a.name) + "</Name><Text></Text><PageUrl>" + page(a.tab.gallery, "Album", a.id) + "</PageUrl>"
                + "<ImagePatternUrl>" + url("/albumimg/" + a.id + "/{width}/{height}/{flags}") + "</ImagePatternUrl>"
                + "<Changed>" + time(a.changed) + "</Changed><Photos>" + photos(a).size() + "</Photos>"
                + "<IsPasswordProtected>false</IsPasswordProtected><IsSecret>false</IsSecret><TabID>" + a.tab.id + "</TabID>";
    }

    private String photoXml(Photo p) {
        File f = file(p);
        return "<ID>" + p.id + "</ID><Name>" + esc(p.name) + "</Name><Text></Text><PageUrl>" + page(p.album.tab.gallery, "Photo", p.id) + "</PageUrl>"
                + "<OriginalImageUrl>" + url("/img/" + p.id + "/0/0/0") + "</OriginalImageUrl>"
                + "<ImagePatternUrl>" + url("/img/" + p.id + "/{width}/{height}/{flags}") + "</ImagePatternUrl>"
                + "<Size>" + f.length() + "</Size><MD5Hash>" + md5(f) + "</MD5Hash>"
                + "<Changed>" + time(p.changed) + "</Changed><Timestamp>" + time(p.timestamp) + "</Timestamp><RotateFlip>" + p.rotateFlip + "</RotateFlip>"
                + "<Licence><CC>" + p.cc + "</CC><EnableModification>" + p.modify + "</EnableModification><EnableCommercial>" + p.commercial
                + "</EnableCommercial><EnableDownload>" + p.download + "</EnableDownload></Licence>";
    }

    private static String md5(File f) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- upload and images

    /**
     * The multipart upload: a photoId replaces that photo's file, an albumId adds a photo there,
     * neither adds it to the album of phone uploads. Answers an UploadResult without envelope.
     */
    private void upload(Exchange ex, String session) throws IOException {
        String type = ex.header("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).trim();
        Map<String, byte[]> parts = multipart(ex.body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><UploadResult xmlns=\"" + NS + "\">");
        try {
            int id = upload(session, parts);
            sb.append("<Success>true</Success><Result>").append(id).append("</Result>");
        } catch (Refused r) {
            sb.append("<Success>false</Success><Code>").append(CODE).append(r.code).append("</Code><Message>").append(r.code).append("</Message>");
        }
        sb.append("</UploadResult>");
        send(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    private synchronized int upload(String session, Map<String, byte[]> parts) throws Refused, IOException {
        Gallery g = sessions.get(session);
        if (g == null) throw new Refused("NEEDLOGIN");
        byte[] data = parts.get("file");
        if (data == null) throw new Refused("NOFILE");
        String name = text(parts, "name");
        Photo p;
        if (parts.containsKey("photoId")) {
            p = photo(g, text(parts, "photoId"));
            Files.write(file(p).toPath(), data);
            p.rotateFlip = 0;
            p.changed = System.currentTimeMillis();
        } else {
            Album a = parts.containsKey("albumId") ? album(g, text(parts, "albumId")) : g.uploads;
            p = addPhoto(a, name, data);
            if (parts.containsKey("timestamp")) p.timestamp = Long.parseLong(text(parts, "timestamp")) * 1000;
        }
        if (parts.containsKey("cc")) {
            p.cc = text(parts, "cc").equals("True");
            p.download = text(parts, "enableDownload").equals("True");
            p.modify = text(parts, "enableModification").equals("True");
            p.commercial = text(parts, "enableCommercial").equals("True");
        }
        return p.id;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] b = parts.get(name);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Splits a multipart body at its boundary lines into the parts' contents by name. */
    private static Map<String, byte[]> multipart(byte[] body, byte[] delim) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            String head = new String(body, start, Math.min(next, body.length) - start, StandardCharsets.ISO_8859_1);
            int sep = head.indexOf("\n\n");
            int sepLen = 2;
            int crlf = head.indexOf("\r\n\r\n");
            if (crlf >= 0 && (sep < 0 || crlf < sep)) {
                sep = crlf;
                sepLen = 4;
            }
            if (sep >= 0) {
                String headers = head.substring(0, sep);
                int n = headers.indexOf("name=\"");
                if (n >= 0) {
                    String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                    int from = start + sep + sepLen;
                    int to = next;
                    if (to > from && body[to - 1] == '\n') to--;
                    if (to > from && body[to - 1] == '\r') to--;
                    byte[] content = new byte[to - from];
                    System.arraycopy(body, from, content, 0, content.length);
                    parts.put(name, content);
                }
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * /img/id/width/height/flags (0 for the original size) and /albumimg/id/... (the album's first
     * photo), turned by the photo's RotateFlip and scaled to fit width x height.
     */
    private void image(Exchange ex, String path) throws IOException {
        String[] s = path.split("/");
        Photo p = null;
        synchronized (this) {
            if (s[1].equals("img")) {
                p = photos.get(toInt(s[2]));
            } else {
                Album a = albums.get(toInt(s[2]));
                List<Photo> list = a == null ? null : photos(a);
                if (list != null && !list.isEmpty()) p = list.get(0);
            }
        }
        if (p == null || s.length < 5) {
            send(ex, 404, "text/plain", new byte[0], false);
            return;
        }
        int w = toInt(s[3]), h = toInt(s[4]);
        byte[] data = Files.readAllBytes(file(p).toPath());
        if (p.rotateFlip != 0 || w > 0 || h > 0) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                img = turn(img, p.rotateFlip);
                double scale = (w > 0 && h > 0) ? Math.min(1.0, Math.min((double) w / img.getWidth(), (double) h / img.getHeight())) : 1.0;
                BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(img.getWidth() * scale)),
                        Math.max(1, (int) Math.round(img.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
                g.dispose();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(out, "jpg", bos);
                data = bos.toByteArray();
            }
        }
        send(ex, 200, "image/jpeg", data, false);
    }

    /** Quarter turns clockwise in bits 0-1, a mirror image in bit 2. */
    private static BufferedImage turn(BufferedImage img, int rotateFlip) {
        int turns = rotateFlip & 3;
        boolean swap = (turns & 1) != 0;
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        AffineTransform t = new AffineTransform();
        t.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
        t.quadrantRotate(turns);
        if ((rotateFlip & 4) != 0) t.scale(-1, 1);
        t.translate(-w / 2.0, -h / 2.0);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, t, null);
        g.dispose();
        return out;
    }

    // ---------------------------------------------------------------- TLS

    /**
     * The server's key, made once with the JDK's keytool and kept in keyFile; this process is made
     * to trust its certificate besides the ones it trusted already.
     */
    private static SSLContext sslContext(File keyFile) throws Exception {
        char[] pass = "standin".toCharArray();
        if (!keyFile.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "zonerama", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keyFile.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            readAll(p.getInputStream());
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyFile)) {
            ks.load(is, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory own = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        own.init(ks);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        trust((X509TrustManager) own.getTrustManagers()[0]);
        return server;
    }

    /** Certificates of the servers started here, trusted by this process besides its own ones. */
    private static final List<X509TrustManager> TRUSTED = new ArrayList<X509TrustManager>();

    private static synchronized void trust(X509TrustManager mine) throws Exception {
        TRUSTED.add(mine);
        if (TRUSTED.size() > 1) return;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager both = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                synchronized (ZoneramaServer.class) {
                    for (X509TrustManager tm : TRUSTED) {
                        try {
                            tm.checkServerTrusted(chain, authType);
                            return;
                        } catch (CertificateException e) {
                            // try the next
                        }
                    }
                }
                system.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[] { both }, null);
        // Only connections that keep HttpsURLConnection's default socket factory trust this key; a
        // client with an SSLContext or socket factory of its own refuses the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }
}
