/*
 * Pairs a short log definition id with a MessageFormat compiled from the message pattern and a map
 * of argument definitions keyed by short. The pattern is parsed once in the constructor, so a
 * malformed pattern throws IllegalArgumentException there. The map is kept by reference, so later
 * changes by the caller show through getMessageArguments.
 */
package be.jalrovan.doip.devices.InterfaceLog;

import java.text.MessageFormat;
import java.util.Map;

public class InterfaceLogDefinition {

    // Fields
    private short logDefinitionId;
    private MessageFormat formatedMessage;
    private Map<Short, InterfaceLogArgumentDefinition> messageArguments;

    // Constructor(s)
    public InterfaceLogDefinition(short logDefinitionId, String logMessage, Map<Short, InterfaceLogArgumentDefinition> messageArguments) {
        this.logDefinitionId = logDefinitionId;
        this.messageArguments = messageArguments;
        formatedMessage = new MessageFormat(logMessage);
    }

    public short getLogDefinitionId() {
        return logDefinitionId;
    }

    public MessageFormat getFormattedMessage() {
        return formatedMessage;
    }

    public Map<Short, InterfaceLogArgumentDefinition> getMessageArguments() {
        return messageArguments;
    }

}
