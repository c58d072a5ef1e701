/*
 * Describes a named audio collection, tied to the source it came from and optionally to a parent
 * collection. Following the parents forms a tree, with the shared ROOT_COLLECTION constant at its
 * top.
 */
package be.jalrovan.audiointerface.domain;

public class AudioCollection {

    public static final AudioCollection ROOT_COLLECTION = new AudioCollection("ROOT", null);

    private String name;
    private AudioSource source;
    private AudioCollection parent;

    public AudioCollection(String aName, AudioSource aSource) {
        this(aName, aSource, null);
    }

    public AudioCollection(String aName, AudioSource aSource, AudioCollection aParent) {
        name = aName;
        source = aSource;
        parent = aParent;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public AudioSource getSource() {
        return source;
    }

    public void setSource(AudioSource aSource) {
        source = aSource;
    }

    public AudioCollection getParent() {
        return parent;
    }

    public void setParent(AudioCollection aParent) {
        parent = aParent;
    }

    /**
     * ROOT_COLLECTION reports true even though its parent is null. Any other collection needs a
     * non-null parent to return true. The check is by identity, so another collection named "ROOT"
     * does not qualify.
     */
    public boolean hasParent() {
        return parent != null || this == ROOT_COLLECTION;
    }

}
