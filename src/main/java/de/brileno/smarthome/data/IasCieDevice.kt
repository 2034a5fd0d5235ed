/*
 * Keeps the alarm actions of one endpoint in an IAS CIE setup and writes them back to an XML
 * element. load parses ias-action children into ZoneStatus entries and reads one ace-code.
 * configureWarnings then tries twelve flag bits of a mask through updateDeviceActions, which adds
 * or drops the ias-wd and push-notification actions and merges per-event bit masks into them. It
 * then rewrites the element's children with those two actions and the ace-code. The significant
 * alarm bits come from the zone type attribute of the endpoint's IAS Zone input cluster, and the
 * actions list and domElement are shared by all these steps.
 */
package de.brileno.smarthome.data

import app.actions.ActionTable
import app.actions.ZoneStatus
import datatypes.Enum16
import app.diff.ItemFactory.IasCieFlag
import com.google.common.collect.ArrayListMultimap
import org.w3c.dom.Element
import app.inventory2.Inventory
import app.util.ElementIterable
import java.util.LinkedList

/**
 * Wraps one Inventory.Application2, whose input clusters, device id and endpoint are read by
 * determineSignificantAlarms and configureWarnings.
 */
class IasCieDevice(val application: Inventory.Application2) {

    /**
     * Set only by attachInventory; configureWarnings uses it for checkEditable, the configuration
     * node and the dirty flag, so attachInventory must be called first.
     */
    lateinit var inventory: Inventory
    /**
     * Holds the device element whose children configureWarnings replaces; its owner document is
     * also used to create new ias-action elements.
     */
    lateinit var domElement: Element

    /**
     * Used only by prepareAction to resolve a freshly seeded action against the zone type and
     * action type.
     */
    val stateHolder = ActionTable()

    /**
     * Ordered list of parsed actions; load appends without clearing it, so a second load adds the
     * same actions again.
     */
    val actions = LinkedList<ZoneStatus>()
    /**
     * Text of the single ace-code child read by load; stays empty when there is none.
     */
    var aceCode: String = ""

    fun attachInventory(inventory: Inventory) {
        this.inventory = inventory
    }

