package be.jalrovan.boseclient.message;

import be.jalrovan.audiointerface.message.SetCurrentStreamMessage;

/**
 * A preset key; its answer confirms that the speaker changed what it plays.
 */
public class PresetMessage extends KeyMessage implements SetCurrentStreamMessage {

    public PresetMessage(String state, String presetKey) {
        super(state, presetKey);
    }
}
