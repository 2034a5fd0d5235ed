/*
 * DOM helpers for reading numeric attributes, editing child elements, serializing nodes and
 * decoding Base64 text. The numeric getters all delegate to NumberParser, so they accept hex
 * ("0x"), octal (leading "0") and decimal forms and wrap on overflow. The helpers come in three
 * styles. Plain getters throw on a missing attribute. OrDefault getters return the fallback. find
 * getters return null.
 */
package app.util;

import android.util.Base64;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import logging.Log2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlAttributes {
	
	/**
	 * getAttribute returns an empty string for a missing attribute, and NumberParser then throws
	 * NumberFormatException.
	 */
	public static short getShortAttribute(Element element, String name) {
		return NumberParser.parseShort(element.getAttribute(name));
	}
	
	public static short getShortAttributeOrDefault(Element element, String name, short def) {
		String attr = element.getAttribute(name);
		// Both a missing and an explicitly empty attribute yield the default.
		if(attr.length() > 0) {
			return NumberParser.parseShort(attr);
		}else {
			return def;
		}
	}
	
	public static byte getByteAttribute(Element element, String name) {
		return NumberParser.parseByte(element.getAttribute(name));
	}
	
	public static int getIntAttribute(Element element, String name) {
		return NumberParser.parseInt(element.getAttribute(name));
	}
	
	public static int getIntAttributeOrDefault(Element element, String name, int def) {
		String attr = element.getAttribute(name);
		if(attr.length() > 0) {
			return NumberParser.parseInt(attr);
		}else {
			return def;
		}
	}
	
	public static long getLongAttribute(Element element, String name) {
		return NumberParser.parseLong(element.getAttribute(name));
	}
	
	public static long getLongAttributeOrDefault(Element element, String name, long def) {
		String attr = element.getAttribute(name);
		if(attr.length() > 0) {
			return NumberParser.parseLong(attr);
		}else {
			return def;
		}
	}
	
	public static Short findShortAttribute(Element element, String name) {
		String attrValue = element.getAttribute(name);
		// Returns null for both missing and empty attributes, so callers cannot tell the two
		// apart.
		if(attrValue.isEmpty()) return null;
		return NumberParser.parseShort(attrValue);
	}
	
	public static Byte findByteAttribute(Element element, String name) {
		String attrValue = element.getAttribute(name);
		if(attrValue.isEmpty()) return null;
		return NumberParser.parseByte(attrValue);
	}
	
	public static Integer findIntAttribute(Element element, String name) {
		String attrValue = element.getAttribute(name);
		if(attrValue.isEmpty()) return null;
		return NumberParser.parseInt(attrValue);
	}
	
	public static Long findLongAttribute(Element element, String name) {
		String attrValue = element.getAttribute(name);
		if(attrValue.isEmpty()) return null;
		return NumberParser.parseLong(attrValue);
	}
	
	/**
	 * True when every direct child is a text node containing only whitespace, including when there
	 * are no children at all. Any element, comment or CDATA child makes it false.
	 */
	public static boolean isBlankTextOnly(Element element) {
		NodeList nodes = element.getChildNodes();
		for(int i=0; i<nodes.getLength(); ++i) {
			Node child = nodes.item(i);
			switch(child.getNodeType()) {
			case Node.TEXT_NODE:
				Text text = (Text)child;
				String data = text.getData();
				if(!data.trim().isEmpty()) return false;
				break;
			default:
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only direct children with an exact tag-name match are removed; deeper descendants are kept.
	 */
	public static void removeChildrenByName(Element element, String tagName) {
		if(element == null) return;
		NodeList children = element.getChildNodes();
		// Matches are collected first because the NodeList is live, and removing nodes during the
		// scan would shift indices and skip siblings.
		List<Node> toRemove = new LinkedList<Node>();
		for(int i=0; i<children.getLength(); ++i) {
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName)) {
				toRemove.add(child);
			}
		}
		for(Node child : toRemove) {
			element.removeChild(child);
		}
	}
	
	/**
	 * pos counts element children only, ignoring text and comments. For children text, A, text, B,
	 * a pos of 1 inserts before B. A pos past the last element, or a negative pos, appends
	 * instead.
	 */
	public static void insertChildAt(Node parent, Element newChild, int pos) {
		int position = 0;
		NodeList children = parent.getChildNodes();
		for(int i=0; i<children.getLength(); ++i) {
			Node child = children.item(i);
			switch(child.getNodeType()) {
			case Node.ELEMENT_NODE:
				if(pos == position) {
					parent.insertBefore(newChild, child);
					return;
				}else ++position;
				break;
			default:
				break;
			}
		}
		parent.appendChild(newChild);
	}
	
	public static void writeToString(Node node, StringWriter writer) {
		try {
			Transformer transfomer = TransformerFactory.newInstance().newTransformer();
			// The output is just the node's markup, without an XML declaration; a
			// TransformerException is rethrown unchecked.
			transfomer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	        transfomer.transform(new DOMSource(node), new StreamResult(writer));
		} catch(TransformerException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static byte[] decodeBase64Text(Element element) {
		String textData = element.getTextContent();
		byte data[]=null;
	    try{
	        data=Base64.decode(textData,Base64.DEFAULT);
	    }catch(IllegalArgumentException e){
	        // Returns null on malformed Base64 input. The warning shows at most the first 30
	        // characters of the text.
	        Log2.warn("XMLUtil",String.format("Parsing of Base64 data failed: %s",textData.length()>=30?textData.substring(0,30):textData));
	    }
	    return data;
	}
}
