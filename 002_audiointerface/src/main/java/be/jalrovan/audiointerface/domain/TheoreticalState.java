package be.jalrovan.audiointerface.domain;

import be.jalrovan.audiointerface.domain.comparator.AudioPlayerComparator;
import be.jalrovan.audiointerface.domain.comparator.AudioSourceComparator;
import be.jalrovan.audiointerface.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@SuppressWarnings("SameParameterValue")
public class TheoreticalState {

    /**
     * Collection of all known audio players
     */
    private final AudioPlayerCollection audioPlayerCollection = new AudioPlayerCollection();

    /**
     * Collection of all known available audio sources
     */
    private final AudioSourceCollection audioSourceCollection = new AudioSourceCollection();

    /**
     * Makes sure that the given {@code audioPlayer} is added to the internal theoretical player state collection
     * (if it doesn't already exist) and requests its theoretical representation.
     *
     * @param audioPlayer Audio player to be added, check for or added to theoretical player state collection
     * @return Theoretical player state
     */
    public TheoreticalPlayerState addPlayer(AudioPlayer audioPlayer) {
        // Registers the player if needed, but changes no state of a player that is already known.
        return getPlayerAndAddIfNotAlready(audioPlayer);
    }

    /**
     * Makes sure that the given {@code audioPlayer} is added to the internal theoretical player state collection
     * (if it doesn't already exist), and sets the given source, collection, track and player state on it.
     *
     * @return Theoretical player state
     */
    public TheoreticalPlayerState addPlayer(AudioPlayer audioPlayer,
                                            AudioSource currentSource,
                                            AudioCollection currentCollection,
                                            AudioTrack currentTrack,
                                            PlayerState currentPlayerState) {
        // For an already known player, its current values are overwritten. The setters follow the
        // group routing, so a grouped non-leader updates the whole group.
        TheoreticalPlayerState theoreticalPlayerState = getPlayerAndAddIfNotAlready(audioPlayer);
        theoreticalPlayerState.setCurrentSource(currentSource);
        theoreticalPlayerState.setCurrentCollection(currentCollection);
        theoreticalPlayerState.setCurrentTrack(currentTrack);
        theoreticalPlayerState.setCurrentPlayerState(currentPlayerState);
        return theoreticalPlayerState;
    }

    /**
     * Updates the internal audio player collection with the new given audio players. If a player with the same name
     * already exists and is equal, its representation is replaced with the given one and the internal theoretical
     * state is copied to the new representation; if it isn't equal, the given player is merged into it.
     * If no player with the same name exists yet, it's added and returned.
     *
     * @param audioPlayers New audio players to add or should replace an existing one
     * @return Audio players for which no player with the same name existed yet
     */
    public AudioPlayer[] updatePlayers(AudioPlayer[] audioPlayers) {
        // Collects the players that had no name match, so the caller can handle newly discovered
        // players.
        List<AudioPlayer> missingPlayers = new LinkedList<AudioPlayer>();
        // Finding, merging and swapping happen under the collection's lock, so a swap can't
        // interleave with another update.
        synchronized (audioPlayerCollection) {
            HashMap<AudioPlayer, AudioPlayer> audioPlayersToSwap = new HashMap<AudioPlayer, AudioPlayer>();
            for (AudioPlayer newPlayer : audioPlayers) {
                AudioPlayer existingPlayer = audioPlayerCollection.findPlayer(newPlayer.getName());
                if (existingPlayer != null) {
                    Logger.info("Updated audio player " + newPlayer);
                    if (newPlayer.equals(existingPlayer)) {
                        Logger.info("Copying state to audio player " + newPlayer);
                        TheoreticalPlayerState existingPlayerState = existingPlayer.getTheoreticalPlayerState();
                        // The new instance receives the same state object, so the theoretical
                        // state survives the replacement.
                        cache(newPlayer, existingPlayerState);
                        audioPlayersToSwap.put(existingPlayer, newPlayer);
                    } else {
                        Logger.info("Merged audio player " + newPlayer);
                        // When the players differ, the existing instance and its state are kept
                        // and the new data is merged into it.
                        existingPlayer.merge(newPlayer);
                    }
                } else {
                    addPlayer(newPlayer);
                    missingPlayers.add(newPlayer);
                }
            }
            // Swaps are done after the loop, so later players in the same batch are still matched
            // against the original instances. With duplicate names in one batch, the last equal
            // player wins. Remove comes before add because TreeSet.add keeps an element that the
            // comparator already considers equal.
            for (Map.Entry<AudioPlayer, AudioPlayer> toSwap : audioPlayersToSwap.entrySet()) {
                Logger.info("Swapping audio player " + toSwap.getValue());
                audioPlayerCollection.audioPlayers.remove(toSwap.getKey());
                audioPlayerCollection.audioPlayers.add(toSwap.getValue());
            }
        }
        return missingPlayers.toArray(new AudioPlayer[missingPlayers.size()]);
    }

