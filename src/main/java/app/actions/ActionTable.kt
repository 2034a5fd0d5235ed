/*
 * Holds preset zone actions for eight numeric zone ids and resolves the action for a given zone
 * and type. The init block fills a Guava list multimap with two entries per id, one of type
 * "ias-wd" and one of type "push-notification", each carrying eleven numeric values. resolveAction
 * searches that id's list by type and returns the stored preset, or else turns the caller's item
 * into a default one.
 */
package app.actions

import com.google.common.collect.ArrayListMultimap

class ActionTable {
    /**
     * Keys are zone ids; ArrayListMultimap keeps insertion order per key and allows duplicates, so
     * a repeated put adds a further entry that a type lookup never reaches while an earlier entry
     * matches.
     */
    val actions: ArrayListMultimap<Short, ZoneStatus> = ArrayListMultimap.create<Short, ZoneStatus>()

    init {

        actions.put(13, ZoneStatus("ias-wd", 0x07, 0x04, 0x04, 0x07, 0x04, 0x04, 0x07, 0x04, 0x04, 0x00, 0x07))
        actions.put(13, ZoneStatus("push-notification", 0x03cf, 0x03cc, 0x03cc, 0x03cf, 0x03cc, 0x03cc, 0x03cf, 0x03cc, 0x03cc, 0x03cc, 0x00))

        actions.put(21, ZoneStatus("ias-wd", 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x00, 0x07))
        actions.put(21, ZoneStatus("push-notification", 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cc, 0x00))

        actions.put(45, ZoneStatus("ias-wd", 0x07, 0x04, 0x04, 0x07, 0x04, 0x04, 0x07, 0x04, 0x04, 0x00, 0x07))
        actions.put(45, ZoneStatus("push-notification", 0x03cf, 0x03cc, 0x03cc, 0x03cf, 0x03cc, 0x03cc, 0x03cf, 0x03cc, 0x03cc, 0x03cc, 0x00))

        actions.put(40, ZoneStatus("ias-wd", 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05))
        actions.put(40, ZoneStatus("push-notification", 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x00))

        actions.put(43, ZoneStatus("ias-wd", 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05))
        actions.put(43, ZoneStatus("push-notification", 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x00))

        actions.put(550, ZoneStatus("ias-wd", 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x04, 0x05))
        actions.put(550, ZoneStatus("push-notification", 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x03cd, 0x00))

        actions.put(277, ZoneStatus("ias-wd", 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07))
        actions.put(277, ZoneStatus("push-notification", 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x00))

        actions.put(541, ZoneStatus("ias-wd", 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07, 0x07))
        actions.put(541, ZoneStatus("push-notification", 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x03cf, 0x00))

    }

    /**
     * Guava's get returns an empty list for an unknown uid, so such ids fall through to the
     * defaults. Example: uid 40 with "ias-wd" returns the preset from the init block after copying
     * in the caller's mDOMElement, and the return inside the inline forEach exits resolveAction
     * itself.
     */
    fun resolveAction(actionItem: ZoneStatus, uid: Short, strType: String): ZoneStatus {
        val list = actions.get(uid)
        list.forEach { zoneType ->
            if (zoneType.type == strType) {
                with(actionItem) {
                    // The preset is the table's own stored object, so this write stays on it for
                    // every later lookup of the same uid and type.
                    zoneType.mDOMElement = this.mDOMElement
                }
                return zoneType
            }
        }
        // No preset for this zone and type: fill the given item with defaults
        with(actionItem) {
            this.type = strType
            alarm.set(7, true)
            // armed, entry and exit set the masks of all three modes
            armedAway.set(7, true)
            mArmedDay.set(7, true)
            mArmedNight.set(7, true)
            mEntryAway.set(7, true)
            mEntryDay.set(7, true)
            mEntryNight.set(7, true)
            exitAway.set(0, true)
            mExitDay.set(0, true)
            mExitNight.set(0, true)
            mDisarmed.set(7, true)
        }
        return actionItem

    }


}
