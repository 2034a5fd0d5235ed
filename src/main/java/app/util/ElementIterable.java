/*
 * Collects the matching children once, in the constructor, into a list that size, get and iterator
 * then read. Later changes to the DOM are not seen.
 */
package app.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The direct child elements of a node that have one tag name, in document order.
 */
public class ElementIterable implements Iterable<Element> {
    private final List<Element> elements = new ArrayList<>();

    public ElementIterable(Node parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are checked, not deeper descendants. getNodeName returns the
            // qualified name, so a prefixed element such as x:item does not match the tag item.
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
                elements.add((Element) n);
        }
    }

    public int size() {
        return elements.size();
    }

    public Element get(int index) {
        return elements.get(index);
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }
}