    /**
     * Whether a player is known is decided by the state cached on the player itself, not by a
     * lookup in the collection. A player that already carries a state is returned as is and is not
     * added.
     */
    private TheoreticalPlayerState getPlayerAndAddIfNotAlready(AudioPlayer audioPlayer) {
        assert audioPlayer != null : "Audio player should never be null";
        TheoreticalPlayerState theoreticalPlayerState = audioPlayer.getTheoreticalPlayerState();
        if (theoreticalPlayerState == null) {
            theoreticalPlayerState = new TheoreticalPlayerState(audioPlayer, null, null, null, null, null, null, null, null);
            cache(audioPlayer, theoreticalPlayerState);
            synchronized (audioPlayerCollection) {
                audioPlayerCollection.add(audioPlayer);
            }
            Logger.info("Added audio player " + audioPlayer);
        }
        return theoreticalPlayerState;
    }

    /**
     * Adds the given audio sources to the internal audio source collection, grouped by name.
     *
     * @param audioSources Audio sources to add
     */
    public void updateSources(AudioSource[] audioSources) {
        // Sources are only ever added. Nothing in this class removes one.
        synchronized (audioSourceCollection) {
            for (AudioSource newSource : audioSources) {
                Logger.info("Updated/added audio source " + newSource);
                audioSourceCollection.add(newSource);
            }
        }
    }

    /**
     * Registers a player as theoretical state (if this wasn't the case yet) and returns its theoretical player state.
     *
     * @param audioPlayer Audio player
     * @return Theoretical player state
     */
    public TheoreticalPlayerState getTheoreticalPlayerState(AudioPlayer audioPlayer) {
        return getPlayerAndAddIfNotAlready(audioPlayer);
    }

    /**
     * Updates the theoretical player state of the given {@code audioPlayer}, registering it first if needed.
     *
     * @param audioPlayer        Audio player whose theoretical state to update
     * @param currentSource      Current source
     * @param currentCollection  Current collection
     * @param currentTrack       Current track
     * @param currentFavoriteIndex    Current favorite index
     * @param currentPlayerState Current player state
     * @return Theoretical player state of given {@code audioPlayer}
     */
    public TheoreticalPlayerState updateTheoreticalPlayerState(AudioPlayer audioPlayer,
                                                               AudioSource currentSource,
                                                               AudioCollection currentCollection,
                                                               AudioTrack currentTrack,
                                                               Byte currentFavoriteIndex,
                                                               PlayerState currentPlayerState) {
        TheoreticalPlayerState theoreticalPlayerState;
        // All five fields are set under one lock on this instance, so concurrent calls of this
        // method don't interleave their fields. Unlike the addPlayer overload, this also sets the
        // favorite index.
        synchronized (this) {
            theoreticalPlayerState = getTheoreticalPlayerState(audioPlayer);
            if (theoreticalPlayerState != null) {
                theoreticalPlayerState.setCurrentSource(currentSource);
                theoreticalPlayerState.setCurrentCollection(currentCollection);
                theoreticalPlayerState.setCurrentTrack(currentTrack);
                theoreticalPlayerState.setCurrentFavoriteIndex(currentFavoriteIndex);
                theoreticalPlayerState.setCurrentPlayerState(currentPlayerState);
            }
        }
        return theoreticalPlayerState;
    }

    /**
     * Caches the theoretical player state as property of the audio player itself.
     *
     * @param audioPlayer     Audio player to cache theoretical state for
     * @param theoreticalPlayerState Theoretical player state to cache
     */
    private void cache(AudioPlayer audioPlayer, TheoreticalPlayerState theoreticalPlayerState) {
        audioPlayer.setTheoreticalPlayerState(theoreticalPlayerState);
    }

