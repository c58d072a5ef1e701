/*
 * Builds a BROWSE message for the music-sources command; it sets no parameters of its own.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.BrowseCommand;

public class FindAudioSourcesMessage extends BrowseMessage implements be.jalrovan.audiointerface.message.FindAudioSourcesMessage {

    public FindAudioSourcesMessage() {
        super(BrowseCommand.GET_MUSIC_SOURCES);
    }

}
