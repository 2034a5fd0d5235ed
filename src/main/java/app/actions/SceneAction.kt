/*
 * Represents one scene element under an actions element. appendScene writes a scene with the given
 * id only when the inventory knows that scene, and returns the parent. parse binds an existing
 * element and reports whether its scene was found.
 */
package app.actions

import org.w3c.dom.Element
import app.inventory2.Inventory

class SceneAction(var inventory: Inventory) {

    lateinit var mDOMElement:Element
    var actionInfo:Inventory.Scene? = null

    public fun appendScene(element: Element, sceneId:Int):Element{

        if(inventory.findScene(sceneId) == null){
            return element
        }


        val ele = element.ownerDocument.createElement("scene")
        this.mDOMElement = ele

        ele.setAttribute("id", "$sceneId")

        element.appendChild(ele)
        return element
    }

    public fun parse(element: Element): Boolean {

        this.mDOMElement = element
        actionInfo = inventory.findSceneFor(element)
        return actionInfo != null
    }


    companion object {
        public val TAG = "scene"
    }
}