    /**
     * Checks whether in an observed system state, a stop/off or pause was requested meanwhile. This is defined
     * as the current state being a stop/off or pause request or confirmation while the initial state wasn't
     * already that request or confirmation.
     *
     * @param current Theoretical system state
     * @param initial Snapshot of initial theoretical system state
     * @return Whether a stop or cancel was requested meanwhile
     */
    public static boolean stopOrCancelWasRequestedDuringConversation(PlayerState current, PlayerState initial) {
        return current == PlayerState.STOP_OR_OFF_REQUESTED && initial != PlayerState.STOP_OR_OFF_REQUESTED ||
                current == PlayerState.STOPPED_OR_OFF_CONFIRMED && initial != PlayerState.STOP_OR_OFF_REQUESTED && initial != PlayerState.STOPPED_OR_OFF_CONFIRMED ||
                current == PlayerState.PAUSE_REQUESTED && initial != PlayerState.PAUSE_REQUESTED ||
                current == PlayerState.PAUSED_CONFIRMED && initial != PlayerState.PAUSE_REQUESTED && initial != PlayerState.PAUSED_CONFIRMED;
    }

    /**
     * Checks whether in an observed system state, a play or load was requested meanwhile. This is defined
     * as the current state being a play request, play confirmation or loading while the initial state wasn't
     * already that.
     *
     * @param current Theoretical system state
     * @param initial Snapshot of initial theoretical system state
     * @return Whether a play or load was requested meanwhile
     */
    public static boolean playOrLoadWasRequestedDuringConversation(PlayerState current, PlayerState initial) {
        // LOADING counts only when it was not already the initial state. For example, LOADING
        // followed by PLAY_REQUESTED counts, but LOADING followed by LOADING does not.
        return current == PlayerState.PLAY_REQUESTED && initial != PlayerState.PLAY_REQUESTED ||
                current == PlayerState.PLAYING_CONFIRMED && initial != PlayerState.PLAY_REQUESTED && initial != PlayerState.PLAYING_CONFIRMED ||
                current == PlayerState.LOADING && initial != PlayerState.LOADING;
    }

    /**
     * Returns the internal collection for audio players.
     *
     * @return Internal collection for audio players.
     */
    public AudioPlayerCollection getAudioPlayerCollection() {
        return audioPlayerCollection;
    }

    /**
     * Returns the internal collection for audio sources.
     *
     * @return Internal collection for audio sources.
     */
    public AudioSourceCollection getAudioSourceCollection() {
        return audioSourceCollection;
    }

    /**
     * Inner class, so its setters can reach the states of group members and of the group itself
     * through the outer getTheoreticalPlayerState.
     */
    public class TheoreticalPlayerState {

        private AudioPlayer audioPlayer;

        private AudioSource currentSource;

        private AudioSource lastSourceChange;

        private AudioCollection currentCollection;

        private AudioTrack currentTrack;

        private Byte currentFavoriteIndex;

        private TheoreticalPlayerVolumeTracker theoreticalPlayerVolumeTracker;

        private Boolean muted;

        private AudioGroup currentGroup;

        private PlayerState currentPlayerState;

        @SuppressWarnings("ConstantConditions")
        private TheoreticalPlayerState(AudioPlayer audioPlayer,
                                       AudioSource currentSource,
                                       AudioCollection currentCollection,
                                       AudioTrack currentTrack,
                                       PlayerState currentPlayerState,
                                       Byte currentFavoriteIndex,
                                       Integer currentVolume,
                                       Boolean muted,
                                       AudioGroup currentGroup) {
            this.audioPlayer = audioPlayer;
            this.currentSource = currentSource;
            // The last source change starts equal to the initial source.
            this.lastSourceChange = currentSource;
            this.currentCollection = currentCollection;
            this.currentTrack = currentTrack;
            this.currentFavoriteIndex = currentFavoriteIndex;
            // A missing volume starts the tracker at 0.
            this.theoreticalPlayerVolumeTracker = new TheoreticalPlayerVolumeTracker(currentVolume == null ? 0 : currentVolume);
            this.muted = muted;
            this.currentGroup = currentGroup;
            this.currentPlayerState = currentPlayerState;
        }

        public void setCurrentState(AudioSource currentSource,
                                    AudioCollection currentCollection,
                                    AudioTrack currentTrack,
                                    PlayerState currentPlayerState) {
            setCurrentSource(currentSource);
            setCurrentCollection(currentCollection);
            setCurrentTrack(currentTrack);
            setCurrentPlayerState(currentPlayerState);
        }

        public void confirmCurrentVolume(Integer volume) {
            // A null confirmation is treated as volume 0.
            theoreticalPlayerVolumeTracker.ackVolume(volume == null ? 0 : volume);
        }

