/*
 * Wraps the JDK DOM parser. parse turns a string into a DOM and returns its root element.
 * findNodes scans only the direct children of a node for an exact name match, and findNode takes
 * the first match or throws NoSuchNodeException.
 */
package be.jalrovan.javahelperclasses.serialization.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses XML without namespace processing, so node names keep their prefixes ("s:Envelope").
 */
public class Parser {

    /**
     * Returns the document element.
     */
    public static Node parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature, a document that declares a DOCTYPE fails to parse and ends in the
            // IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            // Configuration and parse errors, such as mismatched tags, leave as IOException
            // carrying the same message and the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The first direct child with this name.
     */
    public static Node findNode(Node parent, String name) throws NoSuchNodeException {
        List nodes = findNodes(parent, name);
        if (nodes.isEmpty()) {
            throw new NoSuchNodeException("No node " + name + " in " + parent.getNodeName());
        }
        return (Node) nodes.get(0);
    }

    /**
     * All direct children with this name, in document order.
     */
    public static List findNodes(Node parent, String name) {
        List nodes = new ArrayList();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text nodes are named #text, so whitespace between elements never matches a real
            // name.
            if (name.equals(children.item(i).getNodeName())) {
                nodes.add(children.item(i));
            }
        }
        return nodes;
    }
}
