/*
 * Gives a meter control its device and whether the reading it shows gets a prefix.
 */
package params;

import app.inventory2.Inventory.Application2;

/**
 * What a meter control shows: the metering endpoint, and whether its reading is prefixed (a meter
 * shared by several endpoints of one device).
 */
public interface MeterParams {

    Application2 getDevice();

    boolean isShowPrefix();
}
