/*
 * Builds gateway metadata from an XML stream. The root element supplies the description, location,
 * serial and enroll modes (default 1), plus a hostname that is a fallback. The first child
 * element, if any, overrides the hostname with its name attribute and sets the port, which is
 * otherwise 8888. Any exception during parsing is logged and yields null, so callers must check
 * the result.
 */
package app.device;

import datatypes.Pair2;
import logging.Log2;
import app.util.XmlAttributes;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayMetaData {

    public final String description;
    public final String hostname;
    public final String location;
    public final short port;
    public final long serial;
    public final short enrollModes;
    public final long timestamp;

    public static GatewayMetaData parse(InputStream inputStream, long timestamp) {
        String hostname;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            try {
                // Disabling both kinds of external entity keeps the parser from resolving entity
                // references that point outside the document.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);

            // Normalizing merges adjacent text nodes and removes empty ones, which affects which
            // child nodes the loop below walks.
            doc.getDocumentElement().normalize();
            Element rootElement = doc.getDocumentElement();

            // DOM getAttribute returns an empty string, not null, when the attribute is absent, so
            // missing string attributes do not fail the parse.
            hostname = rootElement.getAttribute("hostname");
            String description = rootElement.getAttribute("desc");
            String location = rootElement.getAttribute("location");
            long serial = XmlAttributes.getLongAttribute(rootElement, "serial");
            // The long is narrowed to short, keeping only its low 16 bits.
            short enrollModes = (short) XmlAttributes.getLongAttributeOrDefault(rootElement, "supported-enroll-modes", 1L);
            String hostname2 = hostname;
            // The root hostname and port 8888 stay in effect unless a child element is present.
            short port2 = 8888;
            NodeList gateways = rootElement.getChildNodes();

            // Only the first child element (node type 1) is examined. Other nodes, for example
            // leading whitespace text, are skipped.
            for (int i = 0; i < gateways.getLength(); i++) {
                Node gateway = gateways.item(i);
                if (gateway.getNodeType() == 1) {
                    Element gatewayElem = (Element) gateway;

                    // The child's name replaces the root hostname even if the child has no name
                    // attribute.
                    hostname2 = gatewayElem.getAttribute("name");
                    port2 = XmlAttributes.getShortAttribute(gatewayElem, "port");
                    break;
                }
            }

            // The caller's timestamp is stored unchanged; parsing does not read a time from the
            // XML.
            return new GatewayMetaData(serial, hostname2, description, location, port2, enrollModes, timestamp);

        } catch (Exception e) {
            // Parser, I/O and attribute-conversion failures all end here, so one bad attribute
            // discards the whole result.
            Log2.error("GatewayMetaData", "XML Exception", e);
            return null;
        }
    }

    public GatewayMetaData(long serial, String hostname, String description, String location, short port, short enrollModes) {
        // Without a timestamp, the instance records 0.
        this(serial, hostname, description, location, port, enrollModes, 0);
    }

    public GatewayMetaData(long serial, String hostname, String description, String location, short port, short enrollModes, long timestamp) {
        new Pair2(0L, false);
        this.serial = serial;
        this.hostname = hostname;
        this.description = description;
        this.location = location;
        this.port = port;
        this.enrollModes = enrollModes;
        this.timestamp = timestamp;
    }
}
