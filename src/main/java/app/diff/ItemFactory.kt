/*
 * Builds the ListItem rows that the app's list screens show. The rows come from fixed menu
 * definitions, the current inventory fetched through api, stored and discovered gateways, and
 * schedules, with texts and icon descriptions resolved through ServiceLocator.resources. Each
 * builder returns a fresh LinkedList, and those that need the inventory return an empty list when
 * getCurrentInventory gives null. IasCieFlag gives each alarm row one bit: iasAlarmItems and
 * keypadItems tag rows with those bits, traitsToFlags turns an application's alarm traits into a
 * mask, and applyAlarmFlags compares the two, so alarmItems must build the rows before it applies
 * the flags. toAddressKey makes the combined device and endpoint ids that unconfiguredItems and
 * locationItems share.
 */
package app.diff

import app.device2.ServiceLocator
import nsd.DiscoveredService
import app.inventory2.Inventory
import app.inventory2.InventoryLocation
import app.model.ListItem
import app.schedule.ScheduleIcons
import app.schedule.ScheduleEntry
import com.slv.smarthome.R
import datatypes.Enum16
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import kotlin.experimental.and

/**
 * Holds no state besides api and enabled. Every builder reads ServiceLocator or its arguments anew
 * on each call, so repeated calls reflect the latest inventory and resources.
 */
class ItemFactory {
    /**
     * Inventory source for sceneItems, keypadItems, sceneActionItems, gatewayAndDeviceItems and
     * applyAlarmFlags. It is fetched once when the factory is made and, being a var, can be
     * replaced afterwards.
     */
    var api = ServiceLocator.getInventoryManager()
    /**
     * Always true here, so gatewayAndDeviceItems always starts a device row's detail with the
     * "#endpoint " marker.
     */
    val enabled = true

    /**
     * Result of traitsToFlags: flags is an OR of IasCieFlag codes, and valid tells whether the
     * traits could be evaluated. The default (0, false) is what traitsToFlags returns when they
     * could not.
     */
    data class MapTraitsToIASCIEUIFlags(val flags: Int = 0, val valid: Boolean = false)

