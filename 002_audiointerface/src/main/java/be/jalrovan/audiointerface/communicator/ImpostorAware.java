/*
 * Callbacks for impostor or trusted players, and queries for impostor hosts; one query overload
 * takes a try count.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.domain.AudioPlayer;

import java.util.Collection;

public interface ImpostorAware {

    public void onImpostorFound(final String host);
    public void audioPlayerTrusted(AudioPlayer audioPlayer);

    public Collection getImpostors();

    public Collection getImpostors(final int numberOfTriesBeforeAccepting);

}
