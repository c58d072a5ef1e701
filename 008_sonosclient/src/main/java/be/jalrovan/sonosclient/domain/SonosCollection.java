/*
 * Pairs an audio collection with the identifier, stream URI and metadata used to play it, adding
 * these to the name, source and optional parent that the base collection holds. Both constructors
 * store the same three values without checking them. The two differ only in whether a parent
 * collection is passed on.
 */
package be.jalrovan.sonosclient.domain;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioSource;

public class SonosCollection extends AudioCollection implements StreamableResource {

    private String collectionID;
    private String streamUri;
    private String metaData;

    public SonosCollection(String collectionName, AudioSource audioSource, String collectionID, String streamUri, String metaData) {
        super(collectionName, audioSource);
        this.collectionID = collectionID;
        this.streamUri = streamUri;
        this.metaData = metaData;
    }

    /**
     * Same as the first constructor, except that the parent collection is handed to the base class
     * so that this collection sits below it.
     */
    public SonosCollection(String collectionName, AudioSource audioSource, AudioCollection parentCollection, String collectionID, String streamUri, String metaData) {
        super(collectionName, audioSource, parentCollection);
        this.collectionID = collectionID;
        this.streamUri = streamUri;
        this.metaData = metaData;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(String collectionID) {
        this.collectionID = collectionID;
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
