// Stands in for Cling's DIDL-Lite parser: reads a DIDL-Lite XML document into containers and
// items, and writes them back as DIDL-Lite XML. Properties other than dc:title, dc:creator,
// upnp:class, dc:date, upnp:album, upnp:albumArtURI and res are passed over.
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class DIDLParser {
    private static final String NS_DIDL = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
    private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    private static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";

    public DIDLContent parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element root = doc.getDocumentElement();
        if (!NS_DIDL.equals(root.getNamespaceURI()) || !"DIDL-Lite".equals(root.getLocalName()))
            throw new IllegalArgumentException("Not a DIDL-Lite document");

        DIDLContent content = new DIDLContent();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !NS_DIDL.equals(n.getNamespaceURI())) continue;
            Element e = (Element)n;
            String id = e.getAttribute("id");
            String parentID = e.getAttribute("parentID");
            String title = childText(e, NS_DC, "title");
            String creator = childText(e, NS_DC, "creator");
            if (e.getLocalName().equals("container")) {
                String count = e.getAttribute("childCount");
                Container c = new Container(id, parentID, title, creator, count.isEmpty() ? null : Integer.valueOf(count));
                readProperties(e, c);
                content.addContainer(c);
            } else if (e.getLocalName().equals("item")) {
                Item i = new Item(id, parentID, title, creator);
                readProperties(e, i);
                content.addItem(i);
            }
        }
        return content;
    }

    private static String childText(Element parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
                return n.getTextContent();
        return null;
    }

    private static void readProperties(Element parent, DIDLObject object) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            String ns = n.getNamespaceURI(), name = n.getLocalName(), text = n.getTextContent().trim();
            if (NS_DIDL.equals(ns) && name.equals("res")) {
                String size = ((Element)n).getAttribute("size");
                object.addResource(new Res(new ProtocolInfo(((Element)n).getAttribute("protocolInfo")),
                        size.isEmpty() ? null : Long.valueOf(size), text));
            } else if (NS_DC.equals(ns) && name.equals("date")) {
                object.addProperty(new DIDLObject.Property.DC.DATE(text));
            } else if (NS_UPNP.equals(ns) && name.equals("album")) {
                object.addProperty(new DIDLObject.Property.UPNP.ALBUM(text));
            } else if (NS_UPNP.equals(ns) && name.equals("albumArtURI")) {
                object.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(text)));
            }
        }
    }

    public String generate(DIDLContent content) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"").append(NS_DIDL).append("\" xmlns:dc=\"").append(NS_DC)
                .append("\" xmlns:upnp=\"").append(NS_UPNP).append("\">");
        for (Container c : content.getContainers()) {
            sb.append("<container");
            attr(sb, "id", c.getId());
            attr(sb, "parentID", c.getParentID());
            // Every container is written with restricted="1" here, whatever the object holds,
            // where Cling writes each object's own restricted flag.
            attr(sb, "restricted", "1");
            if (c.getChildCount() != null) attr(sb, "childCount", c.getChildCount().toString());
            sb.append('>');
            writeObject(sb, c);
            sb.append("</container>");
        }
        for (Item i : content.getItems()) {
            sb.append("<item");
            attr(sb, "id", i.getId());
            attr(sb, "parentID", i.getParentID());
            attr(sb, "restricted", "1");
            sb.append('>');
            writeObject(sb, i);
            sb.append("</item>");
        }
        return sb.append("</DIDL-Lite>").toString();
    }

    private static void writeObject(StringBuilder sb, DIDLObject o) {
        // A null title becomes an empty dc:title here, because escape turns null into an empty
        // string, where Cling's generator throws for a missing title.
        element(sb, "dc:title", o.getTitle());
        if (o.getCreator() != null) element(sb, "dc:creator", o.getCreator());
        element(sb, "upnp:class", o.getUpnpClass());
        for (DIDLObject.Property<?> p : o.getProperties())
            element(sb, p.getPrefix() + ":" + p.getDescriptorName(), String.valueOf(p.getValue()));
        for (Res r : o.getResources()) {
            sb.append("<res");
            attr(sb, "protocolInfo", r.getProtocolInfo().toString());
            if (r.getSize() != null) attr(sb, "size", r.getSize().toString());
            sb.append('>').append(escape(r.getValue())).append("</res>");
        }
    }

    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
