/*
 * Persists gateways and their inventory snapshots under the app's files directory, one
 * gateway-<serial> folder each, holding gateway.xml and the inventory-<serial>.xml files.
 * Construction scans those folders and parses each gateway.xml into Gateway objects kept in an
 * in-memory list; saveGateway writes the XML back and adds the gateway to that list, while
 * removeGateway deletes both the folder and the list entry. Gateway and inventory writes go to a
 * .temp file first and are then renamed to the final name, and each inventory save or load deletes
 * the other inventory files of that gateway.
 */
package app.gateway;

import android.content.Context;

import app.device.GatewayMetaData;
import logging.Log2;
import app.util.ByteBufferInputStream;
import app.util.HexUtils;
import app.util.NumberParser;
import app.util.XmlAttributes;

import util.Preconditions;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayStore {
  /**
   * Pairs an inventory serial with its raw bytes; the bytes stay in memory so openStream can hand
   * out a fresh reader any number of times.
   */
  static public class InventorySnapshot {
    public final long serial;

    public final byte data[];

    public InventorySnapshot(long serial, final ByteBufferInputStream inStream) {
      this.serial = serial;
      // Copying through a duplicate leaves the position of the buffer returned by getBuffer
      // unchanged, and only the bytes from that position to the limit are kept.
      ByteBuffer buffer = inStream.getBuffer().duplicate();
      this.data = new byte[buffer.remaining()];
      buffer.get(this.data);
    }

    public InventorySnapshot(long serial, byte data[]) {
      this.serial = serial;
      this.data = data;
    }

    /**
     * Each call wraps the same array in a new stream starting at position 0; ByteBuffer.wrap
     * shares the array rather than copying it.
     */
    public InputStream openStream() {
      final ByteBuffer buffer = ByteBuffer.wrap(this.data);
      return new ByteBufferInputStream(buffer);
    }
  }

  /**
   * In-memory registry filled by loadGateways and saveGateway; findGateway scans it linearly by
   * serial and returns the first match or null.
   */
  public List<Gateway> gateways;
  public File directory;

  /**
   * Selects per-gateway folders; loadGateways strips this prefix from the name to get the serial.
   */
  public final FileFilter gatewayFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
          return file.isDirectory() && file.getName().startsWith("gateway-");
      }
  };

  /**
   * Matches only inventory-<n>.xml names, so the inventory.xml.temp written during saveInventory
   * is never picked up or deleted through this filter.
   */
  public final FileFilter inventoryFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
          return file.isFile() && file.getName().startsWith("inventory-") && file.getName().endsWith(".xml");
      }
  };

  /**
   * Builds a Connection from one connection element, or returns null when origin is neither
   * "manual" nor "discovered" or the port attribute throws NumberFormatException. The type
   * attribute is split on "|" and unknown tokens are dropped, so "LAN|WAN" gives both types and a
   * missing attribute, read as an empty string, gives an empty set.
   */
  public static Connection parseConnection(Element node) {
    try {
      final String origin = node.getAttribute("origin");

      final String networkTypeString = node.getAttribute("type");
      final String address = node.getAttribute("address");
      final short port = XmlAttributes.getShortAttribute(node, "port");

      final Set<Connection.NetworkType> networks = new HashSet<Connection.NetworkType>();
      final StringTokenizer nwStringTokenizer = new StringTokenizer(networkTypeString, "|");
      while (nwStringTokenizer.hasMoreTokens()) {
        final String currentNetworkTypeString = nwStringTokenizer.nextToken();
        if (currentNetworkTypeString.equals("WAN")) {
          networks.add(Connection.NetworkType.WAN);
        } else if (currentNetworkTypeString.equals("LAN")) {
          networks.add(Connection.NetworkType.LAN);
        }
      }

      final Connection.Origin connectionOrigin;
      if (origin.equals("manual")) {
        connectionOrigin = Connection.Origin.Manual;
      } else if (origin.equals("discovered")) {
        connectionOrigin = Connection.Origin.Discovered;
      } else {
        return null;
      }

      return new Connection(networks, connectionOrigin, address, port, null, null);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * The list has to exist before loadGateways runs, because loading adds to it.
   */
  public GatewayStore(Context context) {
    directory = context.getFilesDir();
    this.gateways = new LinkedList<Gateway>();

    this.loadGateways(directory);
  }

  public Gateway findGateway(long serial) {
    for (Gateway g : gateways) {
      if (g.getSerial() == serial) return g;
    }

    return null;
  }

  public List<Gateway> getGateways() {
    return this.gateways;
  }

  /**
   * Locale.ENGLISH keeps %d in ASCII digits whatever the device's default locale, so the name
   * matches the folder loadGateways parses.
   */
  public File getGatewayDirectory(Gateway gateway) {
    return new File(this.directory, String.format(Locale.ENGLISH, "gateway-%d", gateway.getSerial()));
  }

  public final void loadGateways(File directory) {
    final File[] gatewayDirs = directory.listFiles(gatewayFilter);

    for (File file : gatewayDirs) {
      // Drops the 8-character "gateway-" prefix: "gateway-42" gives "42"; folders whose remainder
      // is not a number are skipped.
      final String serialStr = file.getName().substring(8);
      final long serial;

      try {
        serial = NumberParser.parseLong(serialStr);
      } catch (NumberFormatException e) {
        continue;
      }

      // A gateway whose file fails to read or parse, or whose XML serial differs from the
      // folder's, comes back null and is left out.
      final Gateway gateway = loadGateway(serial, new File(file, "gateway.xml"));
      if (gateway != null) {
        gateways.add(gateway);
      }
    }
  }

  /**
   * Picks the inventory file with the highest serial, deletes every other inventory file of that
   * gateway, and returns the chosen file's bytes, or null when there is none or reading fails.
   */
  public InventorySnapshot loadLatestInventory(Gateway gateway) {
    final File[] inventoryFiles = getGatewayDirectory(gateway).listFiles(inventoryFilter);
    final Map<Long, File> snapshotMap = new HashMap<Long, File>();

    long latestSerial = 0;
    File latestSnapshot = null;

    for (File invF : inventoryFiles) {
      final String name = invF.getName();
      // Takes the text between "inventory-" (10 characters) and ".xml" (4 characters):
      // "inventory-17.xml" gives 17.
      final long serial = NumberParser.parseLong(name.substring(10, name.length()-4));

      // With files for serials 5 and 17, 17 wins here and the file for 5 is deleted by the loop
      // below.
      if (serial > latestSerial) {
        latestSerial = serial;
        latestSnapshot = invF;
      }

      snapshotMap.put(serial, invF);
    }

    for (Map.Entry<Long, File> entry : snapshotMap.entrySet()) {
      final Long serial = entry.getKey();
      final File f = entry.getValue();

      if (serial != latestSerial) {
        f.delete();
      }
    }

    if (latestSnapshot == null) {
      return null;
    }

    FileInputStream fin = null;
    byte data[];
    final int filesize;

    try {
      fin = new FileInputStream(latestSnapshot);

      filesize = (int) latestSnapshot.length();
      data = new byte[filesize];

      // A single read call must return the whole file; a shorter read is treated as failure rather
      // than retried.
      int rd = fin.read(data, 0, filesize);

      if (rd != filesize) {
        // File read error
        return null;
      }

      return new InventorySnapshot(latestSerial, data);
    } catch (IOException e) {
      Log2.warn("DB", String.format("Failed to load inventory: %s", e.getMessage()));
    } finally {
      if (fin != null) {
        try {
          fin.close();
        } catch (IOException ignored) {
        }
      }
    }

    return null;
  }

  /**
   * Opens the file, hands it to parseGateway and closes it on every path once opened; an I/O
   * failure is logged and gives null.
   */
  public final Gateway loadGateway(long serial, File file) {
    InputStream istream = null;

    try {
      istream = new FileInputStream(file);
      return parseGateway(serial, istream);
    } catch (IOException ex) {
      Log2.error("DB", "Load " + file.getName(), ex);
    } finally {
      if (istream != null) {
        try {
          istream.close();
        } catch (IOException ignored) {
        }
      }
    }

    return null;
  }

  /**
   * Parses gateway.xml into a Gateway; any exception thrown while parsing is swallowed and gives
   * null, as does a serial that differs from expectedSerial.
   */
  public final Gateway parseGateway(long expectedSerial, InputStream istream) {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    try {
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final Document doc = builder.parse(istream);
      final Element gtRoot = doc.getDocumentElement();
      final long serial = XmlAttributes.getLongAttribute(gtRoot, "serial");
      final String description = gtRoot.getAttribute("desc");
      final String location = gtRoot.getAttribute("location");
      final String hostname = gtRoot.getAttribute("hostname");
      final String logonCertHex = gtRoot.getAttribute("logonCert");
      // Files without a metadata attribute load with 0.
      final long metadata = XmlAttributes.getLongAttributeOrDefault(gtRoot, "metadata", 0);

      // These two values are fixed here, not read from the file.
      final short protocolVersion = 0;
      final short clientVersion = 1;

      GatewayMetaData metadataInfo = new GatewayMetaData(
          serial, hostname, description, location, protocolVersion, clientVersion, metadata);

      if (expectedSerial != serial) {
        Log2.warn("DB", "gatway: serial encoded in filename and serial conyeved in XML do not match! Ignoring gateway.");
        return null;
      }

      final byte[] logonCert = HexUtils.hexToBytes(logonCertHex);
      final Gateway newGateway = new Gateway(metadataInfo, logonCert);

      // getElementsByTagName searches all descendants, so connection elements at any depth are
      // read; entries repeating an address and port are dropped by addConnection.
      final NodeList connectionNodes = gtRoot.getElementsByTagName("connection");

      for (int i = 0; i < connectionNodes.getLength(); i++) {
        final Node node = connectionNodes.item(i);

        if (node instanceof Element) {
          final Connection connection = parseConnection((Element) node);
          if (connection != null) {
            newGateway.addConnection(connection);
          }
        }
      }

      // Attempt to load p2p settings
      final NodeList children = gtRoot.getChildNodes();
      // Only the first text node of the first ic_hash inside the first p2p child of the root is
      // used; the break checks end all three loops once it is found.
      String icHashStr = null;

      for (int i = 0; i < children.getLength(); i++) {
        if (icHashStr != null) break;

        Node node = children.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("p2p")) {
          NodeList children2 = node.getChildNodes();

          for (int j = 0; j < children2.getLength(); j++) {
            if (icHashStr != null) break;

            Node node2 = children2.item(j);

            if (node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("ic_hash")) {
              NodeList children3 = node2.getChildNodes();

              for (int k = 0; k < children3.getLength(); k++) {
                if (icHashStr != null) break;

                Node node3 = children3.item(k);
                if (node3.getNodeType() == Node.TEXT_NODE) {
                  icHashStr = node3.getNodeValue();
                }
              }
            }
          }
        }
      }

      // Parse IC hash hex string
      byte icHash[] = null;
      try {
        // Accepts exactly 32 hex characters, two per byte: "ff" parses to 255 and byteValue wraps
        // it to -1. Any other length leaves no hash set, and one non-hex pair discards the whole
        // value.
        if (icHashStr != null && icHashStr.length() == 32) {
          icHash = new byte[16];
          for (int i = 0; i < 16; i++) {
            String s = icHashStr.substring(2*i, 2*i+2);
            icHash[i] = Short.valueOf(s, 16).byteValue();
          }
        }
      } catch (NumberFormatException ignored) {
        icHash = null;
      }
      if (icHash != null) {
        IcHash icHashObj = new IcHash(icHash);
        newGateway.setIcHash(icHashObj);
      }

      return newGateway;
    } catch (Exception ignored) {
    }

    return null;
  }

  /**
   * Copies the stream into inventory.xml.temp, syncs it, renames it to inventory-<serial>.xml and
   * then deletes the other inventory files. The gateway folder must already exist, as saveGateway
   * creates it; otherwise opening the temp file throws and false is returned.
   */
  public boolean saveInventory(Gateway gateway, InputStream stream, long serial) {
    final File gatewayDir = new File(this.directory, String.format(Locale.ENGLISH, "gateway-%d", gateway.getSerial()));
    final File temp = new File(gatewayDir, "inventory.xml.temp");
    final File dest = new File(gatewayDir, String.format(Locale.ENGLISH,"inventory-%d.xml", serial));

    // Records the start position that the reset after copying returns to.
    stream.mark(0);
    FileOutputStream outStream = null;

    try {
      outStream = new FileOutputStream(temp);

      byte buffer[] = new byte[8192];

      for (;;) {
        final int rd = stream.read(buffer);

        // A read result of 0 or -1 ends the copy.
        if (rd > 0) {
          outStream.write(buffer, 0, rd);
        } else {
          break;
        }
      }

      outStream.flush();
      FileDescriptor fd = outStream.getFD();
      // Forces the written bytes to the storage device before the rename gives the file its final
      // name.
      fd.sync();

      // Reset input so that it can be read again
      stream.reset();
    } catch (IOException e) {
      return false;
    } finally {
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException ignored) {
        }
      }
    }

    // When the rename fails the temp file stays and the older inventories are kept.
    if (!temp.renameTo(dest)) {
        return false;
    }

    Log2.info("DB", "Inventory persisted: " + dest.getName());
    deleteStaleInventories(gateway, serial);

    return true;
  }

  /**
   * Deletes every inventory-*.xml in the gateway folder except the one named for serial.
   */
  public void deleteStaleInventories(Gateway gateway, long serial) {
      final String filename = String.format(Locale.ENGLISH, "inventory-%d.xml", serial);
      final File[] files = getGatewayDirectory(gateway).listFiles(inventoryFilter);

      for (File f : files) {
          if (!f.getName().equals(filename)) {
              f.delete();
          }
      }
  }

  public boolean saveGateway(Gateway gateway) {
    // Rejects saving a different Gateway object whose serial is already registered; saving the
    // registered object again is allowed.
    Preconditions.checkArgument(findGateway(gateway.getSerial()) == null || findGateway(gateway.getSerial()) == gateway);

    final File gatewayDir = new File(this.directory, String.format(Locale.ENGLISH, "gateway-%d", gateway.getSerial()));
    // The result is ignored because the folder may already exist.
    gatewayDir.mkdir();

    final File dest = new File(gatewayDir, "gateway.xml");
    final File temp = new File(gatewayDir, "gateway.xml.temp");
    final boolean success;

    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final Document doc = builder.newDocument();
      final Element gtRoot = doc.createElement("gateway");

      gtRoot.setAttribute("serial", String.format(Locale.ENGLISH, "%d", gateway.getSerial()));
      gtRoot.setAttribute("desc", gateway.getDescription());
      gtRoot.setAttribute("location", gateway.getLocation());
      // Hostname may be null
      String hostname = gateway.getHostname();
      // When omitted, parseGateway reads the hostname back as an empty string, since getAttribute
      // returns "" for a missing attribute.
      if (hostname != null) {
        gtRoot.setAttribute("hostname", hostname);
      }
      // getMetadata returns the metadata timestamp, which parseGateway reads back from this
      // attribute.
      gtRoot.setAttribute("metadata", String.format(Locale.ENGLISH, "%d", gateway.getMetadata()));
      gtRoot.setAttribute("logonCert", HexUtils.bytesToHex(gateway.getLogonCert()));

      for (Connection connection : gateway.getConnections()) {
        final Element connectionElement = doc.createElement("connection");
        // Any origin other than Manual, including null, is written as "discovered".
        connectionElement.setAttribute("origin", (connection.getOrigin() == Connection.Origin.Manual) ? "manual" : "discovered");

        final Set<Connection.NetworkType> networkTypes = connection.getNetworks();

        // Types are joined with "|", for example "LAN|WAN", in the set's iteration order; a null
        // or empty set writes no type attribute, which parseConnection reads back as an empty set.
        if (networkTypes != null && !networkTypes.isEmpty()) {
          final StringBuilder networkTypesBuilder = new StringBuilder();
          boolean first = true;

          for (final Connection.NetworkType networkType : networkTypes) {
            if (!first) networkTypesBuilder.append("|");

            switch (networkType) {
              case LAN:
                networkTypesBuilder.append("LAN");
                break;
              case WAN:
                networkTypesBuilder.append("WAN");
                break;
            }

            first = false;
          }

          connectionElement.setAttribute("type", networkTypesBuilder.toString());
        }

        // address may be null
        final String address = connection.getAddress();
        // A missing address reads back as an empty string, not null.
        if (address != null) {
          connectionElement.setAttribute("address", address);
        }
        // Masks to unsigned, so a stored -1 is written as 65535.
        connectionElement.setAttribute("port", String.format(Locale.ENGLISH, "%d", connection.getPort() & 0xFFFF));

        gtRoot.appendChild(connectionElement);
      }

      // Write IC hash
      IcHash icHash = gateway.getIcHash();
      if (icHash != null) {
        Element p2pElement = doc.createElement("p2p");
        Element icHashElement = doc.createElement("ic_hash");
        byte[] hashBytes = icHash.getHash();
        StringBuilder icHashStrBuilder = new StringBuilder(64);
        for (byte b : hashBytes) {
          // Two lower-case hex digits per byte, so -1 becomes "ff"; 16 bytes give the 32
          // characters parseGateway requires.
          icHashStrBuilder.append(String.format("%02x", b & 0xFF));
        }
        String icHashStr = icHashStrBuilder.toString();
        icHashElement.setTextContent(icHashStr);
        p2pElement.appendChild(icHashElement);
        gtRoot.appendChild(p2pElement);
      }

      doc.appendChild(gtRoot);

      final Transformer transformer = TransformerFactory.newInstance().newTransformer();
      final javax.xml.transform.Source source = new DOMSource(doc);
      final Result result = new StreamResult(temp);

      transformer.transform(source, result);
      // success is false when the rename fails, and the temp file is then left behind.
      success = temp.renameTo(dest);
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    } catch (TransformerException e) {
      throw new RuntimeException(e);
    }

    // Registers the gateway only after a successful write and only if no gateway with this serial
    // is listed yet.
    if (success && findGateway(gateway.getSerial()) == null) {
      this.gateways.add(gateway);
    }

    return success;
  }

  /**
   * Uses the given context's files folder rather than the directory captured at construction.
   */
  public void removeGateway(final Context context, Gateway gateway) {
    removeGatewayFrom(context.getFilesDir(), gateway);
  }

  public void removeGatewayFrom(final File directory, Gateway gateway) {
    final String filename = String.format(Locale.ENGLISH, "gateway-%d", gateway.getSerial());
    final File gatewayDir = new File(directory, filename);

    // Deletes only the folder's direct children before deleting the folder; the gateway is removed
    // from the list whatever those deletes return.
    for (File file : gatewayDir.listFiles())
      file.delete();

    gatewayDir.delete();
    this.gateways.remove(gateway);
  }
}
