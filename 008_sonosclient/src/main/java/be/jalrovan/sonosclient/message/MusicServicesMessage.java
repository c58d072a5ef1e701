/*
 * Builds the POST request that lists the music services available on the player. Unlike the
 * renderer and server requests, its path sits directly under the music services segment and it
 * sets no parameters.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.FindAudioSourcesMessage;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class MusicServicesMessage extends SonosPostMessage implements FindAudioSourcesMessage {

    public MusicServicesMessage() {
        super(
                path(SonosValue.MUSIC_SERVICES, SonosValue.CONTROL),
                SonosValue.MUSIC_SERVICES.toString(),
                SonosValue.LIST_AVAILABLE_SERVICES.toString());
    }
}
