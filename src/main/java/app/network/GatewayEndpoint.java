/*
 * Pairs a gateway's socket addresses with its serial number; gatewayInfo starts null and is the
 * one field that can be set later.
 */
package app.network;

import app.device.GatewayMetaData;

import java.net.InetSocketAddress;
import java.util.List;

public class GatewayEndpoint {
    public final List<InetSocketAddress> addresses;
    public GatewayMetaData gatewayInfo;
    public final long serial;

    public GatewayEndpoint(List<InetSocketAddress> addresses, long serial) {
        this.addresses = addresses;
        this.serial = serial;
        this.gatewayInfo = null;
    }
}
