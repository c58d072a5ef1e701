/*
 * A collection that carries a collection ID beside the name and source kept by its superclass.
 * Equality and hash code depend on that ID alone, so two collections with different names but the
 * same ID compare equal.
 */
package be.jalrovan.heosclient.domain;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioSource;

public class HeosCollection extends AudioCollection
{

    private String collectionID;

    public HeosCollection(String name, AudioSource source, String collectionID)
    {
        super(name, source);
        this.collectionID = collectionID;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass never equals a plain
        // HeosCollection.
        if (o == null || getClass() != o.getClass()) return false;

        HeosCollection that = (HeosCollection) o;
        // Two null IDs count as equal, and the inherited name and source are ignored.
        return collectionID != null ? collectionID.equals(that.collectionID) : that.collectionID == null;
    }

    @Override
    public int hashCode()
    {
        return collectionID != null ? collectionID.hashCode() : 0;
    }

    public String getCollectionID()
    {
        return collectionID;
    }

    /**
     * Changing the ID changes the hash code, so do not call this while the collection sits in a
     * hash-based set or map.
     */
    public void setCollectionID(String collectionID)
    {
        this.collectionID = collectionID;
    }
}
