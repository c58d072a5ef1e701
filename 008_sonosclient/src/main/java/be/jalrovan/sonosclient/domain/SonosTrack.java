/*
 * Holds a track's title, artist and album, and adds the stream URI and metadata that play it. Both
 * stay settable after construction.
 */
package be.jalrovan.sonosclient.domain;

import be.jalrovan.audiointerface.domain.AudioTrack;

public class SonosTrack extends AudioTrack implements StreamableResource {

    private String streamUri;
    private String metaData;

    /**
     * No argument is checked, and callers here pass null or empty strings.
     */
    public SonosTrack(String title, String artist, String album, String streamUri, String metaData) {
        super(title, artist, album);
        this.streamUri = streamUri;
        this.metaData = metaData;
    }

    public String getStreamUri() {
        return streamUri;
    }

    public void setStreamUri(String streamUri) {
        this.streamUri = streamUri;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

}
