/*
 * Looks up one audio track in a collection, either by position or by title, artist and album,
 * through the injected audio system finder. When it is built with a parent, it registers a
 * listener for the tracks result. That listener hands the track at the requested position to the
 * parent and resumes it, or logs a warning and cancels when the returned list is too short. Index
 * lookups call the finder's track-list method, and the other lookups call its single-track method.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioTracksEvent;
import be.jalrovan.audiointerface.util.Logger;

public class FindAudioTrackCommand extends FindAudioTracksCommand {

    private final String title;
    private final String artist;
    private final String album;
    /**
     * Position in the returned track list, or NOT_SET when the command was built from title,
     * artist and album.
     */
    private final int index;

    public FindAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index) {
        this(audioPlayer, audioSource, audioCollection, index, null);
    }

    public FindAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album) {
        this(audioPlayer, audioSource, audioCollection, title, artist, album, null);
    }

    /**
     * The package-private constructors take a parent command that waits for the result. The public
     * ones pass null, so no result listener is registered.
     */
    FindAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, int index, AudioTrackDependentCommand parent) {
        this(audioPlayer, audioSource, audioCollection, null, null, null, index, parent);
    }

    FindAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album, AudioTrackDependentCommand parent) {
        this(audioPlayer, audioSource, audioCollection, title, artist, album, NOT_SET, parent);
    }

    private FindAudioTrackCommand(AudioPlayer audioPlayer, AudioSource audioSource, AudioCollection audioCollection, String title, String artist, String album, int index, AudioTrackDependentCommand parent) {
        super(audioPlayer, audioSource, audioCollection, parent);

        this.title = title;
        this.artist = artist;
        this.album = album;
        this.index = index;
    }

    /**
     * Registers the listener first when a parent exists, then picks the finder call by whether an
     * index was given and returns the finder's result.
     */
    @Override
    protected boolean execute() {
        if (hasParent()) {
            registerListener(new CommandResultListener(AudioTracksEvent.class) {
                @Override
                void resultReceived(AudioEvent audioEvent) {
                    if (index == NOT_SET) {
                        throw new UnsupportedOperationException("Not yet implemented");
                    }
                    // Bounds check example: with index 3, a list of 4 tracks passes and the parent
                    // gets element 3, while a list of 3 tracks logs the count and cancels instead.
                    if (((AudioTracksEvent) audioEvent).getAudioTracks().length > index) {
                        ((AudioTrackDependentCommand) getParent()).setAudioTrack(((AudioTracksEvent) audioEvent).getAudioTracks()[index]);
                        resumeParent();
                    } else {
                        Logger.warn("Requested audio track " + index + " from " + getAudioCollection().getName()
                                + " but there were only " + ((AudioTracksEvent) audioEvent).getAudioTracks().length);
                        cancel();
                    }
                }
            });
        }
        if (index == NOT_SET) {
            return audioSystemFinder.findAudioTrack(this);
        } else {
            return audioSystemFinder.findAudioTracks(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getIndex() {
        return index;
    }
}
