/*
 * Singleton comparator that orders AudioSources by name. Type and null handling come from
 * DomainComparator, and compareNotNull sees only two non-null AudioSources.
 */
package be.jalrovan.audiointerface.domain.comparator;

import be.jalrovan.audiointerface.domain.AudioSource;

public class AudioSourceComparator extends DomainComparator {

    private static AudioSourceComparator ourInstance = new AudioSourceComparator();

    private AudioSourceComparator() {
        super(AudioSource.class);
    }

    @Override
    protected int compareNotNull(Object o1, Object o2) {
        // Equal sources short-circuit to 0. Otherwise the names are compared with
        // String.compareTo, so the order is lexicographic and case-sensitive.
        if (o1.equals(o2)) {
            return 0;
        } else {
            return ((AudioSource) o1).getName().compareTo(((AudioSource) o2).getName());
        }
    }

    public static AudioSourceComparator getInstance() {
        return ourInstance;
    }
}
