/*
 * Abstract base for a named place that audio comes from, with string constants naming the known
 * sources. Subclasses decide how to activate a collection, a track or a favorite through the
 * AudioInterface, and which command browses the source for a given player. Each subclass must also
 * define its own equals and hashCode.
 */
package be.jalrovan.audiointerface.domain;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;

public abstract class AudioSource {

    public static final String DEEZER = "Deezer";
    public static final String TUNEIN = "TuneIn";
    public static final String USB_DRIVE = "USB";
    public static final String FAVORITES = "Favorites";
    public static final String PLAYLISTS = "Playlists";
    public static final String AUX = "AUX";

    private String name;

    public AudioSource(String aName) {
        name = aName;
    }

    /**
     * Final, and with no setter, so the name is fixed when the source is built.
     */
    public final String getName() {
        return name;
    }

    public abstract void activate(AudioInterface aAudioInterface, CollectionActivationDetails aCollectionActivationDetails);

    public abstract void activate(AudioInterface aAudioInterface, TrackActivationDetails aTrackActivationDetails);

    public abstract void activate(AudioInterface aAudioInterface, FavoriteActivationDetails aFavoriteActivationDetails);

    public abstract ExecutableCommand getBrowseCommand(AudioPlayer aAudioPlayer);

    @Override
    public String toString() {
        return "AudioSource{" + "name='" + name + '\'' + '}';
    }

    /**
     * Redeclaring these as abstract forces every subclass to implement equality itself instead of
     * inheriting Object's identity-based version.
     */
    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

}
