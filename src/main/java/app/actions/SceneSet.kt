/*
 * Wraps one actions element and its scene children. parse binds the element and keeps in scenes
 * only the children whose scene the inventory resolves. clearChildren and addActions change the
 * DOM element only, so scenes reflects what parse read.
 */
package app.actions

import app.util.ElementIterable
import org.w3c.dom.Element
import app.inventory2.Inventory
import java.util.LinkedList

class SceneSet(var inventory:Inventory) {

    lateinit var mDOMElement:Element
    val scenes = LinkedList<SceneAction>()


    public fun clearChildren(){

        while(mDOMElement.hasChildNodes()){
            mDOMElement.removeChild(mDOMElement.firstChild)
        }
    }

    public fun parse(element: Element):SceneSet{

        mDOMElement = element
        val it = ElementIterable(element, SceneAction.TAG)
        for (child in it) {

            val action = SceneAction(inventory)
            if (action.parse(child))
                scenes.add(action)
        }

        return this
    }

    public fun addActions(actions:IntArray){

        for(id in actions){
            SceneAction(inventory).appendScene(mDOMElement, id)
        }

    }
}
