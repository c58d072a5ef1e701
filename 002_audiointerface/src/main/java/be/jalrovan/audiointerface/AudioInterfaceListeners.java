/*
 * Builds the default listeners that keep the shared TheoreticalState in step with events from the
 * audio system and answer them by scheduling follow-up query commands through
 * AudioInterface.execute. AudioInterface keeps the returned list and registers each entry on its
 * communicator, so these handlers run whenever a matching event arrives. Replies to the scheduled
 * commands come back as further events, such as CurrentTrackDetailsEvent or VolumeEvent, and are
 * handled by other listeners in the same list. A static flag shared by all instances ensures the
 * one-off browse cache load runs only while it is still false.
 */
package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.FindAudioSourcesCommand;
import be.jalrovan.audiointerface.command.GetCurrentPlayerStateCommand;
import be.jalrovan.audiointerface.command.GetCurrentTrackDetailsCommand;
import be.jalrovan.audiointerface.command.GetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.InvalidAudioSource;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioDiscardedEvent;
import be.jalrovan.audiointerface.event.AudioDuplexEventListener;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.AudioSystemUnderLoadEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.event.ImpostorEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.NewAudioSourcesEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.ReconnectPlayerEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.util.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class AudioInterfaceListeners {

    /**
     * Static, so it is shared by every AudioInterface in the same class loader; loadCache sets it
     * to true and nothing shown resets it.
     */
    private static boolean cacheLoaded;


    /**
     * Only static factory methods are used, so no instance is ever created.
     */
    private AudioInterfaceListeners() {
    }

    /**
     * The list order is the order in which AudioInterface.setCommunicator removes and re-registers
     * the listeners; lowMessageRateDuration is used only by the under-load listener.
     */
    static List initDefaultAudioEventListeners(AudioInterface audioInterface, Collection audioSources, TheoreticalState theoreticalState, long lowMessageRateDuration) {

        // setCommunicator casts every entry to AudioEventListener, so each factory below must
        // return one, including those declared to return Object.
        List defaultAudioEventListeners = new LinkedList();
        defaultAudioEventListeners.add(trackChangedEventListener(audioInterface));
        defaultAudioEventListeners.add(audioPlayersEventListener(audioInterface, theoreticalState, audioSources));
        defaultAudioEventListeners.add(audioSourcesEventListener(theoreticalState));
        defaultAudioEventListeners.add(newAudioSourcesEventListener(audioInterface));
        defaultAudioEventListeners.add(currentTrackDetailsEventListener(audioInterface, theoreticalState));
        defaultAudioEventListeners.add(volumeEventListener(audioInterface, theoreticalState));
        defaultAudioEventListeners.add(errorEventListener());
        defaultAudioEventListeners.add(playerStateEventListener(audioInterface, theoreticalState));
        defaultAudioEventListeners.add(groupEventListener(theoreticalState));
        defaultAudioEventListeners.add(impostorListener(audioInterface));
        defaultAudioEventListeners.add(playerDiscartedListener(audioInterface));
        defaultAudioEventListeners.add(audioPlayerUnderLoadEventListener(audioInterface, lowMessageRateDuration));

        return defaultAudioEventListeners;
    }


    /**
     * A track change triggers a query for the new track details; the reply is stored by the
     * current track details listener.
     */
    private static AudioEventListener trackChangedEventListener(AudioInterface audioInterface) {
        return new AudioEventListener(TrackChangedEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                audioInterface.execute(new GetCurrentTrackDetailsCommand(((TrackChangedEvent) audioEvent).getAudioPlayer()));
            }
        };
    }

    /**
     * This listener is a duplex listener because setCommunicator hands it the communicator as
     * eventManagerComponent, which it needs in order to fire player events of its own. For
     * example, if players A and B are reported and only A is new, then A gets a
     * NewAudioPlayerEvent and B gets a ReconnectPlayerEvent. Both players get track, state and
     * volume queries and are marked as trusted.
     */
    private static AudioDuplexEventListener audioPlayersEventListener(AudioInterface audioInterface, TheoreticalState theoreticalState, Collection audioSources) {
        return new AudioDuplexEventListener(AudioPlayersEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                Logger.debug("Discovered " + ((AudioPlayersEvent) audioEvent).getAudioPlayers().length + " players");

                AudioPlayersEvent audioPlayersEvent = (AudioPlayersEvent) audioEvent;

                //update the theoretical state and get the players that were added
                AudioPlayer[] addedPlayers = theoreticalState.updatePlayers(audioPlayersEvent.getAudioPlayers());

                //first work with newly added players
                for (AudioPlayer audioPlayer : addedPlayers) {
                    // Players that updatePlayers reports as added are announced as new before any
                    // reconnect events are fired.
                    eventManagerComponent.fireEvent(new NewAudioPlayerEvent(audioPlayer));
                    audioInterface.execute(new GetCurrentTrackDetailsCommand(audioPlayer));
                    audioInterface.execute(new GetCurrentPlayerStateCommand(audioPlayer));
                    audioInterface.execute(new GetVolumeCommand(audioPlayer));
                    audioInterface.audioPlayerTrusted(audioPlayer);
                }

                //then work with all reported players, announcing a reconnect for the already known ones
                List collection = Arrays.asList(addedPlayers);
                for (AudioPlayer audioPlayer : audioPlayersEvent.getAudioPlayers()) {
                    // Membership is decided by AudioPlayer.equals through List.contains, so a
                    // reported player counts as known unless it equals one of the added players.
                    if (!collection.contains(audioPlayer)) {
                        eventManagerComponent.fireEvent(new ReconnectPlayerEvent(audioPlayer));
                    }
                    audioInterface.execute(new GetCurrentTrackDetailsCommand(audioPlayer));
                    audioInterface.execute(new GetCurrentPlayerStateCommand(audioPlayer));
                    audioInterface.execute(new GetVolumeCommand(audioPlayer));
                    audioInterface.audioPlayerTrusted(audioPlayer);

                }

                // The cache is loaded only when all of the following hold: caching is enabled, no
                // load has run yet, at least one player was reported and at least one source is
                // configured. Browse commands are built for the first reported player only.
                if (audioInterface.isBrowseCacheEnabled() && !cacheLoaded && ((AudioPlayersEvent) audioEvent).getAudioPlayers().length > 0 && !audioSources.isEmpty())
                    loadCache(audioInterface, ((AudioPlayersEvent) audioEvent).getAudioPlayers()[0], (AudioSource[]) audioSources.toArray(new AudioSource[audioSources.size()]));
            }
        };
    }

    /**
     * Forwards the discovered sources to TheoreticalState.updateSources; nothing else is
     * scheduled.
     */
    private static AudioEventListener audioSourcesEventListener(TheoreticalState theoreticalState) {
        return new AudioEventListener(AudioSourcesEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                Logger.debug("Discovered " + ((AudioSourcesEvent) audioEvent).getAudioSources().length + " sources");
                theoreticalState.updateSources(((AudioSourcesEvent) audioEvent).getAudioSources());
            }
        };
    }

    /**
     * The event carries nothing that is used; it only triggers a fresh FindAudioSourcesCommand.
     */
    private static AudioEventListener newAudioSourcesEventListener(AudioInterface audioInterface) {
        return new AudioEventListener(NewAudioSourcesEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                audioInterface.execute(new FindAudioSourcesCommand());
            }
        };
    }

    private static AudioEventListener currentTrackDetailsEventListener(AudioInterface audioInterface, TheoreticalState theoreticalState) {
        return new AudioEventListener(CurrentTrackDetailsEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                CurrentTrackDetailsEvent currentTrackDetailsEvent = (CurrentTrackDetailsEvent) audioEvent;

                // An invalid source triggers a new source search, but it is still written into the
                // player state below.
                if (currentTrackDetailsEvent.getAudioSource() instanceof InvalidAudioSource) {
                    Logger.warn("Received new current track details for player " + currentTrackDetailsEvent.getAudioPlayer().getName() + " but the audio source is invalid");
                    audioInterface.execute(new FindAudioSourcesCommand());
                }

                // Source and track are set under the TheoreticalState lock, so any code that
                // synchronizes on the same object sees both values from one event together.
                synchronized (theoreticalState) {
                    TheoreticalState.TheoreticalPlayerState theoreticalPlayerState = theoreticalState.getTheoreticalPlayerState(((CurrentTrackDetailsEvent) audioEvent).getAudioPlayer());
                    theoreticalPlayerState.setCurrentSource(((CurrentTrackDetailsEvent) audioEvent).getAudioSource());
                    theoreticalPlayerState.setCurrentTrack(((CurrentTrackDetailsEvent) audioEvent).getAudioTrack());
                }
            }
        };
    }


    private static AudioEventListener volumeEventListener(AudioInterface audioInterface, TheoreticalState theoreticalState) {
        return new AudioEventListener(VolumeEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {

                // A negative volume counts as unknown and is queried again; 0 is accepted as a
                // real volume. The mute flag is taken either way.
                if (((VolumeEvent) audioEvent).getVolume() >= 0) {
                    synchronized (theoreticalState) {
                        TheoreticalState.TheoreticalPlayerState theoreticalPlayerState = theoreticalState.getTheoreticalPlayerState(((VolumeEvent) audioEvent).getAudioPlayer());
                        theoreticalPlayerState.confirmCurrentVolume(((VolumeEvent) audioEvent).getVolume());
                        theoreticalPlayerState.setMuted(((VolumeEvent) audioEvent).isMuted());

                    }
                } else {
                    synchronized (theoreticalState) {
                        theoreticalState.getTheoreticalPlayerState(((VolumeEvent) audioEvent).getAudioPlayer()).setMuted(((VolumeEvent) audioEvent).isMuted());
                    }
                    // Each event with a negative volume schedules another query, so a player keeps
                    // being asked until it reports a volume of zero or more.
                    audioInterface.execute(new GetVolumeCommand(((VolumeEvent) audioEvent).getAudioPlayer()));
                }

            }
        };
    }


    /**
     * Logs the message and player and takes no other action.
     */
    private static AudioEventListener errorEventListener() {
        return new AudioEventListener(ErrorEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                Logger.warn("Received error from audio system: " + ((ErrorEvent) audioEvent).getMessage()
                        + " (player: " + ((ErrorEvent) audioEvent).getAudioPlayer() + ")");
                // nothing to do here
            }
        };
    }

    private static AudioEventListener playerStateEventListener(AudioInterface audioInterface, TheoreticalState theoreticalState) {
        return new AudioEventListener(PlayerStateEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                // Every reported state is stored. Only PLAYING_CONFIRMED additionally asks for the
                // current track details.
                theoreticalState.getTheoreticalPlayerState(((PlayerStateEvent) audioEvent).getAudioPlayer()).setCurrentPlayerState(((PlayerStateEvent) audioEvent).getCurrentState());

                if (((PlayerStateEvent) audioEvent).getCurrentState() == PlayerState.PLAYING_CONFIRMED) {
                    audioInterface.execute(new GetCurrentTrackDetailsCommand(((PlayerStateEvent) audioEvent).getAudioPlayer()));
                }
            }
        };
    }

    /**
     * Each member of each group has its current group set to that group. A player listed in
     * several groups keeps the last one iterated.
     */
    private static AudioEventListener groupEventListener(TheoreticalState theoreticalState) {
        return new AudioEventListener(GroupEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                for (AudioGroup group : ((GroupEvent) audioEvent).getGroups()) {
                    for (Object member : group.getMembers()) {
                        theoreticalState.getTheoreticalPlayerState((AudioPlayer) member).setCurrentGroup(group);
                    }
                }
            }
        };
    }

    /**
     * Passes the impostor's URI as a string to AudioInterface.impostorDiscovered, which forwards
     * it to the communicator's onImpostorFound.
     */
    private static Object impostorListener(AudioInterface audioInterface) {
        return new AudioEventListener(ImpostorEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                Logger.info("Received Imposter for audio system: " + audioInterface.toString());
                audioInterface.impostorDiscovered(((ImpostorEvent) audioEvent).getAddress().getUri().toString());
            }
        };
    }

    /**
     * Handles a discarded event only when its class is exactly AudioPlayersEvent, so subclasses
     * are ignored. For a discarded player list with players [X, Y], X's URI is reported as an
     * impostor; an empty list is ignored.
     */
    private static Object playerDiscartedListener(AudioInterface audioInterface) {
        return new AudioEventListener(AudioDiscardedEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                Logger.info("Received Discarded onAudioEvent for audio system: " + audioInterface.toString());
                AudioDiscardedEvent discardEvent = ((AudioDiscardedEvent) audioEvent);
                if (discardEvent.getDiscaredEvent().getClass() != AudioPlayersEvent.class)
                    return;
                AudioPlayersEvent audioPlayerEvent = (AudioPlayersEvent) discardEvent.getDiscaredEvent();
                if (audioPlayerEvent.getAudioPlayers().length == 0)
                    return;
                // Only the first player's URI is used; any other players in the discarded event
                // are not reported.
                audioInterface.impostorDiscovered(audioPlayerEvent.getAudioPlayers()[0].getUri());
            }
        };
    }

    /**
     * Each under-load event counts as one low-rate request. AudioInterface.activateLowMessageRate
     * suspends the command processor when two requests arrive within its configured interval.
     */
    private static AudioEventListener audioPlayerUnderLoadEventListener(AudioInterface audioInterface, long lowMessageRateDuration) {
        return new AudioEventListener(AudioSystemUnderLoadEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                audioInterface.activateLowMessageRate(lowMessageRateDuration);
            }
        };
    }


    /**
     * Schedules the browse command of each source for the given player and skips sources that
     * return null. The flag is set afterwards even when no command was scheduled, so later player
     * events never retry the load.
     */
    private static void loadCache(AudioInterface audioInterface, AudioPlayer audioPlayer, AudioSource[] audioSources) {
        for (AudioSource audioSource : audioSources) {
            ExecutableCommand browseCommand = audioSource.getBrowseCommand(audioPlayer);
            if (browseCommand != null)
                audioInterface.execute(browseCommand);
        }
        cacheLoaded = true;

    }


}