    /**
     * Builds the mask that applyAlarmFlags checks rows against. If determineSignificantAlarms
     * reports invalid, the invalid default comes back with no bits. Otherwise the ias-wd action
     * feeds the warning bits and the push-notification action feeds the notify bits. A mode's bit
     * is set when its first value shares any bit with significantAlarms. For example,
     * significantAlarms 0x0001 and an armed-away value of 0x0003 give 0x0001, so the armed-away
     * bit is set. An action whose mValid is false adds no bits, yet the result is still valid.
     */
    fun traitsToFlags(application: Inventory.Application2): MapTraitsToIASCIEUIFlags {
        var flags = 0

        val actions = application.data.determineSignificantAlarms()
        /**
         * Returns before any action lookup, so an invalid result never carries bits.
         */
        if (!actions.valid)
            return MapTraitsToIASCIEUIFlags()

        val wd = application.data.findDeviceAction("ias-wd")
        val pn = application.data.findDeviceAction("push-notification")

        if (wd.mValid) {
            // Both action kinds set the same entry bit, so the entry row is on when either of them
            // has entry/exit clear.
            if (wd.mAction.isEntryExitClear())
                flags = flags or IasCieFlag.IASCIEDeviceEntry.code
            // Kotlin's infix and binds tighter than >, so each of these tests reads (first and
            // significantAlarms) > 0.
            if (wd.mAction.armedAway.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIEWarningDeviceArmedAway.code
            if (wd.mAction.mArmedDay.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIEWarningDeviceArmedDay.code
            if (wd.mAction.mArmedNight.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIEWarningDeviceArmedNight.code
            if (wd.mAction.mDisarmed.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIEWarningDeviceDisarmed.code
        }

        /**
         * Mirrors the warning checks above but sets the notify bits. Only the push-notification
         * action can also set the tamper and test bits below.
         */
        if (pn.mValid) {
            if (pn.mAction.isEntryExitClear())
                flags = flags or IasCieFlag.IASCIEDeviceEntry.code
            if (pn.mAction.armedAway.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIENotifyDeviceArmedAway.code
            if (pn.mAction.mArmedDay.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIENotifyDeviceArmedDay.code
            if (pn.mAction.mArmedNight.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIENotifyDeviceArmedNight.code
            if (pn.mAction.mDisarmed.first and actions.significantAlarms > 0)
                flags = flags or IasCieFlag.IASCIENotifyDeviceDisarmed.code

            // status bits: 0x0004 tamper/trouble, 0x0100 test
            if (pn.mAction.mDisarmed.first and 0x0004 > 0)
                flags = flags or IasCieFlag.IASCIENotifyDeviceTamperedTrouble.code
            if (pn.mAction.mDisarmed.first and 0x0100 > 0)
                flags = flags or IasCieFlag.IASCIENotifyDeviceTest.code
        }

        return MapTraitsToIASCIEUIFlags(flags, true)
    }

    /**
     * Returns four fixed main-menu rows with ids 0 to 3.
     */
    fun mainMenuItems(numComponents: Int, permitJoining: Boolean): List<ListItem> {
        val items = LinkedList<ListItem>()
        items.add(ListItem(
                id = 0,
                mTitle = ServiceLocator.resources.getString(R.string.define_rooms),
                iconRes = R.drawable.ic_zones,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_zones)))
        // Shows numComponents as the tag and flags the row only when the count is above zero; for
        // example, 0 gives the tag "0" with the row unflagged.
        items.add(ListItem(
                id = 1,
                mTitle = ServiceLocator.resources.getString(R.string.define_components),
                iconRes = R.drawable.ic_component,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_component),
                mTag = numComponents.toString(),
                flagged = numComponents > 0))
        items.add(ListItem(
                id = 2,
                mTitle = ServiceLocator.resources.getString(R.string.discover_network),
                iconRes = R.drawable.ic_network_discovery,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_network_discovery)))
        // Follows permitJoining. While joining is open, the title offers to close the network and
        // order gets the unlocked drawable and its description. While joining is closed, the title
        // is the open-network text and order gets the locked drawable.
        items.add(ListItem(
                id = 3,
                mTitle = if (permitJoining) ServiceLocator.resources.getString(R.string.close_network) else ServiceLocator.resources.getString(R.string.open_network),
                iconRes = R.drawable.ic_component_add,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_component_add),
                order = if (permitJoining) R.drawable.ic_unlocked else R.drawable.ic_locked,
                mAdditionalIconDescription = if (permitJoining) ServiceLocator.resources.getString(R.string.ic_unlocked) else ServiceLocator.resources.getString(R.string.ic_locked),
                visible = true))
        return items
    }

    /**
     * Returns six configuration rows with ids 0 to 5. The scene count goes on the basic
     * configuration row, tagged and flagged the same way as the component count in mainMenuItems.
     */
    fun configMenuItems(numScenes: Int, hasIas: Boolean): List<ListItem> {
        val items = LinkedList<ListItem>()
        items.add(ListItem(
                id = 0,
                mTitle = ServiceLocator.resources.getString(R.string.configuration_basic_configuration),
                iconRes = R.drawable.ic_basic_configuration,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_basic_configuration),
                mTag = numScenes.toString(),
                flagged = numScenes > 0))
        items.add(ListItem(
                id = 1,
                mTitle = ServiceLocator.resources.getString(R.string.configuration_bindings),
                iconRes = R.drawable.ic_bindings,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action)))
        items.add(ListItem(
                id = 2,
                mTitle = ServiceLocator.resources.getString(R.string.configuration_groups),
                iconRes = R.drawable.ic_groups,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_groups)))
        items.add(ListItem(
                id = 3,
                mTitle = ServiceLocator.resources.getString(R.string.configuration_scenes),
                iconRes = R.drawable.ic_scenes,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_scenes)))
        items.add(ListItem(
                id = 4,
                mTitle = ServiceLocator.resources.getString(R.string.configuration_scheduled_actions),
                iconRes = R.drawable.ic_schedules,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action)))
        // The alarm system row is always built but is visible only when hasIas is true, so the
        // list always has six rows.
        items.add(ListItem(
                id = 5,
                mTitle = ServiceLocator.resources.getString(R.string.configuration_alarm_system),
                iconRes = R.drawable.ic_ias_cie,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_ias_cie),
                visible = hasIas))
        return items
    }

    /**
     * Returns one row per scene of the current inventory, in inventory order, skipping any scene
     * whose id is in blacklist. Without a current inventory the list is empty. A scene with a null
     * name gets the empty-description placeholder as its title.
     */
    fun sceneItems(blacklist: IntArray): List<ListItem> {
        val items = LinkedList<ListItem>()
        val location = api.getCurrentInventory() ?: return items
        for (scene in location.scenes) {
            if (scene.id in blacklist) continue
            items.add(ListItem(
                    id = scene.id,
                    mTitle = scene.name ?: ServiceLocator.resources.getString(R.string.scene_configuration_empty_description),
                    mDetail = "",
                    iconRes = R.drawable.ic_scenes,
                    mIconDescription = ServiceLocator.resources.getString(R.string.ic_scenes)))
        }
        return items
    }

    // packs device id and endpoint into one key; ids wider than 24 bits do not fit
    fun toAddressKey(id: Int, endpoint: Byte): Int {
        // Every id that is too wide gets the same key, -1. Otherwise the id moves up one byte and
        // the endpoint fills the low byte; for example, id 0x1234 with endpoint 1 gives 0x123401.
        if (id > 0x00ffffff) return -1
        return (id shl 8) + endpoint
    }

    /**
     * Returns one row per device with no filtering; a null list gives an empty result. Each device
     * is in at most one of three states, checked in this order: unresponsive, incomplete, new. The
     * state's name becomes the tag, and any state flags the row. Unresponsive and incomplete rows
     * get the orange badge; all other rows get the blue one.
     */
    fun deviceItems(devices: List<Inventory.Device>?): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (device in devices ?: emptyList()) {
            val alive = device.timeState.evaluate()
            // A device is unresponsive when element 2 of the time-state evaluation is true and
            // element 0 is false. The other two states both require the device not to be
            // unresponsive.
            val unresponsive: Boolean = alive[2] && !alive[0]
            val commissioningStatus = device.commissioningStatus
            // New means responsive, with no commissioning status and no configuration.
            val newDevice: Boolean = !unresponsive && commissioningStatus == null && !device.hasConfiguration()
            // Incomplete means responsive with bit 0x01 of the commissioning status set. For
            // example, status 0x03 gives 0x01 and counts as incomplete, while 0x02 gives 0 and
            // does not.
            val incompleteDevice: Boolean = !unresponsive && commissioningStatus != null && (commissioningStatus.toByte() and 0x01) == 0x01.toByte()

            var description = when {
                unresponsive -> "inactive"
                incompleteDevice -> "incomplete"
                newDevice -> "new"
                else -> ""
            }
            val status = incompleteDevice || unresponsive || newDevice
            val indicator = if (unresponsive || incompleteDevice) R.drawable.indicator_orange else R.drawable.indicator_blue

            items.add(ListItem(
                    id = device.id,
                    mTitle = if (device.name != "") device.name else device.model,
                    mDetail = device.defaultName(),
                    iconRes = if (device.manufacturer.toInt() == 0x10f2) (if (device.isCoordinatorDevice) R.drawable.ic_gateway else R.drawable.ic_component) else R.drawable.ic_component_zigbee,
                    badge = indicator,
                    flagged = status,
                    mTag = description,
                    dirty = !device.isCoordinatorDevice,
                    active = true))
        }
        return items
    }

    /**
     * Lists the applications of devices that have at least one application that has an output
     * binding or is configured, and has no location. Once a device qualifies, all of its
     * applications are listed, not only the ones that made it qualify. The only ones left out are
     * those whose address key equals the id of an item in blacklist.
     */
    fun unconfiguredItems(devices: List<Inventory.Device>?, blacklist: List<ListItem>): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (device in devices ?: emptyList()) {
            val hasNewBinding = device.applications.any { (it.hasOutputBinding() || it.isConfigured) && it.location == null }
            if (!hasNewBinding) continue

            for (application in device.applications) {
                // Keys come from toAddressKey, the same form that locationItems uses, so they
                // match the ids of rows built there.
                val id = toAddressKey(device.id, application.endpoint)
                // find scans the whole blacklist for each application, so the cost grows with both
                // list sizes.
                if (blacklist.find { it.id == id } != null) continue
                items.add(ListItem(
                        id = id,
                        mTitle = application.name,
                        iconRes = application.iconResource))
            }
        }
        return items
    }

    /**
     * Stored gateways come first. Then come discovered services that are available, have a decimal
     * serial and do not match a stored gateway's serial; these rows carry the new-device tag and
     * are flagged.
     */
    fun gatewayItems(services: List<DiscoveredService>): List<ListItem> {
        val items = LinkedList<ListItem>()
        val knownIds = HashSet<Int>()
        val resources = ServiceLocator.resources

        val gateways = ServiceLocator.storageManager.getGateways()
        for (gateway in gateways) {
            // The detail is the serial followed by a list in parentheses: P2P when icHash is set,
            // then each connection address, separated by commas. For example, serial 42 with
            // icHash and one connection at a gives "42 (P2P, a)"; with neither, it gives "42 ()".
            val description = StringBuilder(gateway.serial.toString()).append(" (")
            if (gateway.icHash != null)
                description.append("P2P")
            for (c in gateway.connections) {
                if (description.last() != '(')
                    description.append(", ")
                description.append(c.address)
            }
            description.append(")")

            // Recording the serial as an Int lets the service loop below skip a discovered gateway
            // that is already stored.
            knownIds.add(gateway.serial.toInt())

            items.add(ListItem(
                    id = gateway.serial.toInt(),
                    mTitle = gateway.description,
                    mDetail = description.toString(),
                    iconRes = R.drawable.ic_home,
                    mIconDescription = resources.getString(R.string.ic_home)))
        }

        for (service in services) {
            if (!service.isAvailable()) continue

            // Attribute values are read as byte arrays and decoded as UTF-8 by Kotlin's String
            // constructor. A missing attribute decodes to an empty string.
            val location = String(service.serviceInfo.getAttributes().get("location") as ByteArray? ?: ByteArray(0))
            val serial = String(service.serviceInfo.getAttributes().get("serial") as ByteArray? ?: ByteArray(0))
            val description = String(service.serviceInfo.getAttributes().get("description") as ByteArray? ?: ByteArray(0))

            // Services without a serial are skipped. Non-empty serials are parsed with toLongOrNull,
            // and those that are not decimal numbers are skipped; the parsed value, cut to an Int
            // like the stored gateways' serials above, is also the item id.
            if (serial.isEmpty()) continue
            val serialId = serial.toLongOrNull()?.toInt() ?: continue
            if (knownIds.contains(serialId)) continue

            // A discovered gateway's title is its description attribute, and its detail is the raw
            // serial string.
            items.add(ListItem(
                    serialId,
                    mTitle = description,
                    mDetail = serial,
                    iconRes = R.drawable.ic_home,
                    mIconDescription = resources.getString(R.string.ic_home),
                    mTag = resources.getString(R.string.device_new_indicator),
                    flagged = true))
        }

        return items
    }

    /**
     * Returns a single PIN-code row for the device with this id, or an empty list as soon as any
     * step fails. The steps are: a current inventory, the device, an output application, profile
     * 0x0104 with type 0x0401, input cluster 0x0500, attribute 1, an attribute value of 0x021d,
     * and non-null traits.
     */
    fun keypadItems(id: Int): List<ListItem> {
        val items = LinkedList<ListItem>()
        val location = api.getCurrentInventory() ?: return items
        val device = location.findDevice(id) ?: return items
        val application = location.findIasZoneOutput(device) ?: return items
        if (application.profile != 0x0104.toShort() || application.type != 0x0401.toShort()) return items
        val cluster = application.getInputCluster(0x0500) ?: return items
        val attribute = cluster.getAttribute(1) ?: return items
        // The cast requires attribute 1 to be an Enum16; any other attribute type throws
        // ClassCastException here instead of giving an empty list.
        if ((attribute as Enum16).value.toInt() != 0x021d) return items
        val traits = application.data ?: return items
        // A blank ace code is replaced by the keypad pin-code text.
        val aceCode = if (traits.aceCode.isBlank()) ServiceLocator.resources.getString(R.string.alarm_configuration_details_keypad_pincode) else traits.aceCode

        // Typed IASCIEDeviceCode so that applyAlarmFlags can match the row. It is checked and
        // holds a string resource id in count, the same pairing that iasAlarmItems and
        // alarmActionItems put on the first row under each group-header string.
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIEDeviceCode.code,
                mTitle = aceCode,
                mDetail = ServiceLocator.resources.getString(R.string.alarm_item_notify_test_description),
                iconRes = R.drawable.ic_key_pad,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_key_pad),
                checked = true,
                count = R.string.alarm_configuration_details_additional_setting))

        return items
    }

    /**
     * Returns one row per scene action stored for mode id in the current inventory's IAS data. No
     * inventory, or no entry for the mode, gives an empty list.
     */
    fun sceneActionItems(id: Int): List<ListItem> {
        val items = LinkedList<ListItem>()
        val location = api.getCurrentInventory() ?: return items
        val actions = location.ias.actionsByMode[id] ?: return items

        for (scene in actions.scenes) {
            // A scene with no action info gets the id 0xffffffff as an Int, which is -1, and an
            // empty detail.
            val deviceId = scene.actionInfo?.id ?: 0xffffffff.toInt()
            items.add(ListItem(
                    id = deviceId,
                    mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_action_scene_title),
                    mDetail = scene.actionInfo?.name ?: "",
                    iconRes = R.drawable.ic_scenes,
                    mIconDescription = ServiceLocator.resources.getString(R.string.ic_scenes)))
        }
        return items
    }

    /**
     * Order matters: both row sets must exist before applyAlarmFlags sets expanded and active on
     * them, and applyAlarmFlags returns this same combined list. keypadItems adds nothing when the
     * device does not pass its checks, which leaves the eleven alarm rows.
     */
    fun alarmItems(id: Int): List<ListItem> {
        val items = LinkedList<ListItem>()
        items.addAll(iasAlarmItems(id))
        items.addAll(keypadItems(id))
        return applyAlarmFlags(id, items)
    }

    /**
     * Goes over every device of the current inventory. A coordinator first adds a gateway row for
     * each application that has output cluster 0x0500. Then every device, coordinators included,
     * adds a row for each application that has actions or input cluster 0x0500. Rows use the
     * device id, so one device can produce several rows with the same id.
     */
    fun gatewayAndDeviceItems(): List<ListItem> {
        val items = LinkedList<ListItem>()
        val location = api.getCurrentInventory() ?: return items

        // Coordinator applications with output cluster 0x0500 get a gateway row. The loop below
        // then runs for every device, including coordinators.
        for (device in location.devices) {
            if (device.isCoordinatorDevice) {
                for (application in device.applications) {
                    if (application.getOutputCluster(0x0500) == null) continue

                    // address64 must be non-null here, or !! throws. When it lies in either
                    // hard-coded range, the fallback title is the gateway-name string; otherwise
                    // it is the g1 string.
                    val title = if ((application.device.address64!!.toLong() in 8987408045454905L..8987408045455080L) ||
                            (application.device.address64!!.toLong() in 8987408045461635L..8987408045461730L)) {
                        ServiceLocator.resources.getString(R.string.slv_gateway_name)
                    } else {
                        ServiceLocator.resources.getString(R.string.g1)
                    }

                    items.add(ListItem(
                            id = application.device.id,
                            mTitle = application.info?.name ?: device.name ?: title,
                            mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_details),
                            iconRes = R.drawable.ic_gateway,
                            mIconDescription = application.iconDescription))
                }
            }

            for (application in device.applications) {
                // An application is skipped only when it has no actions and no input cluster
                // 0x0500; either one is enough to list it.
                if (application.data.actions.size <= 0 && application.getInputCluster(0x0500) == null) continue
                // The detail is the endpoint marker followed directly by the location description.
                // For example, endpoint 3 in a location described as Hall gives "#3 Hall"; without
                // a location it stays "#3 ".
                var prefix = if (enabled) "#${application.endpoint} " else ""
                val locationName = application.location

                if (locationName != null)
                    prefix = prefix + locationName.description

                items.add(ListItem(
                        id = application.device.id,
                        mTitle = application.info?.name ?: "",
                        mDetail = prefix,
                        iconRes = application.iconResource,
                        mIconDescription = application.iconDescription))
            }
        }
        return items
    }

    /**
     * Builds a new scene-action row for each given item; the input items are not changed. The
     * title becomes the fixed scene-action title, the old title moves to the detail, and the id is
     * kept. Each row also gets the new-device tag and is flagged.
     */
    fun withNewIndicators(newItems: List<ListItem>): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (scene in newItems) {
            items.add(ListItem(
                    id = scene.id,
                    mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_action_scene_title),
                    mDetail = scene.mTitle,
                    iconRes = R.drawable.ic_scenes,
                    mIconDescription = ServiceLocator.resources.getString(R.string.ic_scenes),
                    mTag = ServiceLocator.resources.getString(R.string.device_new_indicator),
                    flagged = true))
        }
        return items
    }

    /**
     * Returns eleven rows that all share the given id and differ by type: the entry row, four
     * warning rows and six notify rows. Each type is a distinct IasCieFlag bit, so applyAlarmFlags
     * switches each row from its own bit. Every row is toggled. The first row of the warning group
     * and of the notify group is checked and carries its group header resource in count. In both
     * groups the mode rows run away, night, day, disarmed.
     */
    fun iasAlarmItems(id: Int): List<ListItem> {
        var items = LinkedList<ListItem>()

        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIEDeviceEntry.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_item_entry_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_item_entry_description),
                iconRes = R.drawable.ic_environment_entry,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_environment_entry),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIEWarningDeviceArmedAway.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_item_alert_armed_away_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_armed_away_description),
                iconRes = R.drawable.ic_ias_armed_away,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                checked = true,
                count = R.string.alarm_item_alert_group_header,
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIEWarningDeviceArmedNight.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_armed_night_headline),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_armed_night_description),
                iconRes = R.drawable.ic_ias_armed_night,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIEWarningDeviceArmedDay.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_armed_day_headline),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_armed_day_description),
                iconRes = R.drawable.ic_ias_armed_day,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIEWarningDeviceDisarmed.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_disarmed_headline),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_disarmed_description),
                iconRes = R.drawable.ic_ias_disarmed,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))

        // Starts the notify group. It repeats the warning armed-away texts and differs only in its
        // type and its group header.
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIENotifyDeviceArmedAway.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_item_alert_armed_away_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_armed_away_description),
                iconRes = R.drawable.ic_ias_armed_away,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                checked = true,
                count = R.string.alarm_item_notify_group_header,
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIENotifyDeviceArmedNight.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_armed_night_headline),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_armed_night_description),
                iconRes = R.drawable.ic_ias_armed_night,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIENotifyDeviceArmedDay.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_armed_day_headline),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_armed_day_description),
                iconRes = R.drawable.ic_ias_armed_day,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIENotifyDeviceDisarmed.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_disarmed_headline),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_disarmed_description),
                iconRes = R.drawable.ic_ias_disarmed,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIENotifyDeviceTamperedTrouble.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_item_notify_tamper_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_item_notify_tamper_description),
                iconRes = R.drawable.ic_notification,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        items.add(ListItem(
                id = id,
                type = IasCieFlag.IASCIENotifyDeviceTest.code,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_item_notify_test_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_item_notify_test_description),
                iconRes = R.drawable.ic_notification,
                mIconDescription = ServiceLocator.resources.getString(R.string.icon_default_description),
                toggled = true))
        return items
    }

    /**
     * Returns seven fixed rows without reading the inventory, in three groups. Each group starts
     * with a checked row that carries a header resource in count. Ids 1 to 3 are under the sensor
     * alarm header and ids 4 to 6 under the panic alarm header. Id 0 stands alone under the
     * disarmed header and comes last. In the first two groups the rows run burglar, fire,
     * emergency.
     */
    fun alarmActionItems(): List<ListItem> {
        var items = LinkedList<ListItem>()
        items.add(ListItem(
                id = 1,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_burglar_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_burglar_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action),
                checked = true,
                count = R.string.alarm_configuration_gateway_sensor_alarm_group_header))
        items.add(ListItem(
                id = 2,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_fire_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_fire_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action)))
        items.add(ListItem(
                id = 3,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_emergency_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_emergency_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action)))
        items.add(ListItem(
                id = 4,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_burglar_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_burglar_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action),
                checked = true,
                count = R.string.alarm_configuration_gateway_panic_alarm_group_header))
        items.add(ListItem(
                id = 5,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_fire_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_fire_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action)))
        items.add(ListItem(
                id = 6,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_emergency_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_emergency_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action)))
        items.add(ListItem(
                id = 0,
                mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_burglar_header),
                mDetail = ServiceLocator.resources.getString(R.string.alarm_configuration_gateway_action_burglar_detail),
                iconRes = R.drawable.ic_actions,
                mIconDescription = ServiceLocator.resources.getString(R.string.ic_action),
                checked = true,
                count = R.string.alarm_configuration_gateway_disarmed_group_header))
        return items
    }

    /**
     * Changes the given items in place and returns the same list. If there is no current
     * inventory, no device with this id, or no application from findIasZoneInput, the list comes
     * back untouched, with no update to expanded, active or notifyChange.
     */
    fun applyAlarmFlags(id: Int, list: List<ListItem>): List<ListItem> {
        val location = api.getCurrentInventory() ?: return list
        val device = location.findDevice(id) ?: return list
        val application = location.findIasZoneInput(device) ?: return list
        val flags = traitsToFlags(application)

        for (item in list) {
            // A row is switched on (expanded) only when every bit of its type is present in flags.
            // For example, type 0x0040 with flags 0x0044 gives 0x0040, so the row is on. A row
            // with type 0 would always count as on.
            item.expanded = (item.type and flags.flags) == item.type
            // With invalid traits, flags is 0, so every row is switched off here and also made
            // non-clickable (active: the row's check box is disabled).
            if (!flags.valid)
                item.active = false
            // Called for every row, whether or not its state changed.
            item.notifyChange()
        }

        return list
    }

    /**
     * Returns one row per room. The id is the room's networkId converted to Int, the icon resource
     * is its endpointValue, and the name serves as both title and icon description.
     */
    fun roomItems(rooms: List<InventoryLocation>): List<ListItem> {
        val options = LinkedList<ListItem>()
        for (room in rooms) {
            options.add(ListItem(
                    id = room.networkId.toInt(),
                    mTitle = room.name,
                    iconRes = room.endpointValue,
                    mIconDescription = room.name))
        }
        return options
    }

    /**
     * Returns one row per entry in location.devices, each an application. Ids come from
     * toAddressKey, so they match those in unconfiguredItems. A null devices list gives an empty
     * result.
     */
    fun locationItems(location: Inventory.Location): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (application in location.devices ?: emptyList()) {
            items.add(ListItem(
                    id = toAddressKey(application.device.id, application.endpoint),
                    mTitle = application.name,
                    iconRes = application.iconResource))
        }
        return items
    }

    /**
     * Returns one locked row per schedule action, with the action's scene id as the row id.
     * unscheduledSceneItems builds unlocked rows only for scenes that no action refers to, so a
     * given scene shows up in only one of the two lists.
     */
    fun scheduleActionItems(schedule: Inventory.Schedule): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (action in schedule.actions) {
            items.add(ListItem(
                    id = action.scene.id,
                    mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_action_scene_title),
                    mDetail = action.getName(),
                    iconRes = R.drawable.ic_scenes,
                    active = false,
                    dirty = true,
                    locked = true))
        }
        return items
    }

    fun unscheduledSceneItems(schedule: Inventory.Schedule, scenes: List<Inventory.Scene>): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (scene in scenes) {
            // A scene counts as scheduled when any action refers to its id. The search runs again
            // for each scene, so the cost grows with scenes times actions.
            if (schedule.actions.find { it.scene.id == scene.id } == null) {
                items.add(ListItem(
                        id = scene.id,
                        mTitle = ServiceLocator.resources.getString(R.string.alarm_configuration_action_scene_title),
                        mDetail = scene.name,
                        iconRes = R.drawable.ic_scenes,
                        active = false,
                        dirty = true,
                        locked = false))
            }
        }
        return items
    }

    /**
     * Returns eight toggle rows. The seven day rows have ids equal to their bit in weekdaysByte
     * and run Monday first, although Sunday is bit 0x01; the holiday row comes last. A day row is
     * on when its bit is set; for example, 0x41 switches on Sunday and Saturday. A null
     * weekdaysByte counts as 0, so no day is on. Every row takes locked from isSchedulable.
     */
    fun weekdayItems(schedule: Inventory.Schedule, isSchedulable: Boolean): List<ListItem> {
        val items = LinkedList<ListItem>()
        val days = schedule.weekdaysByte?.toInt() ?: 0
        items.add(ListItem(
                id = 2,
                mTitle = ServiceLocator.resources.getString(R.string.monday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x02 == 0x02,
                locked = isSchedulable))
        items.add(ListItem(
                id = 4,
                mTitle = ServiceLocator.resources.getString(R.string.tuesday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x04 == 0x04,
                locked = isSchedulable))
        items.add(ListItem(
                id = 8,
                mTitle = ServiceLocator.resources.getString(R.string.wednesday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x08 == 0x08,
                locked = isSchedulable))
        items.add(ListItem(
                id = 16,
                mTitle = ServiceLocator.resources.getString(R.string.thursday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x10 == 0x10,
                locked = isSchedulable))
        items.add(ListItem(
                id = 32,
                mTitle = ServiceLocator.resources.getString(R.string.friday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x20 == 0x20,
                locked = isSchedulable))
        items.add(ListItem(
                id = 64,
                mTitle = ServiceLocator.resources.getString(R.string.saturday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x40 == 0x40,
                locked = isSchedulable))
        items.add(ListItem(
                id = 1,
                mTitle = ServiceLocator.resources.getString(R.string.sunday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = days and 0x01 == 0x01,
                locked = isSchedulable))
        // The holiday row does not read bit 128 of weekdaysByte; it follows holidays, with null
        // treated as off.
        items.add(ListItem(
                id = 128,
                mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_holiday),
                iconRes = R.drawable.ic_time,
                active = false,
                toggled = true,
                expanded = schedule.holidays ?: false,
                locked = isSchedulable))
        return items
    }

    /**
     * At most one header row comes first, from the first of dateTime, interval, time and sun event
     * that is set, with ids 4096 to 4100. A sun event other than sunrise or sunset gives no header
     * row. The action row, id 0, is always added next. Rows 1 to 7 follow only for the optional
     * fields that are non-null. Stored times are in seconds and are multiplied by 1000 for the
     * formatter.
     */
    fun scheduleDetailItems(schedule: Inventory.Schedule): List<ListItem> {
        val items = LinkedList<ListItem>()
        if (schedule.dateTime != null) {
            items.add(ListItem(
                    id = 4096,
                    mTitle = ServiceLocator.scheduleTextFormatter.formatRelativeTime(schedule.dateTime * 1000, true),
                    iconRes = ScheduleIcons.iconFor(schedule),
                    active = false))
        } else if (schedule.interval != null) {
            items.add(ListItem(
                    id = 4097,
                    mTitle = ServiceLocator.scheduleTextFormatter.formatTimeOfDay(schedule.interval.toLong() * 1000),
                    iconRes = ScheduleIcons.iconFor(schedule),
                    active = false))
        } else if (schedule.time != null) {
            items.add(ListItem(
                    id = 4098,
                    mTitle = ServiceLocator.scheduleTextFormatter.formatTimeOfDay(schedule.time.toLong() * 1000),
                    iconRes = ScheduleIcons.iconFor(schedule),
                    active = false))
        } else if (schedule.sunEvent != null && schedule.sunEvent.value != null) {
            if (schedule.sunEvent.value == "sunrise") {
                items.add(ListItem(
                        id = 4099,
                        mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_sunrise_title),
                        mDetail = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_sunrise_description),
                        iconRes = R.drawable.ic_sunrise,
                        active = false))
            } else if (schedule.sunEvent.value == "sunset") {
                items.add(ListItem(
                        id = 4100,
                        mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_sunset_title),
                        mDetail = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_sunrise_description),
                        iconRes = R.drawable.ic_sunset,
                        active = false))
            }
        }

        items.add(ListItem(
                id = 0,
                mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_action_item_title),
                mDetail = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_action_item_description),
                iconRes = R.drawable.ic_actions,
                active = false))
        if (schedule.begin != null)
            items.add(ListItem(
                    id = 1,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_begin_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatRelativeTime(schedule.begin * 1000, true),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        if (schedule.end != null)
            items.add(ListItem(
                    id = 2,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_end_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatRelativeTime(schedule.end * 1000, true),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        if (schedule.offset != null)
            items.add(ListItem(
                    id = 3,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_offset_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatTimeOfDay((schedule.offset * 1000).toLong()),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        // The randomize row shows its start and end as one time range.
        if (schedule.randomize != null)
            items.add(ListItem(
                    id = 4,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_randomize_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatTimeRange((schedule.randomize.start * 1000).toLong(), (schedule.randomize.end * 1000).toLong()),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        if (schedule.earliestTime != null)
            items.add(ListItem(
                    id = 5,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_earliest_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatTimeOfDay((schedule.earliestTime * 1000).toLong()),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        if (schedule.latestTime != null)
            items.add(ListItem(
                    id = 6,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_latest_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatTimeOfDay((schedule.latestTime * 1000).toLong()),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        // Passes the raw weekday bits and the holidays flag to the formatter; weekdayItems shows
        // the same bits as separate rows.
        if (schedule.weekdaysByte != null)
            items.add(ListItem(
                    id = 7,
                    mTitle = ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_item_days_title),
                    mDetail = ServiceLocator.scheduleTextFormatter.formatWeekDays(schedule.weekdaysByte.toInt(), schedule.holidays),
                    iconRes = R.drawable.ic_schedules,
                    active = false,
                    dirty = true))
        return items
    }

    /**
     * Returns one row per schedule; a null list gives an empty result. Later checks override the
     * detail text set by earlier ones, in this order: time, dateTime, interval, then a sun time
     * from the scheduleTimes entry whose key equals the schedule id. Last comes the no-action
     * hint, which wins whenever actions is empty. If none of these applies, the detail stays a
     * single space.
     */
    fun scheduleItems(list: List<Inventory.Schedule>?, scheduleTimes: List<ScheduleEntry>): List<ListItem> {
        val items = LinkedList<ListItem>()
        for (schedule in list ?: emptyList()) {
            val now = Calendar.getInstance()

            var description = " "
            if (schedule.time != null)
                description = ServiceLocator.scheduleTextFormatter.formatNextOccurrence(schedule.time,
                        schedule.weekdaysByte, schedule.begin, schedule.end,
                        schedule.randomize?.start, schedule.randomize?.end)
            if (schedule.dateTime != null)
                description = ServiceLocator.scheduleTextFormatter.formatEventTime(Date(schedule.dateTime.toLong() * 1000))
            if (schedule.interval != null) {
                description = ServiceLocator.scheduleTextFormatter.formatScheduleSummary(schedule.interval,
                        schedule.weekdaysByte, schedule.earliestTime, schedule.latestTime,
                        schedule.begin, schedule.end,
                        schedule.randomize?.start, schedule.randomize?.end)
            }
            // A sun schedule with no matching entry in scheduleTimes keeps whatever text the
            // earlier checks set.
            if (schedule.sunEvent != Inventory.Schedule.SunEvent.None) {
                val scheduleSunTime = scheduleTimes.find { it.key == schedule.id }
                if (scheduleSunTime != null) {
                    // ScheduleEntry.time is in seconds; it is multiplied by 1000 to give the
                    // milliseconds Date expects.
                    description = ServiceLocator.scheduleTextFormatter
                            .formatEventTime(Date(scheduleSunTime.time.toLong() * 1000))
                }
            }
            if (schedule.actions.isEmpty())
                description = ServiceLocator.resources.getString(R.string.scheduled_configuration_no_action_hint)

            // An empty description falls back to the title placeholder, and expanded follows
            // schedule.enabled.
            items.add(ListItem(
                    id = schedule.id,
                    mTitle = if (schedule.description == "") ServiceLocator.resources.getString(R.string.scheduled_configuration_title_placeholder) else schedule.description,
                    mDetail = description,
                    iconRes = ScheduleIcons.iconFor(schedule),
                    active = true,
                    dirty = true,
                    expanded = schedule.enabled,
                    toggled = true,
                    locked = true))
        }
        return items
    }

    /**
     * Each code is a distinct single bit from 0x0001 to 0x0800, so traitsToFlags can OR codes into
     * one mask and applyAlarmFlags can test a row's type against it.
     */
    enum class IasCieFlag(val code: Int) {
        IASCIEDeviceEntry(0x0001),
        IASCIEDeviceCode(0x0002),
        IASCIEWarningDeviceArmedAway(0x0004),
        IASCIEWarningDeviceArmedNight(0x0008),
        IASCIEWarningDeviceArmedDay(0x0010),
        IASCIEWarningDeviceDisarmed(0x0020),
        IASCIENotifyDeviceArmedAway(0x0040),
        IASCIENotifyDeviceArmedNight(0x0080),
        IASCIENotifyDeviceArmedDay(0x0100),
        IASCIENotifyDeviceDisarmed(0x0200),
        IASCIENotifyDeviceTamperedTrouble(0x0400),
        IASCIENotifyDeviceTest(0x0800);

        companion object {
            /**
             * Built once from all entries. fromCode matches single codes exactly, so a combined
             * mask such as 0x0005, or an unknown value, gives null.
             */
            private val codeMap = values().associateBy(IasCieFlag::code)
            fun fromCode(code: Int): IasCieFlag? = codeMap[code]
        }
    }
}
