/*
 * Turns a SOAP fault response into an ErrorEvent, with or without a matched player. Both
 * deserialize overloads share getErrorMessage, which walks from the root to the fault node, finds
 * its "detail" child and reads the text three levels below it.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import org.w3c.dom.Node;

public class ErrorEventDeserializer extends SonosEventDeserializer
{
    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node root , SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        return new ErrorEvent(sonosPlayer, getErrorMessage(root));
    }

    @Override
    protected AudioEvent deserialize(Node root, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        return new ErrorEvent(null, getErrorMessage(root));
    }

    private static String getErrorMessage(Node root)
    {
        // Assumes the root's first child is the body and the body's first child is the fault,
        // which is the shape SonosSerializer routes here as "s:Fault".
        final Node fault = root.getFirstChild().getFirstChild();
        try
        {
            final Node detail = Parser.findNode(fault, "detail");
            // The three first-child steps expect fixed nesting inside detail, and the text node's
            // value is returned as the message.
            return detail.getFirstChild().getFirstChild().getFirstChild().getNodeValue();
        }
        catch (NoSuchNodeException e)
        {
            // A fault without a "detail" node still yields an ErrorEvent, carrying this fixed text
            // rather than failing.
            return "Error message not available - unsupported message format";
        }
    }

    @Override
    public Class getDeserializedClass()
    {
        return ErrorEvent.class;
    }
}
