/*
 * A track with the title, artist and album of its superclass, plus a media ID that is fixed at
 * construction and can only be read.
 */
package be.jalrovan.heosclient.domain;

import be.jalrovan.audiointerface.domain.AudioTrack;

public class HeosTrack extends AudioTrack
{

    private String mediaID;

    public HeosTrack(String title, String artist, String album, String mediaID)
    {
        super(title, artist, album);
        this.mediaID = mediaID;
    }

    public String getMediaID()
    {
        return mediaID;
    }
}
