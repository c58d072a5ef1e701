package be.jalrovan.boseclient.message;

/**
 * One half of a remote key press: the speaker acts on a "press" followed by a "release".
 */
public class KeyMessage extends BoseMessage {

    public KeyMessage(String state, String key) {
        super("/key", "<key state=\"" + state + "\" sender=\"Gabbo\">" + key + "</key>");
    }
}
