/*
 * A mutable value object for one track's title, artist and album. equals and hashCode both use all
 * three fields through null-tolerant Objects helpers, so equal tracks hash alike and null fields
 * compare equal to null. The setters change those same fields, so a track changed while it is a
 * hash set member or map key is no longer found there.
 */
package be.jalrovan.audiointerface.domain;

import java.util.Objects;

/**
 * Equal by value: two tracks with the same title, artist and album are the same track.
 */
public class AudioTrack {

    private String title;
    private String artist;
    private String album;

    public AudioTrack(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null and admits subclasses.
        if (!(o instanceof AudioTrack)) return false;

        AudioTrack track = (AudioTrack) o;

        return Objects.equals(title, track.title) && Objects.equals(artist, track.artist)
                && Objects.equals(album, track.album);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album);
    }
}
