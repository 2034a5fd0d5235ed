package app.gateway;

import app.device.GatewayMetaData;

import java.util.LinkedList;
import java.util.List;

public class Gateway {
  public List<Connection> connections;
  public GatewayMetaData info;
  public byte[] logonCert;

  public IcHash icHash;

  public Gateway(GatewayMetaData info, byte logonCert[]) {
    this.info = info;
    // The array is kept, not copied.
    this.logonCert = logonCert;
    this.connections = new LinkedList<Connection>();
  }

  public byte[] getLogonCert() {
    return this.logonCert;
  }

  /**
   * Adds the connection to the gateway's list of connections.
   * <p>
   * Connections with identical addresses AND ports are treated as equal. So for a connection to be added to
   * the list, it must have a different address or port than every other connection in the list.
   *
   * @param connection Connection to add.
   * @return True iff the connection was added to the list
   */
  public boolean addConnection(Connection connection) {
    // Check for equality
    boolean addIt = true;

    // Connections with a null address never match, so they are always added. Origin and network
    // types are not compared.
    for (Connection c : this.connections) {
      if (c.getAddress() != null && connection.getAddress() != null) {
        if (c.getAddress().equals(connection.getAddress()) && c.getPort() == connection.getPort()) {
          addIt = false;
        }
      }
    }

    if (addIt) {
      this.connections.add(connection);
      return true;
    }

    return false;
  }
  
  /**
   * Returns the live list. saveGateway writes the connections in this order.
   */
  public List<Connection> getConnections() {
    return connections;
  }

  public String getDescription() {
    return info.description;
  }

  public String getHostname() {
    return info.hostname;
  }

  /**
   * The info's timestamp field is what saveGateway stores as the "metadata" attribute.
   */
  public long getMetadata() {
    return info.timestamp;
  }

  public String getLocation() {
    return info.location;
  }

  public IcHash getIcHash() {
    return icHash;
  }

  public long getSerial() {
    return info.serial;
  }

  public void setIcHash(IcHash hash) {
    icHash = hash;
  }

  public void setInfo(GatewayMetaData info) {
    this.info = info;
  }
}
