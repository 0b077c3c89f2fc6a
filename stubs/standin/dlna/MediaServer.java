// Stands in for a DLNA media server on the network: its ContentDirectory service offers the photos
// of one folder, sub-folders as containers and images as photo items, as DIDL-Lite, and it serves
// the photos, their thumbnails and its own icon over HTTP on 127.0.0.1. A try or a test puts
// device on the UPnP registry (and removes it when the server leaves); stop() ends its HTTP server.
package standin.dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ErrorCode;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Photo;
import org.teleal.common.util.MimeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

public class MediaServer {
    private static final int THUMB_SIZE = 160;

    public final RemoteDevice device;
    private final String name;
    private final File root;
    private final HttpServer http;
    private final int port;

    public MediaServer(String name, File folder) throws IOException {
        this.name = name;
        root = folder.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
        port = http.getAddress().getPort();
        // This device URL points to /description.xml, but serve() answers 404 there. A UPnP
        // device, by contrast, serves its description document at that location, so only code that
        // uses the device object directly and never fetches the description works against this
        // server.
        device = new RemoteDevice(new UDN(UUID.randomUUID().toString()), new URL("http://127.0.0.1:" + port + "/description.xml"),
                new DeviceDetails(name), new Icon[] { new Icon(48, URI.create("icon.png")) },
                new Service(new UDAServiceType("ContentDirectory"), this::browse));
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Browse never reads the Filter or SortCriteria arguments. Each object carries all its
     * properties, and children always come in file-name order, whatever sort is asked for. A
     * ContentDirectory server is expected to use Filter to limit the optional properties it
     * returns.
     */
    private void browse(ActionInvocation inv) throws ActionException {
        if (!inv.getActionName().equals("Browse")) throw new ActionException(ErrorCode.INVALID_ACTION, "No such action");
        File object = fileOf(inv.getInput("ObjectID"));
        if (object == null) throw new ActionException(701, "No such object");
        BrowseFlag flag = BrowseFlag.valueOrNullOf(inv.getInput("BrowseFlag"));
        DIDLContent content = new DIDLContent();
        int total;
        if (flag == BrowseFlag.METADATA) {
            add(content, object);
            total = 1;
        } else if (flag == BrowseFlag.DIRECT_CHILDREN) {
            List<File> children = children(object);
            total = children.size();
            int start = Integer.parseInt(inv.getInput("StartingIndex"));
            int count = Integer.parseInt(inv.getInput("RequestedCount"));
            int end = (count == 0) ? total : Math.min(total, start + count);
            for (int i = start; i < end; i++) add(content, children.get(i));
        } else {
            throw new ActionException(ErrorCode.INVALID_ARGS, "Bad BrowseFlag");
        }
        try {
            inv.setOutput("Result", new DIDLParser().generate(content));
        } catch (Exception ex) {
            throw new ActionException(ErrorCode.ACTION_FAILED, ex.toString());
        }
        inv.setOutput("NumberReturned", Integer.toString(content.getContainers().size() + content.getItems().size()));
        inv.setOutput("TotalMatches", Integer.toString(total));
        // UpdateID is always 0 here, however the folder changes. A ContentDirectory server reports
        // an update id that grows as its content changes, so a client that caches by it never sees
        // a change from this server.
        inv.setOutput("UpdateID", "0");
    }

    private void add(DIDLContent content, File f) {
        String id = idOf(f);
        String parentID = f.equals(root) ? "-1" : idOf(f.getParentFile());
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date(f.lastModified()));
        if (f.isDirectory()) {
            Container c = new Container(id, parentID, f.equals(root) ? name : f.getName(), null, children(f).size());
            c.addProperty(new DIDLObject.Property.DC.DATE(date));
            content.addContainer(c);
        } else {
            Photo p = new Photo(id, parentID, f.getName(), null, f.getParentFile().getName(),
                    new Res(new MimeType("image", subtype(f)), f.length(), url("/res/", id)));
            p.setDate(date);
            p.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(url("/thumb/", id))));
            content.addItem(p);
        }
    }

    /**
     * Sub-folders and images, by name.
     */
    private List<File> children(File dir) {
        List<File> list = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files)
            if (f.isDirectory() || subtype(f) != null) list.add(f);
        return list;
    }

    private static String subtype(File f) {
        String n = f.getName().toLowerCase(Locale.ENGLISH);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "jpeg";
        if (n.endsWith(".png")) return "png";
        if (n.endsWith(".bmp")) return "bmp";
        return null;
    }

    private String idOf(File f) {
        return f.equals(root) ? "0" : root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /**
     * The object's file, or null when the server offers no such object.
     */
    private File fileOf(String id) {
        if (id == null) return null;
        if (id.equals("0")) return root;
        try {
            File f = new File(root, id).getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.exists()) return null;
            if (!f.isDirectory() && subtype(f) == null) return null;
            return f;
        } catch (IOException ex) {
            return null;
        }
    }

    private String url(String prefix, String id) {
        try {
            return new URI("http", null, "127.0.0.1", port, prefix + id, null, null).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        String type = null;
        if (path.equals("/icon.png")) {
            body = icon();
            type = "image/png";
        } else if (path.startsWith("/res/") || path.startsWith("/thumb/")) {
            boolean thumb = path.startsWith("/thumb/");
            File f = fileOf(path.substring(thumb ? 7 : 5));
            if (f != null && !f.isDirectory()) {
                body = thumb ? thumbnail(f) : null;
                type = (body != null) ? "image/jpeg" : "image/" + subtype(f);
                if (body == null) body = Files.readAllBytes(f.toPath());
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The image scaled to fit THUMB_SIZE, as JPEG; null when it can't be read (the image itself is
     * sent then).
     */
    private static byte[] thumbnail(File f) throws IOException {
        BufferedImage img = ImageIO.read(f);
        if (img == null) return null;
        double scale = Math.min(1.0, (double)THUMB_SIZE / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int)(img.getWidth() * scale)), h = Math.max(1, (int)(img.getHeight() * scale));
        BufferedImage tmb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tmb.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(tmb, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The server's icon: a plain blue square.
     */
    private static byte[] icon() throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
