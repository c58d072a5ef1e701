/*
 * Base for messages of the BROWSE command type, taking the wire command name from a
 * BrowseCommand's string form.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.BrowseCommand;
import be.jalrovan.heosclient.protocol.CommandType;

abstract class BrowseMessage extends HeosMessage {

    BrowseMessage(BrowseCommand command) {
        super(CommandType.BROWSE, command.toString());
    }

}
