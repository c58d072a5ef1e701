/*
 * Base for sources identified by a collection object ID. Equality uses that ID, or the name when
 * this source's ID is null. Subclasses supply the name and ID and define activation and browsing.
 */
package be.jalrovan.sonosclient.domain.source;

import be.jalrovan.audiointerface.domain.AudioSource;

public abstract class SonosSource extends AudioSource {

    /**
     * Shared exception message for unsupported activation paths in the subclasses.
     */
    protected static final String NOT_SUPPORTED = "This feature is not yet supported for Sonos Favorites";

    private String collectionObjectID;

    /**
     * Package-private, so only sources in this package can extend it.
     */
    SonosSource(String name, String collectionObjectID) {
        super(name);
        this.collectionObjectID = collectionObjectID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SonosSource)) return false;

        SonosSource that = (SonosSource) o;

        // Only this source's ID decides the branch. If it is null, two sources with equal names
        // match, whatever the other's ID.
        if (collectionObjectID != null)
            return collectionObjectID.equals(that.collectionObjectID);
        else
            return getName() != null ? getName().equals(that.getName()) : that.getName() == null;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null ID, so equal sources always share a hash code.
        return collectionObjectID != null ? collectionObjectID.hashCode() : 0;
    }

    public String getCollectionObjectID() {
        return collectionObjectID;
    }

    public void setCollectionObjectID(String collectionObjectID) {
        this.collectionObjectID = collectionObjectID;
    }

}
