/*
 * Keeps a SceneSet of scene actions for each integer mode, read from actions elements in an XML
 * settings tree, and edits that tree in place. initInventory must run before parse or
 * updateActions because both use mInventory, and parse stores the element that updateActions later
 * writes under. updateActions rebuilds one mode's scene list and marks the inventory dirty. For a
 * new mode it creates settings and warning-actions as needed plus a mode-sorted actions element,
 * and it removes that element again if nothing was added.
 */
package app.actions

import app.util.ElementIterable
import app.util.XmlAttributes
import org.w3c.dom.Element
import app.inventory2.Inventory

abstract class ModeActionsStore {

    public lateinit var mInventory:Inventory
    public lateinit var mDOMElement:Element

    val actionsByMode: MutableMap<Int, SceneSet> = HashMap()

    public fun initInventory(inventory: Inventory) {

        this.mInventory = inventory
    }

    public fun parse(settings: Element):Boolean {

        this.mDOMElement = settings
        if(settings.getAttribute("warning-actions") == null){
            return true
        }

        // Reads each actions child in order. The first one without an integer mode stops parsing
        // with false, leaving the modes already read in the map, and a repeated mode replaces the
        // earlier set.
        val it = ElementIterable(settings, "actions")
        for (child in it) {

            val mode = XmlAttributes.findIntAttribute(child, "mode")
            if(mode == null){
                return false
            }

            actionsByMode[mode] = SceneSet(mInventory).parse(child)
        }
        return true
    }

    public fun updateActions(mode:Int, actions:IntArray){


        mInventory.checkEditable()

        var set = actionsByMode[mode]
        if(set != null){
            set.clearChildren()
        }
        else{

            val doc = mDOMElement.ownerDocument
            val ele = doc.createElement("actions")
            ele.setAttribute("mode", "$mode")

            // When the stored element is not warning-actions, it is replaced by the document's
            // first settings element and then the document's first warning-actions, creating
            // either one if absent. The replacement persists, so later calls skip this step.
            if(mDOMElement.tagName != "warning-actions"){

                if(mDOMElement.getElementsByTagName("settings").length == 0){

                    val newEle = doc.createElement("settings")
                    mDOMElement.appendChild(newEle)
                    mDOMElement = doc.getElementsByTagName("settings").item(0) as Element

                } else{
                    mDOMElement = doc.getElementsByTagName("settings").item(0) as Element
                }

                if(mDOMElement.getElementsByTagName("warning-actions").length == 0){

                    val newEle = doc.createElement("warning-actions")
                    mDOMElement.appendChild(newEle)
                    mDOMElement = doc.getElementsByTagName("warning-actions").item(0) as Element

                } else{
                    mDOMElement = doc.getElementsByTagName("warning-actions").item(0) as Element
                }
            }

            if(mDOMElement.getElementsByTagName("actions").length == 0){
                mDOMElement.appendChild(ele)
            }
            else{
                // Count the existing actions elements
                val nb = mDOMElement.getElementsByTagName("actions").length;
                var target:Element? = null


                // Keeps actions elements sorted by mode: with existing modes 1, 3 and 5, mode 4
                // goes before 5 and mode 6 is appended. Every existing mode attribute must parse
                // with toInt.
                if(nb > 0){

                    for(i in 0..(nb - 1)){

                        val element = mDOMElement.getElementsByTagName("actions").item(i) as Element
                        val attr = element.getAttribute("mode")
                        if(attr.toInt() > mode){
                            // Insert before the first actions element with a higher mode to keep them sorted
                            target = element
                            break
                        }
                    }
                }

                if(target != null){
                    mDOMElement.insertBefore(ele, target)
                }
                else{
                    mDOMElement.appendChild(ele)
                }
            }

            set = SceneSet(mInventory).parse(ele)
            actionsByMode[mode] = set
        }

        set.addActions(actions)

        // When no scene was appended, because the array was empty or no id is known to the
        // inventory, the actions element for this mode is removed and the mode leaves the map.
        if(!set.mDOMElement.hasChildNodes()){

            val nb = mDOMElement.getElementsByTagName("actions").length;
            if(nb >= 0){

                for(i in 0 until nb){

                    val element = mDOMElement.getElementsByTagName("actions").item(i) as Element
                    val attr = element.getAttribute("mode")
                    if(attr.toInt() == mode){

                        mDOMElement.removeChild(element)
                        actionsByMode.remove(mode)
                        break
                    }
                }
            }
        }

        mInventory.dirty = true
    }
}
