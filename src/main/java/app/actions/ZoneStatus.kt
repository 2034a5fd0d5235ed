/*
 * Holds bit masks for a zone, each paired with a flag, for alarm, disarmed, and armed, entry and
 * exit in away, day and night modes. parseZone reads the masks from one ias-zone-status-masks
 * element, and toXml writes them back. The query methods OR masks together, and updateMasks sets
 * or clears bits in all six entry and exit masks at once. mDOMElement is lateinit and assigned in
 * parseZone, so toXml needs it set first.
 */
package app.actions

import app.util.ElementIterable
import app.util.XmlAttributes
import datatypes.Pair2
import org.w3c.dom.Element

class ZoneStatus {

    /**
     * Each field starts as its own Pair2 with mask 0 and flag false; parseZone may later make
     * several fields share one Pair2 object.
     */
    public var alarm = Pair2(0b00000, false)
    public var armedAway = Pair2(0b00000, false)
    public var mArmedDay = Pair2(0b00000, false)
    public var mArmedNight = Pair2(0b00000, false)
    public var mEntryAway = Pair2(0b00000, false)
    public var mEntryDay = Pair2(0b00000, false)
    public var mEntryNight = Pair2(0b00000, false)
    public var exitAway = Pair2(0b00000, false)
    public var mExitDay = Pair2(0b00000, false)
    public var mExitNight = Pair2(0b00000, false)
    public var mDisarmed = Pair2(0b00000, false)

    public var type = ""
    public var attributes:Map<String, String>? = null
    public lateinit var mDOMElement:Element

    constructor() {
    }

    /**
     * Passes each given mask to its field with true as the flag, with no fallback between modes.
     * mDOMElement stays unassigned, so toXml fails until it is set, as parseZone does.
     */
    constructor(sType:String,
                armedAway:Int,
                armedDay:Int,
                armedNight:Int,
                entryAway:Int,
                entryDay:Int,
                entryNight:Int,
                exitAway:Int,
                exitDay:Int,
                exitNight:Int,
                disarmed:Int,
                alarm:Int,
                attributes:Map<String, String>? = null) {

        this.type = sType
        this.armedAway.set(armedAway, true)
        this.mArmedDay.set(armedDay, true)
        this.mArmedNight.set(armedNight, true)

        this.mEntryAway.set(entryAway, true)
        this.mEntryDay.set(entryDay, true)
        this.mEntryNight.set(entryNight, true)

        this.exitAway.set(exitAway, true)
        this.mExitDay.set(exitDay, true)
        this.mExitNight.set(exitNight, true)

        this.mDisarmed.set(disarmed, true)
        this.alarm.set(alarm, true)

        if(attributes != null)
            this.attributes = attributes
    }


    /**
     * Writes every mask as lowercase hex such as 0x7 into a new ias-zone-status-masks child and
     * appends it to the parsed element. It returns that parent, not the new child. Flags are not
     * written, so a mask that came from a fallback is written under its own mode name.
     */
    public fun toXml():Element{

        val ele = mDOMElement.ownerDocument.createElement("ias-zone-status-masks")

        ele.setAttribute("alarm", String.format("0x%x", alarm.first))

        ele.setAttribute("armed-away", String.format("0x%x", armedAway.first))
        ele.setAttribute("armed-day", String.format("0x%x", mArmedDay.first))
        ele.setAttribute("armed-night", String.format("0x%x", mArmedNight.first))

        ele.setAttribute("entry-away", String.format("0x%x", mEntryAway.first))
        ele.setAttribute("entry-day", String.format("0x%x", mEntryDay.first))
        ele.setAttribute("entry-night", String.format("0x%x", mEntryNight.first))

        ele.setAttribute("exit-away", String.format("0x%x", exitAway.first))
        ele.setAttribute("exit-day", String.format("0x%x", mExitDay.first))
        ele.setAttribute("exit-night", String.format("0x%x", mExitNight.first))

        ele.setAttribute("disarmed", String.format("0x%x", mDisarmed.first))


        mDOMElement.appendChild(ele)
        return mDOMElement
    }

    /**
     * Removes every child node of the parsed element, including any masks element, and does
     * nothing if mDOMElement was never assigned.
     */
    public fun clearChildren() {

        if(this::mDOMElement.isInitialized){
            while(mDOMElement.hasChildNodes()){
                mDOMElement.removeChild(mDOMElement.firstChild)
            }
        }
    }

    /**
     * Alarm, entry and exit masks are excluded. For example, away 0x1, day 0x2, night 0x0 and
     * disarmed 0x4 give 0x7, or 0x3 with includeDisarmed false.
     */
    public fun getArmedMask(includeDisarmed:Boolean = true):Int{

        var mask = armedAway.first or mArmedNight.first or mArmedDay.first

        if(includeDisarmed){
            mask = mask or mDisarmed.first
        }

        return mask
    }