    /**
     * Pairs an action with a validity flag; when mValid is false, mAction is a default ZoneStatus
     * or the unresolved action passed in, so callers check mValid first.
     */
    class DeviceActionResult(var mAction: ZoneStatus = ZoneStatus(), var mValid: Boolean = false) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DeviceActionResult) return false
            if (mAction != other.mAction) return false
            if (mValid != other.mValid) return false
            return true
        }

        override fun hashCode(): Int = 31 * mAction.hashCode() + (if (mValid) 1 else 0)

        override fun toString(): String {
            return "DeviceActionResult(mAction=$mAction, mValid=$mValid)"
        }
    }

    /**
     * Carries the alarm bits to use (1 or 3), the raw zone type and whether the zone type
     * attribute was found; with valid false both numbers stay 0.
     */
    class SignificantAlarmsResult(var significantAlarms: Int = 0, var zoneType: Short = 0, var valid: Boolean = false) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SignificantAlarmsResult) return false

            if (significantAlarms != other.significantAlarms) return false
            if (zoneType != other.zoneType) return false
            if (valid != other.valid) return false

            return true
        }

        override fun hashCode(): Int = 31 * (31 * significantAlarms + zoneType) + (if (valid) 1 else 0)

        override fun toString(): String {
            return "DetermineSignificantAlarmsResult(significantAlarms=$significantAlarms, zoneType=$zoneType, valid=$valid)"
        }

    }

    /* __________________________________________________
    *
    * indexOfAction
    * __________________________________________________
    */
    fun indexOfAction(type: String): Int {
        for (action in actions) {
            if (action.type == type) return actions.indexOf(action)
        }
        return -1
    }

    /* __________________________________________________
    *
    * refreshActions
    * __________________________________________________
    */
    fun refreshActions() {
        val significantAlarmsResult = determineSignificantAlarms()
        if (!significantAlarmsResult.valid)
            // fall back to the first two alarm bits
            significantAlarmsResult.significantAlarms = 3
        // entryExitClear is true if at least one action reports isEntryExitClear, and that single
        // value is passed to every action.
        var entryExitClear = false
        for (action in actions)
            entryExitClear = entryExitClear or action.isEntryExitClear()
        for (action in actions)
            action.updateMasks(entryExitClear, significantAlarmsResult.significantAlarms)
    }

    /* __________________________________________________
    *
    * findDeviceAction
    * __________________________________________________
    */
    fun findDeviceAction(type: String): DeviceActionResult {
        // Only these two types can be found; any other type returns an invalid result even when
        // such an action is in the list, unlike indexOfAction.
        if ((type != "ias-wd") && (type != "push-notification"))
            return DeviceActionResult()
        for (action in actions)
            if (action.type == type)
                return DeviceActionResult(action, true)
        return DeviceActionResult()
    }

    /* __________________________________________________
    *
    * findActionByType
    * __________________________________________________
    */
    fun findActionByType(other: IasCieDevice, type: String): ZoneStatus? {
        // Searches the other device's list rather than this one's; configureWarnings passes this,
        // so there it looks at its own actions. Returns null when nothing matches.
        for (action in other.actions)
            if (action.type == type)
                return action
        return null
    }

    /* __________________________________________________
    *
    * prepareAction
    * __________________________________________________
    */
    /**
     * prepareAction seeds the alarm entry of the action passed in with the device's significant alarms
     * and resolves it through the state holder. The result is only valid for "ias-wd" and
     * "push-notification" actions on a device with a known zone type.
     */
    fun prepareAction(action: ZoneStatus, type: String): DeviceActionResult {
        // The result already holds the passed action, so an early invalid return still carries it
        // unchanged.
        val result = DeviceActionResult(action, false)
        val alarmResult = determineSignificantAlarms()
        if ((type != "ias-wd") && (type != "push-notification"))
            return result
        if (!alarmResult.valid) {
            /* the zone type of the device is unknown */
            return result
        }
        /* enable the alarm entry and seed it with the significant alarms */
        action.alarm.second = true
        action.alarm.first = alarmResult.significantAlarms
        val zoneType = alarmResult.zoneType
        // addAction stores result.mAction rather than its own reference, which matters if
        // resolveAction returns a different object.
        result.mAction = stateHolder.resolveAction(action, zoneType, type)
        result.mValid = true
        return result
    }

    /* __________________________________________________
    *
    * determineSignificantAlarms
    * __________________________________________________
    */
    fun determineSignificantAlarms(): SignificantAlarmsResult {
        // Starts invalid with zero bits; each early return below leaves it that way when the
        // cluster or the attribute is missing.
        val result = SignificantAlarmsResult()
        // IAS Zone cluster (0x0500)
        val zoneDescriptor = application.inputClusters.get(1280.toShort()) ?: return result
        // zone type attribute (0x0001)
        val zoneTypeAttribute = zoneDescriptor.getAttribute(1.toShort()) ?: return result
        // The attribute is cast without a check, so a value that is not an Enum16 throws
        // ClassCastException here.
        val zoneType = (zoneTypeAttribute as Enum16).value
        // Example: zone type 43 gives 1, so only bit 0x1 counts; any zone type not listed, such as
        // 13, gives 3.
        result.significantAlarms = when (zoneType.toInt()) {
            /* these zone types only use the first alarm bit */
            40, 43, 550 -> 1
            else -> 3
        }
        result.zoneType = zoneType
        result.valid = true
        return result
    }

    /* __________________________________________________
    *
    * updateDeviceActions
    * __________________________________________________
    */
    fun updateDeviceActions(flag: IasCieFlag, isSet: Boolean) {
        // Rebuilt on every call; each flag maps to rows naming an action type, an event field and
        // two masks. ArrayListMultimap keeps insertion order and duplicates, so one flag can drive
        // many fields.
        val map = ArrayListMultimap.create<IasCieFlag, ActionMask>()


        val originalFlag = determineSignificantAlarms()
        // Same fallback as refreshActions; the value is also used by the removal checks at the
        // end.
        val significantAlarms: Int = if (originalFlag.valid) originalFlag.significantAlarms else 3

        // Entry rows put the alarm bits in mask2, so setting the flag clears them from the six
        // entry and exit fields and clearing the flag sets them. Example with 3: a field of 7
        // becomes 4 when set, and 0 becomes 3 when cleared.
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("ias-wd", IasZoneEvent.EntryAway, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("ias-wd", IasZoneEvent.EntryDay, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("ias-wd", IasZoneEvent.EntryNight, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("ias-wd", IasZoneEvent.ExitAway, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("ias-wd", IasZoneEvent.ExitDay, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("ias-wd", IasZoneEvent.ExitNight, 0, significantAlarms))

        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("push-notification", IasZoneEvent.EntryAway, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("push-notification", IasZoneEvent.EntryDay, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("push-notification", IasZoneEvent.EntryNight, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("push-notification", IasZoneEvent.ExitAway, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("push-notification", IasZoneEvent.ExitDay, 0, significantAlarms))
        map.put(IasCieFlag.IASCIEDeviceEntry, ActionMask("push-notification", IasZoneEvent.ExitNight, 0, significantAlarms))


        // Armed rows put the alarm bits in mask1, so setting the flag ORs them in and clearing it
        // removes them. Example with 1: 2 becomes 3 when set, and 3 becomes 2 when cleared.
        map.put(IasCieFlag.IASCIEWarningDeviceArmedAway, ActionMask("ias-wd", IasZoneEvent.ArmedAway, significantAlarms, 0))
        map.put(IasCieFlag.IASCIEWarningDeviceArmedDay, ActionMask("ias-wd", IasZoneEvent.ArmedDay, significantAlarms, 0))
        map.put(IasCieFlag.IASCIEWarningDeviceArmedNight, ActionMask("ias-wd", IasZoneEvent.ArmedNight, significantAlarms, 0))
        map.put(IasCieFlag.IASCIEWarningDeviceDisarmed, ActionMask("ias-wd", IasZoneEvent.Disarmed, significantAlarms, 0))

        map.put(IasCieFlag.IASCIENotifyDeviceArmedAway, ActionMask("push-notification", IasZoneEvent.ArmedAway, significantAlarms, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceArmedDay, ActionMask("push-notification", IasZoneEvent.ArmedDay, significantAlarms, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceArmedNight, ActionMask("push-notification", IasZoneEvent.ArmedNight, significantAlarms, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceDisarmed, ActionMask("push-notification", IasZoneEvent.Disarmed, significantAlarms, 0))

        // Tamper and trouble use the fixed mask 716 (0x2cc) instead of the zone-dependent bits, on
        // the four armed and disarmed fields of push-notification only.
        map.put(IasCieFlag.IASCIENotifyDeviceTamperedTrouble, ActionMask("push-notification", IasZoneEvent.ArmedAway, 716, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTamperedTrouble, ActionMask("push-notification", IasZoneEvent.ArmedDay, 716, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTamperedTrouble, ActionMask("push-notification", IasZoneEvent.ArmedNight, 716, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTamperedTrouble, ActionMask("push-notification", IasZoneEvent.Disarmed, 716, 0))

        // The test rows apply this fixed mask to all ten armed, disarmed, entry and exit fields of
        // push-notification.
        val unannouncedTestAlarmMask = 256
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.ArmedAway, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.ArmedDay, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.ArmedNight, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.Disarmed, unannouncedTestAlarmMask, 0))

        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.ExitAway, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.ExitDay, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.ExitNight, unannouncedTestAlarmMask, 0))

        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.EntryAway, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.EntryDay, unannouncedTestAlarmMask, 0))
        map.put(IasCieFlag.IASCIENotifyDeviceTest, ActionMask("push-notification", IasZoneEvent.EntryNight, unannouncedTestAlarmMask, 0))


        // get returns an empty list for a flag with no rows, so such a flag changes no field, but
        // the refresh and the removal checks below still run.
        for (mask in map.get(flag)) {
            // addAction creates the action only when isSet is true and the action is missing, so
            // clearing a flag on a device without that action skips the row.
            val index = addAction(isSet, mask.actionType)
            if (index == -1) continue // no such action on this device
            when (mask.actionParameterType) {
                IasZoneEvent.Alarm -> this.actions[index].alarm.first = mergeMask(isSet, this.actions[index].alarm.first, mask.mask1, mask.mask2)
                IasZoneEvent.ArmedAway -> this.actions[index].armedAway.first = mergeMask(isSet, this.actions[index].armedAway.first, mask.mask1, mask.mask2)
                IasZoneEvent.ArmedDay -> this.actions[index].mArmedDay.first = mergeMask(isSet, this.actions[index].mArmedDay.first, mask.mask1, mask.mask2)
                IasZoneEvent.ArmedNight -> this.actions[index].mArmedNight.first = mergeMask(isSet, this.actions[index].mArmedNight.first, mask.mask1, mask.mask2)
                IasZoneEvent.EntryAway -> this.actions[index].mEntryAway.first = mergeMask(isSet, this.actions[index].mEntryAway.first, mask.mask1, mask.mask2)
                IasZoneEvent.EntryDay -> this.actions[index].mEntryDay.first = mergeMask(isSet, this.actions[index].mEntryDay.first, mask.mask1, mask.mask2)
                IasZoneEvent.EntryNight -> this.actions[index].mEntryNight.first = mergeMask(isSet, this.actions[index].mEntryNight.first, mask.mask1, mask.mask2)
                IasZoneEvent.ExitAway -> this.actions[index].exitAway.first = mergeMask(isSet, this.actions[index].exitAway.first, mask.mask1, mask.mask2)
                IasZoneEvent.ExitDay -> this.actions[index].mExitDay.first = mergeMask(isSet, this.actions[index].mExitDay.first, mask.mask1, mask.mask2)
                IasZoneEvent.ExitNight -> this.actions[index].mExitNight.first = mergeMask(isSet, this.actions[index].mExitNight.first, mask.mask1, mask.mask2)
                IasZoneEvent.Disarmed -> this.actions[index].mDisarmed.first = mergeMask(isSet, this.actions[index].mDisarmed.first, mask.mask1, mask.mask2)
            }
        }
        // Masks are recomputed once after all merges for this flag and before the removal checks.
        refreshActions()

        // An ias-wd action whose armed mask shares no bit with the alarm bits is dropped. Example:
        // significantAlarms 1 and armed mask 2 gives 2 and 1 = 0, so it is removed.
        val warnActionResult = findDeviceAction("ias-wd")
        if (warnActionResult.mValid) {
            if ((warnActionResult.mAction.getArmedMask() and significantAlarms) == 0)
                this.actions.remove(warnActionResult.mAction)
        }

        val notifyActionResult = findDeviceAction("push-notification")
        if (notifyActionResult.mValid) {
            // tampered/trouble and test masks
            val mask = 0x2cc or 0x100
            if ((notifyActionResult.mAction.getArmedMask() and (significantAlarms or mask)) == 0)
                this.actions.remove(notifyActionResult.mAction)
        }


    }

    /* __________________________________________________
    *
    * addAction
    * __________________________________________________
    */
    fun addAction(isSet: Boolean, actionType: String): Int {
        // domElement is lateinit and set by load or configureWarnings, so one of them must come
        // first. The created element is only parsed and never appended to the document.
        val doc = domElement.getOwnerDocument()
        // Nothing is created when an action of this type already exists or when isSet is false;
        // the return then only reports the index, -1 if absent.
        if (!findDeviceAction(actionType).mValid)
            if (isSet) {
                val element = doc.createElement("ias-action")
                element.setAttribute("type", actionType)

                // A bare ias-action element carrying only the type attribute is parsed into a new
                // ZoneStatus.
                val taemp = ZoneStatus()
                taemp.parseZone(element)
                // The result is added even when prepareAction reports it invalid; in that case it
                // is the unseeded parsed action.
                actions.add(prepareAction(taemp, actionType).mAction)
            }
        return indexOfAction(actionType)
    }

    /**
     * The constructor parameter is not a property, so the bit values cannot be read;
     * updateDeviceActions dispatches on the constant itself.
     */
    enum class IasZoneEvent(value: Int) {
        Alarm(1),
        ArmedAway(2),
        ArmedDay(4),
        ArmedNight(8),
        EntryAway(16),
        EntryDay(32),
        EntryNight(64),
        ExitAway(128),
        ExitDay(256),
        ExitNight(512),
        Disarmed(1024);
    }

    /* __________________________________________________
    *
    * mergeMask
    * __________________________________________________
    */
    fun mergeMask(negate: Boolean, value: Int, mask1: Int, mask2: Int): Int {
        // Example: negate true, value 5, mask1 2, mask2 1 gives (5 and ~1) or 2 = 6; negate false
        // with the same numbers gives (5 and ~2) or 1 = 5.
        return if (negate) {
            // negate
            (value and mask2.inv()) or mask1
        } else {
            // do not negate
            (value and mask1.inv()) or mask2
        }
    }


    /**
     * One row of the updateDeviceActions table: when the flag is set, mask1 is ORed in and mask2
     * is cleared from the named field; when it is cleared, the reverse happens.
     */
    class ActionMask(
        val actionType: String,
        val actionParameterType: IasZoneEvent,
        val mask1: Int,
        val mask2: Int
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ActionMask) return false

            if (actionType != other.actionType) return false
            if (actionParameterType != other.actionParameterType) return false
            if (mask1 != other.mask1) return false
            if (mask2 != other.mask2) return false

            return true
        }

        override fun hashCode(): Int {
            var result = actionType.hashCode()
            result = 31 * result + actionParameterType.hashCode()
            result = 31 * result + mask1
            result = 31 * result + mask2
            return result
        }

        override fun toString(): String {
            return "MaskedMap(actionType=$actionType, actionParameterType=$actionParameterType, mask1=$mask1, mask2=$mask2)"
        }

    }

    /**
     * Sets domElement before parsing, so even a false return leaves it and the parsed actions in
     * place.
     */
    fun load(element: Element): Boolean {
        this.domElement = element
        for (child in ElementIterable(element, "ias-action")) {
            val action = ZoneStatus()
            // Children that parseZone rejects are skipped.
            if (action.parseZone(child))
                this.actions.add(action)
        }
        val codes = ElementIterable(element, "ace-code")
        // More than one ace-code child makes load fail; with none, aceCode keeps its current
        // value.
        if (codes.size() > 1)
            return false
        for (seat in codes) {
            this.aceCode = seat.textContent
        }
        return true
    }

    fun configureWarnings(mask: Int, code: String?) {
        // Called first, so its check comes before every change below.
        inventory.checkEditable()
        // A device with no entry under ias-cie yet (load never ran) gets one, and ias-cie is made
        // under configuration when the inventory has none.
        if (!this::domElement.isInitialized) {
            // The configuration node is cast to Element without a check; a different node type
            // throws here.
            val config = inventory.configurationNode as Element
            val iasCie = ElementIterable(config, "ias-cie").firstOrNull()
                ?: config.ownerDocument.createElement("ias-cie").also { config.appendChild(it) }
            val device = config.ownerDocument.createElement("device")
            device.setAttribute("id", "${application.device.id}")
            device.setAttribute("endpoint", "${application.endpoint}")
            iasCie.appendChild(device)
            domElement = device
        }
        val flag = 0
        // Tries bits 0x1 through 0x800 and skips codes for which fromCode returns null. Every
        // other flag is set or cleared from its bit in mask, so flags missing from mask are
        // actively cleared.
        for (i in flag..11) {
            val iasCieFlag = IasCieFlag.fromCode(1 shl i)
            if (iasCieFlag != null) {
                updateDeviceActions(iasCieFlag, (iasCieFlag.code and mask) != 0)
            }
        }
        val doc = domElement.ownerDocument
        // Taken before the children are removed, because the loop below detaches it; it is kept
        // only when no new code is given.
        val keptCode = if (code == null) ElementIterable(domElement, "ace-code").firstOrNull() else null
        // Every child is removed and only the elements appended below remain; with a null code
        // the existing ace-code element is appended again.
        while (domElement.hasChildNodes()) {
            domElement.removeChild(domElement.lastChild)
        }
        // ropes ranges from 0 to 0x3F, so the check is true when any bit from 0x04 to 0x20 is set.
        // Example: mask 0x03 gives 3 and writes no ias-wd element, while mask 0x05 gives 5 and
        // writes one.
        val ropes = mask and 0x3F
        if (ropes in 0x04..0x3F) {
            var warn = findActionByType(this, "ias-wd")
            if (warn != null) {
                // The existing action's children are cleared before it is serialized again.
                warn.clearChildren()
            } else {
                val element = doc.createElement("ias-action")
                element.setAttribute("type", "ias-wd")
                // A new action made here is only serialized; it is not added to actions.
                warn = ZoneStatus()
                warn.parseZone(element)
            }
            domElement.appendChild(warn.toXml())
        }
        // streetCars is either 0 or at least 0x40, so the check is true whenever any bit from 0x40
        // to 0x800 is set, e.g. mask 0x80.
        val streetCars = mask and 0xFC0
        if (streetCars in 0x40..0xfff) {
            var notify = findActionByType(this, "push-notification")
            if (notify != null) {
                notify.clearChildren()
            } else {
                val element = doc.createElement("ias-action")
                element.setAttribute("type", "push-notification")
                notify = ZoneStatus()
                notify.parseZone(element)
            }
            domElement.appendChild(notify.toXml())
        }
        if (code != null) {
            // Searches all descendants, including those inside the appended actions, and removes
            // the first match before the new element is added.
            val aceCodeElement = domElement.getElementsByTagName("ace-code")
            if (aceCodeElement.length > 0) {
                domElement.removeChild(aceCodeElement.item(0))
            }
            val codeElement = doc.createElement("ace-code")
            codeElement.textContent = code
            domElement.appendChild(codeElement)
        } else if (keptCode != null) {
            domElement.appendChild(keptCode)
        }
        // Marks the inventory as changed once the element has been rewritten.
        inventory.dirty = true
    }


}
