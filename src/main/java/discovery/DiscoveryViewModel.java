/*
 * Holds the found gateways in a ViewModel so the list outlives screen recreation. getServices
 * returns the list itself, not a copy, so changes made through it are kept.
 */
package discovery;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import nsd.DiscoveredService;

/**
 * Keeps the gateways found on the network across configuration changes of the screen.
 */
public class DiscoveryViewModel extends ViewModel {
    private final List<DiscoveredService> services = new ArrayList<>();

    public List<DiscoveredService> getServices() {
        return services;
    }
}
