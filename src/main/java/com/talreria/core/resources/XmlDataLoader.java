/*
 * Turns an XML stream into a DOM root and then into plain Java values. parse takes the root, steps
 * into a plist wrapper to its first child element, and converts that element recursively with
 * value. Whitespace and other non-element nodes between children are skipped by firstElement. Any
 * failure, whether in the XML, a number or a date, is logged and makes parse return null, so
 * callers see one outcome for every bad document.
 */
package com.talreria.core.resources;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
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
 * Reads the service's XML answers. parse turns a plist into Java values: dict → HashMap, array →
 * ArrayList, string → String, integer → Long, real → Double, true/false → Boolean and date
 * (yyyy-MM-dd'T'HH:mm:ss'Z', UTC) → Date.
 */
public class XmlDataLoader {
    private static final String TAG = "XmlDataLoader";

    /**
     * Returns the document's root element. A DOCTYPE is not fetched.
     */
    public Element loadXmlResourceContent(InputStream stream) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder.parse(stream).getDocumentElement();
    }

    /**
     * Returns the plist's top dict, or null when the stream is no plist with a dict at its top.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, ?> parse(InputStream stream) {
        try {
            Element root = loadXmlResourceContent(stream);
            // A root other than plist is converted as it stands, so a document whose root is a
            // bare dict also works.
            Element top = "plist".equals(root.getNodeName()) ? firstElement(root.getFirstChild()) : root;
            Object value = top == null ? null : value(top);
            // A top value that is an array or a scalar is rejected here and gives null.
            return value instanceof HashMap ? (HashMap<String, ?>) value : null;
        } catch (Exception e) {
            Log.e(TAG, "parse", e);
            return null;
        }
    }

    private static Element firstElement(Node node) {
        // Skips text, comments and other non-element nodes; the result is null when the siblings
        // run out.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Object value(Element element) throws Exception {
        String name = element.getNodeName();
        if ("dict".equals(name)) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            // Dict children alternate key then value: for <key>a</key><integer>1</integer> the map
            // gets "a" mapped to 1L, and a trailing key without a value ends the loop.
            for (Element key = firstElement(element.getFirstChild()); key != null; ) {
                Element item = firstElement(key.getNextSibling());
                if (item == null) {
                    break;
                }
                // A repeated key overwrites its earlier value.
                dict.put(key.getTextContent(), value(item));
                key = firstElement(item.getNextSibling());
            }
            return dict;
        } else if ("array".equals(name)) {
            ArrayList<Object> array = new ArrayList<Object>();
            for (Element item = firstElement(element.getFirstChild()); item != null; item = firstElement(item.getNextSibling())) {
                array.add(value(item));
            }
            return array;
        } else if ("integer".equals(name)) {
            // Text is trimmed because surrounding whitespace would make Long.valueOf throw; a
            // number beyond the long range still throws and fails the whole parse.
            return Long.valueOf(element.getTextContent().trim());
        } else if ("real".equals(name)) {
            return Double.valueOf(element.getTextContent().trim());
        } else if ("true".equals(name) || "false".equals(name)) {
            return Boolean.valueOf(name);
        } else if ("date".equals(name)) {
            // A new SimpleDateFormat is made per date because the class is not thread-safe; the
            // quoted Z is only a literal, so the UTC zone has to be set explicitly.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(element.getTextContent().trim());
        }
        // string, key, data and any unknown tag all come back as their raw text, untrimmed.
        return element.getTextContent();
    }
}