    /**
     * Only the two lowest bits count. Entry and exit masks of 0x4 and 0x8 OR to 0xC, giving true,
     * while any mask left at the parse default 0x07 makes the result false.
     */
    public fun isEntryExitClear():Boolean{

        val mask = exitAway.first or mExitDay.first or mExitNight.first or
                mEntryAway.first or mEntryDay.first or mEntryNight.first

        if((mask and 0x3) == 0)
            return true

        return false
    }

    /**
     * For a mask of 0x7, clearing 0x2 leaves 0x5 and setting 0x8 gives 0xF. Fields sharing one
     * Pair2 get the same update more than once, which yields the same value.
     */
    public fun updateMasks(clear:Boolean, mask:Int){

        if(clear){

            mEntryAway.first = mEntryAway.first and mask.inv()
            mEntryDay.first = mEntryDay.first and mask.inv()
            mEntryNight.first = mEntryNight.first and mask.inv()
            exitAway.first = exitAway.first and mask.inv()
            mExitDay.first = mExitDay.first and mask.inv()
            mExitNight.first = mExitNight.first and mask.inv()
        }
        else{

            mEntryAway.first = mEntryAway.first or mask
            mEntryDay.first = mEntryDay.first or mask
            mEntryNight.first = mEntryNight.first or mask
            exitAway.first = exitAway.first or mask
            mExitDay.first = mExitDay.first or mask
            mExitNight.first = mExitNight.first or mask
        }
    }

    /**
     * Returns false unless the element has exactly one ias-zone-status-masks child. Each flag
     * records whether its attribute was present.
     */
    public fun parseZone(action: Element):Boolean {

        mDOMElement = action
        var entry = Pair2(0, false)
        var exit = Pair2(0, false)
        var armed = Pair2(0, false)

        type = action.getAttribute("type") ?: return false
        val it = ElementIterable(action, "ias-zone-status-masks")
        if(it.size() != 1){
            return false
        }


        for (atr in it) {

            alarm.second = atr.hasAttribute("alarm")
            alarm.first = XmlAttributes.getIntAttributeOrDefault(atr, "alarm", 0x07)

            armedAway.second = atr.hasAttribute("armed-away")
            armedAway!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "armed-away", 0x07)

            mArmedDay.second = atr.hasAttribute("armed-day")
            mArmedDay!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "armed-day", 0x07)

            mArmedNight.second = atr.hasAttribute("armed-night")
            mArmedNight!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "armed-night", 0x07)

            armed.second = atr.hasAttribute("armed")
            armed.first = XmlAttributes.getIntAttributeOrDefault(atr, "armed", 0x07)

            // Modes without their own mask fall back to the generic one
            if(armedAway!!.second != true){
                // The field now points to the same Pair2 as armed, so the three armed fields can
                // become one shared object whose flag tells whether the generic armed attribute
                // was present.
                armedAway = armed

            }

            if(mArmedDay!!.second != true){
                mArmedDay = armed
            }

            if(mArmedNight!!.second != true){
                mArmedNight = armed
            }

            mEntryAway!!.second = atr.hasAttribute("entry-away")
            mEntryAway.first = XmlAttributes.getIntAttributeOrDefault(atr, "entry-away", 0x07)

            mEntryDay!!.second = atr.hasAttribute("entry-day")
            mEntryDay!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "entry-day", 0x07)

            mEntryNight!!.second = atr.hasAttribute("entry-night")
            mEntryNight!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "entry-night", 0x07)

            entry.second = atr.hasAttribute("entry")
            entry.first = XmlAttributes.getIntAttributeOrDefault(atr, "entry", 0x07)

            // Entry modes fall back to the generic entry mask the same way. With only an entry
            // attribute present, all three entry fields share the one Pair2 holding its value.
            if(mEntryAway.second != true){
                mEntryAway = entry
            }

            if(mEntryDay.second != true){
                mEntryDay = entry
            }

            if(mEntryNight.second != true){
                mEntryNight = entry
            }

            exitAway!!.second = atr.hasAttribute("exit-away")
            exitAway.first = XmlAttributes.getIntAttributeOrDefault(atr, "exit-away", 0x07)

            mExitDay!!.second = atr.hasAttribute("exit-day")
            mExitDay!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "exit-day", 0x07)

            mExitNight!!.second = atr.hasAttribute("exit-night")
            mExitNight!!.first = XmlAttributes.getIntAttributeOrDefault(atr, "exit-night", 0x07)

            exit.second = atr.hasAttribute("exit")
            exit.first = XmlAttributes.getIntAttributeOrDefault(atr, "exit", 0x07)

            if(exitAway.second != true){
                exitAway = exit
            }

            if(mExitDay.second != true){
                mExitDay = exit
            }

            if(mExitNight.second != true){
                mExitNight = exit
            }

            // Disarmed and alarm have no generic fallback. A missing disarmed mask defaults to 0,
            // while every other missing mask defaults to 0x07.
            mDisarmed.second = atr.hasAttribute("disarmed")
            mDisarmed.first = XmlAttributes.getIntAttributeOrDefault(atr, "disarmed", 0x0)

            break
        }

        return true
    }
}
