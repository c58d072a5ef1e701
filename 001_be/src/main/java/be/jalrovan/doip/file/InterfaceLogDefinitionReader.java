/*
 * Parses an XML file of interface log definitions into a map keyed by definition id. Each
 * InterfaceLogDefinition element supplies an id attribute, the text of its first Message element,
 * and the Argument children of its first Arguments element, each with a position and a type.
 * Parsing runs entirely in the constructor, so a reader either holds the full map or the
 * constructor throws.
 */
package be.jalrovan.doip.file;

import be.jalrovan.doip.devices.InterfaceLog.InterfaceLogArgumentDefinition;
import be.jalrovan.doip.devices.InterfaceLog.InterfaceLogDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InterfaceLogDefinitionReader {

    /**
     * TreeMap keeps definitions ordered by id; a repeated id replaces the earlier definition.
     */
    private Map<Short, InterfaceLogDefinition> logDefinitions = new TreeMap<>();

    public InterfaceLogDefinitionReader(String filePath) throws ParserConfigurationException, SAXException, IOException {
        // A missing file throws FileNotFoundException from here, before any parsing.
        this(new FileInputStream(new File(filePath)));
    }

    public InterfaceLogDefinitionReader(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        parseInterfaceLogDefinition(stream);
    }

    public Map<Short, InterfaceLogDefinition> getLogDefinitions() {
        // Returns the live map, so changes made by callers affect this reader.
        return logDefinitions;
    }

    private InterfaceLogDefinition getInterfaceLogDefinitionFromElement(Element logDefinition) {
        String id = logDefinition.getAttribute("id");
        // getElementsByTagName searches all descendants, so a nested Message also counts; with no
        // Message at all item(0) is null and this throws a NullPointerException.
        String message = logDefinition.getElementsByTagName("Message").item(0).getTextContent();

        NodeList definitionArgumtns = logDefinition.getElementsByTagName("Arguments");
        Map<Short, InterfaceLogArgumentDefinition> arguments = getInterfaceDefintionArgumentsFromNodes(definitionArgumtns);

        // A missing id attribute gives an empty string, and it or a non-numeric id makes
        // Short.parseShort throw NumberFormatException out of the constructor.
        return new InterfaceLogDefinition(Short.parseShort(id), message, arguments);
    }

    private Map<Short, InterfaceLogArgumentDefinition> getInterfaceDefintionArgumentsFromNodes(NodeList nodes) {
        TreeMap<Short, InterfaceLogArgumentDefinition> arguments = new TreeMap<>();

        // No Arguments element yields an empty map rather than null.
        if (nodes.getLength() == 0) {
            return arguments;
        }

        Element argumentNode = (Element) nodes.item(0);
        // Descendant search again, so Argument elements nested deeper inside the first Arguments
        // element are also collected.
        NodeList definitionArgumtns = argumentNode.getElementsByTagName("Argument");

        for (int i = 0; i < definitionArgumtns.getLength(); i++) {
            Element argument = (Element) definitionArgumtns.item(i);
            String position = argument.getAttribute("position");
            String type = argument.getAttribute("type");

            InterfaceLogArgumentDefinition newArgument = new InterfaceLogArgumentDefinition(Short.parseShort(position), type);
            // Keyed by position, so arguments end up in position order and a repeated position
            // keeps only the last one.
            arguments.put(newArgument.getPosition(), newArgument);
        }

        return arguments;
    }

    private void parseInterfaceLogDefinition(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(stream);
        doc.getDocumentElement().normalize();

        NodeList nList = doc.getElementsByTagName("InterfaceLogDefinition");

        for (int i = 0; i < nList.getLength(); i++) {

            Node nNode = nList.item(i);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                InterfaceLogDefinition definition = getInterfaceLogDefinitionFromElement(eElement);
                logDefinitions.put(definition.getLogDefinitionId(), definition);
            }
        }
    }
}
