package be.jalrovan.boseclient.message;

/**
 * Asks for /info only to see that the speaker still answers; the answer itself is dropped.
 */
public class HeartBeatMessage extends BoseMessage implements be.jalrovan.audiointerface.message.HeartBeatMessage {

    public HeartBeatMessage() {
        super("/info");
    }
}
