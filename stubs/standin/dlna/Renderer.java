// Stands in for a DLNA media renderer on the network (a TV, a photo frame): its AVTransport service
// takes SetAVTransportURI, Play and Stop. On Play it fetches the URI it was given over HTTP and
// shows what came, titled from the DIDL-Lite metadata; Stop clears the screen. A try or a test puts
// device on the UPnP registry. A renderer whose errorCode is set answers every action with it.
package standin.dlna;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ErrorCode;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.DIDLContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Renderer {
    public final RemoteDevice device;
    /**
     * 0 while the renderer works; otherwise the UPnP error code it answers every action with.
     */
    public volatile int errorCode;

    private String uri;
    private String metadata;
    private String state = "NO_MEDIA_PRESENT";
    private String shownUri;
    private String shownTitle;
    private byte[] shown;

    public Renderer(String name) {
        device = new RemoteDevice(new UDN(UUID.randomUUID().toString()), null, new DeviceDetails(name), null,
                new Service(new UDAServiceType("AVTransport"), this::execute));
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized String getShownUri() {
        return shownUri;
    }

    public synchronized String getShownTitle() {
        return shownTitle;
    }

    /**
     * The bytes of what the screen shows, null when it shows nothing.
     */
    public synchronized byte[] getShown() {
        return shown;
    }

    private void execute(ActionInvocation inv) throws ActionException {
        if (errorCode != 0) throw new ActionException(errorCode, "Renderer out of order");
        String action = inv.getActionName();
        if (action.equals("SetAVTransportURI")) {
            synchronized (this) {
                uri = inv.getInput("CurrentURI");
                metadata = inv.getInput("CurrentURIMetaData");
                state = "STOPPED";
            }
        } else if (action.equals("Play")) {
            String playUri, playMetadata;
            synchronized (this) {
                playUri = uri;
                playMetadata = metadata;
            }
            if (playUri == null) throw new ActionException(701, "Transition not available");
            byte[] data = fetch(playUri);
            String title = null;
            try {
                DIDLContent didl = new DIDLParser().parse(playMetadata);
                if (!didl.getItems().isEmpty()) title = didl.getItems().get(0).getTitle();
            } catch (Exception ex) {
                // shown without a title
            }
            synchronized (this) {
                shown = data;
                shownUri = playUri;
                shownTitle = title;
                state = "PLAYING";
            }
        } else if (action.equals("Stop")) {
            synchronized (this) {
                if (uri == null) throw new ActionException(701, "Transition not available");
                shown = null;
                shownUri = null;
                shownTitle = null;
                state = "STOPPED";
            }
        } else {
            throw new ActionException(ErrorCode.INVALID_ACTION, "No such action");
        }
    }

    private static byte[] fetch(String uri) throws ActionException {
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(uri).openConnection();
            try {
                if (conn.getResponseCode() != 200) throw new ActionException(716, "Resource not found");
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
                return out.toByteArray();
            } finally {
                conn.disconnect();
            }
        } catch (IOException ex) {
            throw new ActionException(716, "Resource not found: " + ex.getMessage());
        }
    }
}
