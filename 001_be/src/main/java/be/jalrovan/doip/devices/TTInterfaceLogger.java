/*
 * Formats interface log entries from a map of definitions keyed by log id. getLogMessagePrint
 * looks up the definition and prefixes the address and number. getText converts each raw byte
 * argument with the matching argument definition, and the definition's message format fills them
 * in.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.doip.devices.InterfaceLog.InterfaceLogArgumentDefinition;
import be.jalrovan.doip.devices.InterfaceLog.InterfaceLogDefinition;
import be.jalrovan.doip.interfaces.BusAddress;

import java.math.BigInteger;
import java.util.Map;

public class TTInterfaceLogger {
    private Map<Short,InterfaceLogDefinition> logDefinitions;
    
    public TTInterfaceLogger(Map<Short,InterfaceLogDefinition> logDefinitions) {
       this.logDefinitions=logDefinitions;
    }

    private String getText(InterfaceLogDefinition logDefinition, byte[]... arguments) {
        Object[] params = new Object[arguments.length];
        short i=0;
        for (byte[] argument:arguments) {
            // The i-th argument is paired with the i-th argument definition, so there must be at
            // least as many definitions as arguments.
            params[i]=getValue(logDefinition.getMessageArguments().get(i),argument);
            i++;
        }
        return logDefinition.getFormattedMessage().format(params);
    }

    private Object getValue(InterfaceLogArgumentDefinition argumentDefinitions,byte[] argument)
    {
        if (argumentDefinitions.getType().equals("string")) {
            // Text arguments are decoded with the platform default charset.
            return new String(argument);
        } else {
            if (argumentDefinitions.getType().equals("byte")||
                    argumentDefinitions.getType().equals("short")||
                    argumentDefinitions.getType().equals("int")||
                    argumentDefinitions.getType().equals("long")) {
                // numeric types are read as unsigned big-endian
                return new BigInteger(1,argument).toString();
            } else {
                // Any other declared type throws ClassCastException.
                throw new ClassCastException("Unsupported cast to "+argumentDefinitions.getType());
            }
        }
    }

    public String getLogMessagePrint(BusAddress address,short tdsNumber, short logId, byte[]... arguments) {
        // Precondition: logId must be in the map, or getText is handed a null definition.
        InterfaceLogDefinition logDefinition = logDefinitions.get(logId);
        return address.toString()+"-"+tdsNumber+" - "+getText(logDefinition,arguments);
    }
}
