/*
 * Describes one way to reach a gateway: address, port, how it was obtained and the network types
 * it serves. The single-type constructor adds to the field's own new HashSet, while the set
 * constructor keeps the caller's set itself.
 */
package app.gateway;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Connection {
  public enum NetworkType {
    LAN, WAN
  }

  public enum Origin {
    Manual, Discovered
  }

  public Set<NetworkType> networks = new HashSet<NetworkType>();
  public Origin origin;
  public String address;
  /**
   * Signed 16-bit: ports above 32767 are held as negative values, and GatewayStore writes them
   * back with & 0xFFFF.
   */
  public short port;

  public List<String> extras;
  
  public String getAddress() {
    return this.address;
  }

  public Origin getOrigin() {
    return this.origin;
  }

  public short getPort() {
    return this.port;
  }

  public Set<NetworkType> getNetworks() {
    return this.networks;
  }

  public static Connection create(Set<NetworkType> networks, Origin origin, String address, short port) {
    return new Connection(networks, origin, address, port, null, null);
  }
  
  public static Connection createLan(Origin origin, String address, short port) {
    return new Connection(NetworkType.LAN, origin, address, port, null, null);
  }

  public Connection(NetworkType networkTypes, Origin origin, String address, short port, String unusedThing, List<String> extras) {
    this.networks.add(networkTypes);
    this.origin = origin;
    this.address = address;
    this.port = port;
    this.extras = extras;
  }
  
  public Connection(Set<NetworkType> networkTypes, Origin origin, String address, short port, String unusedThing, List<String> extras) {
    // getNetworks then returns this same set object, so later changes the caller makes to it show
    // here.
    this.networks = networkTypes;
    this.origin = origin;
    this.address = address;
    this.port = port;
    this.extras = extras;
  }
}
