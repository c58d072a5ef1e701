/*
 * Orders AudioPlayers by name as a singleton comparator. DomainComparator first rejects
 * non-AudioPlayer arguments and places nulls first, then calls compareNotNull for two real
 * players.
 */
package be.jalrovan.audiointerface.domain.comparator;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class AudioPlayerComparator extends DomainComparator {

    public static final byte TOLERANCE = 1;

    /**
     * Created eagerly when the class loads. The private constructor makes getInstance the only way
     * to obtain it.
     */
    private static AudioPlayerComparator ourInstance = new AudioPlayerComparator();

    private AudioPlayerComparator() {
        super(AudioPlayer.class);
    }

    @Override
    protected int compareNotNull(Object o1, Object o2) {
        // A player without a name sorts before any named player, and two nameless players compare
        // as 0.
        if (((AudioPlayer) o1).getName() == null) {
            if (((AudioPlayer) o2).getName() == null) {
                return 0;
            } else {
                return -1;
            }
        }

        if (((AudioPlayer) o2).getName() == null) {
            return 1;
        }

        // Equal players give 0 without comparing names. Otherwise String.compareTo decides, so
        // "Kitchen" against "Lounge" gives a negative result.
        if (o1.equals(o2)) {
            return 0;
        } else {
            return ((AudioPlayer) o1).getName().compareTo(((AudioPlayer) o2).getName());
        }
    }

    public static AudioPlayerComparator getInstance() {
        return ourInstance;
    }
}
