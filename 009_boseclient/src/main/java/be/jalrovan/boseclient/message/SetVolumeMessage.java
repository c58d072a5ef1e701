/*
 * Asks a speaker to set its volume by POSTing the level in an XML body to /volume.
 */
package be.jalrovan.boseclient.message;

public class SetVolumeMessage extends BoseMessage implements be.jalrovan.audiointerface.message.SetVolumeMessage {

    public SetVolumeMessage(int level) {
        super("/volume", "<volume>" + level + "</volume>");
    }
}