        /**
         * Changing the source also resets lastSourceChange to the same value. setLastSourceChange
         * is needed to make them differ.
         */
        private void blindlySetCurrentSource(AudioSource currentSource) {
            this.currentSource = currentSource;
            this.lastSourceChange = currentSource;
        }

        private void blindlySetLastSourceChange(AudioSource lastSourceChange) {
            this.lastSourceChange = lastSourceChange;
        }

        private void blindlySetCurrentCollection(AudioCollection currentCollection) {
            this.currentCollection = currentCollection;
        }

        private void blindlySetCurrentTrack(AudioTrack currentTrack) {
            this.currentTrack = currentTrack;
        }

        private void blindlySetCurrentPlayerState(PlayerState currentPlayerState) {
            if (this.currentPlayerState != currentPlayerState) {
                Logger.info("Player state for '" + audioPlayer + "' changed to " + (currentPlayerState == null ? null : currentPlayerState.name()));
            }
            this.currentPlayerState = currentPlayerState;
        }

        private void blindlySetCurrentFavoriteIndex(Byte currentFavoriteIndex) {
            this.currentFavoriteIndex = currentFavoriteIndex;
        }

        private void blindlySetCurrentVolume(Integer currentVolume) {
            this.theoreticalPlayerVolumeTracker.volumeRequested(currentVolume);
        }

        private void blindlySetMuted(Boolean muted) {
            this.muted = muted;
        }

        public AudioPlayer getAudioPlayer() {
            return audioPlayer;
        }

        public AudioSource getCurrentSource() {
            return currentSource;
        }

