/*
 * Exercises both parsers of the serialization package. The JSON test parses a message with a
 * nested object and an array of two objects. It reads values through the typed getters, checks
 * that a wrong getter fails, and prints elements back as text. The XML test parses a prefixed
 * envelope and finds nodes by their full prefixed names, only one level below the node searched.
 * It also collects repeated siblings and checks that a malformed document is refused.
 */
package be.jalrovan.javahelperclasses.serialization;

import be.jalrovan.javahelperclasses.serialization.json.JsonArray;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ParserTest {

    @Test
    public void jsonDocumentBecomesATreeAndPrintsBack() throws IOException {
        // Fully qualified because the simple name Parser is taken by the imported XML parser.
        JsonObject message = be.jalrovan.javahelperclasses.serialization.json.Parser.parse(
                "{\"heos\":{\"command\":\"player/get_players\",\"result\":\"success\"},"
                        + "\"payload\":[{\"name\":\"Kitchen\",\"pid\":-7},{\"name\":\"Hall\",\"pid\":2.5}]}").getAsJsonObject();

        // A string primitive prints back with its quotes.
        assertEquals("\"success\"", message.getAsJsonObject("heos").get("result").toString());
        JsonArray players = message.getAsJsonArray("payload");
        assertEquals(2, players.size());
        assertEquals(-7, players.first().getAsJsonObject().getAsJsonPrimitive("pid").getValueAsInt());
        // A raw ListIterator yields Object, hence the cast after skipping the first player.
        ListIterator iterator = players.listIterator();
        iterator.next();
        JsonObject hall = ((JsonObject) iterator.next());
        assertEquals("Hall", hall.getAsJsonPrimitive("name").getValueAsString());
        // name holds a primitive, so the cast behind getAsJsonArray fails.
        assertThrows(ClassCastException.class, () -> hall.get("name").getAsJsonArray());
        assertEquals("{\"on\":true}", be.jalrovan.javahelperclasses.serialization.json.Parser.parse("{\"on\":true}").toString());
    }

    @Test
    public void xmlNodesAreFoundByTheirPrefixedNamesAmongDirectChildrenOnly() throws Exception {
        Node envelope = Parser.parse(
                "<s:Envelope xmlns:s=\"urn:s\"><s:Body><u:GetVolumeResponse xmlns:u=\"urn:u\">"
                        + "<CurrentVolume>17</CurrentVolume></u:GetVolumeResponse></s:Body>"
                        + "<InstanceID><Volume channel=\"Master\" val=\"20\"/> <Volume channel=\"LF\" val=\"0\"/></InstanceID></s:Envelope>");
        Node body = Parser.findNode(envelope, "s:Body");

        assertEquals("s:Envelope", envelope.getNodeName());
        assertEquals("17", Parser.findNode(
                Parser.findNode(body, "u:GetVolumeResponse"), "CurrentVolume").getTextContent());
        // CurrentVolume sits three levels below the envelope, so a direct-child search from there
        // does not find it.
        assertThrows(NoSuchNodeException.class, () -> Parser.findNode(envelope, "CurrentVolume"));
        // The space between the two Volume elements is a text node and is not counted.
        List volumes = Parser.findNodes(
                Parser.findNode(envelope, "InstanceID"), "Volume");
        assertEquals(2, volumes.size());
        assertEquals("LF", ((Element) volumes.get(1)).getAttribute("channel"));
        // The b element is never closed, so the parse error surfaces as IOException.
        assertThrows(IOException.class, () -> Parser.parse("<a><b></a>"));
    }
}
