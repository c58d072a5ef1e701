package be.jalrovan.boseclient.message;

import be.jalrovan.audiointerface.message.SetCurrentStreamMessage;

/**
 * Switches the speaker to a ContentItem, such as an AUX input.
 */
public class SelectMessage extends BoseMessage implements SetCurrentStreamMessage {

    public SelectMessage(String source, String sourceAccount) {
        super("/select", "<ContentItem source=\"" + source + "\" sourceAccount=\"" + sourceAccount + "\"></ContentItem>");
    }
}
