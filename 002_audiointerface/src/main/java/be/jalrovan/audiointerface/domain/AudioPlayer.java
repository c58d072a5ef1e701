/*
 * Models one audio player by name, with an optional URI, a connection flag, its theoretical state
 * and a counter of volume commands still outstanding. The state getters all read from the
 * TheoreticalPlayerState and return null, or false for mute, until one is set. Equality uses a
 * tolerant name comparison through StringUtil, and ordering is delegated to AudioPlayerComparator.
 * The base readyForActivation and merge do nothing beyond returning false and logging.
 */
package be.jalrovan.audiointerface.domain;

import be.jalrovan.audiointerface.domain.comparator.AudioPlayerComparator;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.util.StringUtil;
import be.jalrovan.javahelperclasses.util.concurrent.AtomicInteger;

public class AudioPlayer implements Comparable {

    private String name;
    private String uri;
    /**
     * Null until setTheoreticalPlayerState is called; every state getter below checks for that.
     */
    private TheoreticalState.TheoreticalPlayerState theoreticalPlayerState;
    private boolean isConnected;
    /**
     * The field is package-private and is replaced by setNumberOfOutstandingVolumeCommands. For
     * that reason every method that reads or changes it is synchronized on the player, so no
     * update runs against a counter that is being swapped out.
     */
    AtomicInteger numberOfOutstandingVolumeCommands;

    public AudioPlayer(String aName) {
        isConnected = true;
        numberOfOutstandingVolumeCommands = new AtomicInteger(0);

        name = aName;
    }

    public AudioPlayer(String aName, String aUri) {
        isConnected = true;
        numberOfOutstandingVolumeCommands = new AtomicInteger(0);

        name = aName;
        uri = aUri;
    }

    /**
     * The base player is never ready; a true result has to come from an override.
     */
    public boolean readyForActivation() {
        return false;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean connected) {
        isConnected = connected;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String aName) {
        name = aName;
    }

    protected TheoreticalState.TheoreticalPlayerState getTheoreticalPlayerState() {
        return theoreticalPlayerState;
    }

    protected void setTheoreticalPlayerState(TheoreticalState.TheoreticalPlayerState theoreticalPlayerState) {
        this.theoreticalPlayerState = theoreticalPlayerState;
    }

    public final String getUri() {
        return uri;
    }

    public AudioSource getCurrentSource() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentSource() : null;
    }

    public AudioSource getLastSourceChange() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getLastSourceChange() : null;
    }

    public AudioCollection getCurrentCollection() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentCollection() : null;
    }

    public AudioTrack getCurrentTrack() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentTrack() : null;
    }

    public PlayerState getCurrentPlayerState() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentPlayerState() : null;
    }

    public Byte getCurrentFavoriteIndex() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentFavoriteIndex() : null;
    }

    public Integer getCurrentVolume() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentVolume() : null;
    }

    /**
     * Returns primitive false rather than null when no state is set yet.
     */
    public boolean isMuted() {
        return theoreticalPlayerState != null && theoreticalPlayerState.isMuted();
    }

    public AudioGroup getCurrentGroup() {
        return theoreticalPlayerState != null ? theoreticalPlayerState.getCurrentGroup() : null;
    }

    /**
     * Only a positive count counts as outstanding. If decrements outnumber increments, say a count
     * of -1, this still returns false.
     */
    public synchronized boolean hasOutstandingVolumeCommands() {
        int outstandingVolumeCommandsAmount = numberOfOutstandingVolumeCommands.get();
        Logger.debug("Checking whether there are outstanding volume commands, current amount = " + outstandingVolumeCommandsAmount);
        return outstandingVolumeCommandsAmount > 0;
    }

    /**
     * Installs a new counter object instead of changing the old one's value.
     */
    public synchronized void setNumberOfOutstandingVolumeCommands(int aNumberOfOutstandingVolumeCommands) {
        numberOfOutstandingVolumeCommands = new AtomicInteger(aNumberOfOutstandingVolumeCommands);
    }

    public synchronized void incrementNumberOfOutstandingVolumeCommands() {
        numberOfOutstandingVolumeCommands.incrementAndGet();
    }

    public synchronized void decrementNumberOfOutstandingVolumeCommands() {
        numberOfOutstandingVolumeCommands.decrementAndGet();
    }

    /**
     * Uses the same tolerant comparison as equals, so a name that matches here also makes two
     * players equal.
     */
    public boolean matches(String aProspectiveName) {
        return tolerantEquals(getName(), aProspectiveName);
    }

    @Override
    public boolean equals(Object aOther) {
        if (this == aOther) {
            return true;
        }
        if (!(aOther instanceof AudioPlayer)) {
            return false;
        }
        AudioPlayer audioPlayer = (AudioPlayer) aOther;
        return tolerantEquals(getName(), audioPlayer.getName());
    }

    @Override
    public int hashCode() {
        // equals is tolerant, so names that differ can still be equal; only a constant hash agrees with it.
        return 0;
    }

    /**
     * Takes a raw Object and passes it unchecked to the shared comparator instance, which decides
     * how non-players are handled.
     */
    @Override
    public int compareTo(Object aOther) {
        return AudioPlayerComparator.getInstance().compare(this, aOther);
    }

    /**
     * The base version changes nothing and only logs an info message.
     */
    public void merge(AudioPlayer audioPlayer) {
        Logger.info("Audio player merging is not supported for this brand");
    }

    @Override
    public String toString() {
        // Shows only the name; URI, connection and state are left out.
        return "AudioPlayer{" + "name='" + name + '\'' + '}';
    }

    private static boolean tolerantEquals(String aString1, String aString2) {
        return StringUtil.tolerantEquals(aString1, aString2, true, true, true, 1);
    }

}
