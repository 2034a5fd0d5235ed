package app.network;

import app.device.GatewayMetaData;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * addresses is kept as passed, so later changes by the caller show here. gatewayInfo stays null
 * until set.
 */
public class GatewayEndpoint {
    public final List<InetSocketAddress> addresses;
    public GatewayMetaData gatewayInfo;
    public final long timeoutMillis;

    public GatewayEndpoint(List<InetSocketAddress> addresses, long timeoutMillis) {
        this.addresses = addresses;
        this.timeoutMillis = timeoutMillis;
        this.gatewayInfo = null;
    }
}
