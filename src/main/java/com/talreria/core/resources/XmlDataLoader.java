package com.talreria.core.resources;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the server's XML: Apple property lists into maps, anything else into a DOM.
 */
public class XmlDataLoader {

	/**
	 * The DOM of the stream. The plist DTD named in a DOCTYPE is never fetched.
	 */
	public Document loadXmlResourceContent(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(in);
	}

	/**
	 * The top dict of a plist (or a bare dict) as a map: dict gives HashMap&lt;String,Object&gt;,
	 * array ArrayList, string String, integer Integer (Long when too big), real Double, true/false
	 * Boolean, date Date (yyyy-MM-dd'T'HH:mm:ss'Z', UTC). The caller picks the value type.
	 * Unreadable XML or a top element that is no dict throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public <V> HashMap<String, V> parse(InputStream in) {
		Object value;
		try {
			Element root = loadXmlResourceContent(in).getDocumentElement();
			Element top = "plist".equals(root.getTagName()) ? firstElement(root.getFirstChild()) : root;
			value = top == null ? null : toValue(top);
		} catch (Exception e) {
			throw new IllegalArgumentException("unreadable plist", e);
		}
		if (!(value instanceof HashMap)) {
			throw new IllegalArgumentException("plist holds no dict");
		}
		return (HashMap<String, V>) value;
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Object toValue(Element element) throws Exception {
		String tag = element.getTagName();
		if ("dict".equals(tag)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Element key = firstElement(element.getFirstChild()); key != null; ) {
				Element value = firstElement(key.getNextSibling());
				if (value == null) {
					break;
				}
				map.put(key.getTextContent(), toValue(value));
				key = firstElement(value.getNextSibling());
			}
			return map;
		} else if ("array".equals(tag)) {
			ArrayList<Object> list = new ArrayList<Object>();
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
					list.add(toValue((Element) children.item(i)));
				}
			}
			return list;
		} else if ("integer".equals(tag)) {
			long number = Long.parseLong(element.getTextContent().trim());
			return number == (int) number ? (Object) (int) number : (Object) number;
		} else if ("real".equals(tag)) {
			return Double.parseDouble(element.getTextContent().trim());
		} else if ("true".equals(tag)) {
			return Boolean.TRUE;
		} else if ("false".equals(tag)) {
			return Boolean.FALSE;
		} else if ("date".equals(tag)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(element.getTextContent().trim());
		}
		return element.getTextContent();
	}
}