        /**
         * The same routing is used by every setter below. A group writes straight into each
         * member's state without re-routing, and leaves its own fields untouched. An ungrouped
         * player or a group leader writes its own state. Any other member forwards to its group,
         * so all members of a group stay consistent. Members without a state yet are registered on
         * the way.
         */
        public void setCurrentSource(AudioSource currentSource) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetCurrentSource(currentSource);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetCurrentSource(currentSource);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setCurrentSource(currentSource);
            }
        }

        public AudioSource getLastSourceChange() {
            return lastSourceChange;
        }

        public void setLastSourceChange(AudioSource lastSourceChange) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetLastSourceChange(lastSourceChange);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetLastSourceChange(lastSourceChange);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setLastSourceChange(lastSourceChange);
            }
        }

        public AudioCollection getCurrentCollection() {
            return currentCollection;
        }

        public void setCurrentCollection(AudioCollection currentCollection) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetCurrentCollection(currentCollection);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetCurrentCollection(currentCollection);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setCurrentCollection(currentCollection);
            }
        }

        public AudioTrack getCurrentTrack() {
            return currentTrack;
        }

        public void setCurrentTrack(AudioTrack currentTrack) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetCurrentTrack(currentTrack);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetCurrentTrack(currentTrack);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setCurrentTrack(currentTrack);
            }
        }

        public PlayerState getCurrentPlayerState() {
            return currentPlayerState;
        }

        public void setCurrentPlayerState(PlayerState currentPlayerState) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetCurrentPlayerState(currentPlayerState);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetCurrentPlayerState(currentPlayerState);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setCurrentPlayerState(currentPlayerState);
            }
        }

        public Byte getCurrentFavoriteIndex() {
            return currentFavoriteIndex;
        }

        public void setCurrentFavoriteIndex(Byte currentFavoriteIndex) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetCurrentFavoriteIndex(currentFavoriteIndex);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetCurrentFavoriteIndex(currentFavoriteIndex);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setCurrentFavoriteIndex(currentFavoriteIndex);
            }
        }

        public Integer getCurrentVolume() {
            return theoreticalPlayerVolumeTracker.currentTheoreticalVolume();
        }

        public void setCurrentVolume(Integer currentVolume) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetCurrentVolume(currentVolume);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetCurrentVolume(currentVolume);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setCurrentVolume(currentVolume);
            }
        }

        /**
         * An unknown (null) mute state reads as not muted.
         */
        public boolean isMuted() {
            return muted != null && muted;
        }

        public void setMuted(Boolean muted) {
            if (audioPlayer instanceof AudioGroup) {
                for (Object member : ((AudioGroup) audioPlayer).getMembers()) {
                    TheoreticalPlayerState memberState = getTheoreticalPlayerState((AudioPlayer) member);
                    memberState.blindlySetMuted(muted);
                }
            } else if (currentGroup == null || audioPlayer.equals(currentGroup.getLeader())) {
                blindlySetMuted(muted);
            } else {
                getTheoreticalPlayerState((AudioPlayer) currentGroup).setMuted(muted);
            }
        }

        public AudioGroup getCurrentGroup() {
            return currentGroup;
        }

        /**
         * Only leaving a group (null while in one) removes a non-leader from the group's member
         * list. The leader stays a member. Switching directly to another group removes nothing.
         */
        public void setCurrentGroup(AudioGroup newGroup) {
            if (newGroup == null && currentGroup != null) {
                if (!audioPlayer.equals(currentGroup.getLeader())) {
                    currentGroup.getMembers().remove(audioPlayer);
                }
            }
            this.currentGroup = newGroup;
        }

    }

    /**
     * Tracks volumes requested but not yet confirmed by the device, oldest first. The head is the
     * baseline the requests started from, and the last element is the theoretical volume. The list
     * is never empty: the constructor adds one entry and ackVolume always leaves at least one.
     */
    static class TheoreticalPlayerVolumeTracker {

        private List unackedVolumes = new LinkedList();

        TheoreticalPlayerVolumeTracker(int startVolume) {
            unackedVolumes.add(startVolume);
        }

        /**
         * Drops entries from the head until the confirmed volume is found, keeping at least one.
         * For example, [10, 20, 30] acked with 20 gives [30], and acked with 10 gives [20, 30]. A
         * volume that matches nothing, such as 25, drains the list to [30], which is then replaced
         * by [25], so pending requests are discarded and the device value wins.
         */
        void ackVolume(int volume) {
            Iterator iterator = unackedVolumes.iterator();
            while (unackedVolumes.size() >= 2) {
                int unackedVolume = (Integer) iterator.next();
                iterator.remove();
                if (unackedVolume == volume) {
                    return;
                }
            }
            // Only one entry is left here. If it differs from the confirmed volume, the
            // confirmation replaces it.
            if (unackedVolumes.size() == 1) {
                if (volume != ((Integer) unackedVolumes.get(0))) {
                    unackedVolumes.clear();
                    unackedVolumes.add(volume);
                }
            }
        }

        void volumeRequested(int volume) {
            unackedVolumes.add(volume);
        }

        /**
         * Never fails on an empty list, because the tracker always holds at least one entry.
         */
        int currentTheoreticalVolume() {
            return (Integer) unackedVolumes.get(unackedVolumes.size() - 1);
        }

    }

    @SuppressWarnings("CollectionDeclaredAsConcreteClass")
    public class AudioPlayerCollection {

        /**
         * Ordered by AudioPlayerComparator. Duplicates are decided by that comparator, not by
         * equals.
         */
        private Set audioPlayers = new TreeSet(AudioPlayerComparator.getInstance());

        AudioPlayerCollection() {
        }

        private boolean add(AudioPlayer audioPlayer) {
            return audioPlayers.add(audioPlayer);
        }

        /**
         * Returns the live set, not a copy.
         */
        public Set getAudioPlayers() {
            return audioPlayers;
        }

        /**
         * Linear scan on exact name. Returns null when no player matches.
         */
        AudioPlayer findPlayer(String name) {
            for (Object o : audioPlayers) {
                AudioPlayer audioPlayer = (AudioPlayer) o;
                if (audioPlayer.getName().equals(name)) {
                    return audioPlayer;
                }
            }
            return null;
        }

    }

    @SuppressWarnings("CollectionDeclaredAsConcreteClass")
    public class AudioSourceCollection {

        /**
         * Keyed by source name in natural String order, with one set of sources per name. A null
         * name makes TreeMap throw a NullPointerException.
         */
        private Map audioSources = new TreeMap();

        AudioSourceCollection() {
        }

        private boolean add(AudioSource audioSource) {
            Set audioSourceSet = (Set) audioSources.get(audioSource.getName());
            if (audioSourceSet == null) {
                // Within one name, sources are deduplicated and ordered by AudioSourceComparator.
                audioSourceSet = new TreeSet(AudioSourceComparator.getInstance());
                audioSources.put(audioSource.getName(), audioSourceSet);
            }
            return audioSourceSet.add(audioSource);
        }

        /**
         * Returns a new flat list on every call, grouped by name in name order.
         */
        public Collection getAudioSources() {
            List list = new LinkedList();
            for (Object audioSourceSet : audioSources.values()) {
                list.addAll((Set) audioSourceSet);
            }
            return list;
        }

    }

}
