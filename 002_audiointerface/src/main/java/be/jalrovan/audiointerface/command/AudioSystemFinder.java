/*
 * Turns find commands into outgoing messages. Each method asks the MessageFactory for envelopes,
 * sets the requesting command as originator on every envelope, and sends the array through the
 * Communicator. The collection and track lookups first check a browse cache. When caching is
 * enabled, the cache has not expired and a cached array exists, they fire an AudioCollectionsEvent
 * or AudioTracksEvent built from that array and send nothing. The cached arrays are only ever
 * assigned by the listeners that enableCollectionAndTrackCache registers, so until it is called
 * they stay null and every lookup goes out as a message. When the inherited verifier rejects the
 * command, a lookup sends nothing and returns false.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.AudioTracksEvent;

class AudioSystemFinder extends AudioSystemPropertyVerifier {

    private Communicator communicator;
    private MessageFactory messageFactory;
    /**
     * Last collections array stored from an AudioCollectionsEvent. It is shared by all four
     * collection lookups, whatever player, source or collection they target.
     */
    private AudioCollection[] cachedAudioCollections;
    /**
     * Last tracks array stored from an AudioTracksEvent. It is shared by both track lookups.
     */
    private AudioTrack[] cachedAudioTracks;

    AudioSystemFinder(Interpreter translator, CommandProcessor commandProcessor, Communicator communicator, MessageFactory messageFactory) {
        super(translator, commandProcessor);
        this.communicator = communicator;
        this.messageFactory = messageFactory;
    }

    /**
     * Needs no verification, so it always sends and returns true.
     */
    boolean findAudioPlayers(Command source) {
        MessageEnvelope[] messages = messageFactory.createFindPlayersMessage();
        for (int i = 0; i < messages.length; i++) {
            messages[i].setOriginator(source);
        }
        communicator.sendMessage(messages);
        return true;
    }

    /**
     * Like findAudioPlayers, it needs no verification and always returns true.
     */
    boolean findAudioSources(Command source) {
        MessageEnvelope[] messages = messageFactory.createFindAudioSourcesMessage();
        for (int i = 0; i < messages.length; i++) {
            messages[i].setOriginator(source);
        }
        communicator.sendMessage(messages);
        return true;
    }

    boolean findAudioCollections(FindAudioCollectionsCommand findAudioCollectionsCommand) {
        // This is the negated cache-hit test. A hit needs caching enabled, the cache not expired
        // and a non-null cached array. For example, if caching is enabled and unexpired but
        // nothing has been cached yet, a request is sent.
        if (!(communicator.isBrowseCachingEnabled() && !communicator.isCacheExpired() && cachedAudioCollections != null)) {
            // If verification fails, nothing is sent and false is returned to the caller.
            if (verifyPlayerAndSourceOrSchedule(findAudioCollectionsCommand)) {
                MessageEnvelope[] messages = messageFactory.createFindCollectionsMessage(findAudioCollectionsCommand.getAudioPlayer(), findAudioCollectionsCommand.getAudioSource());
                for (int i = 0; i < messages.length; i++) {
                    messages[i].setOriginator(findAudioCollectionsCommand);
                }
                communicator.sendMessage(messages);
                return true;
            } else {
                return false;
            }
        } else {
            // On a cache hit, the whole cached array is fired as one event.
            communicator.fireEvent(new AudioCollectionsEvent(cachedAudioCollections));
            return true;
        }
    }

    boolean findAudioCollection(FindAudioCollectionCommand findAudioCollectionCommand) {
        // Uses the same cache test as findAudioCollections.
        if (!(communicator.isBrowseCachingEnabled() && !communicator.isCacheExpired() && cachedAudioCollections != null)) {
            if (verifyPlayerAndSourceOrSchedule(findAudioCollectionCommand)) {
                MessageEnvelope[] messages = messageFactory.createFindCollectionMessage(findAudioCollectionCommand.getAudioPlayer(), findAudioCollectionCommand.getAudioSource(), findAudioCollectionCommand.getCollectionName());
                for (int i = 0; i < messages.length; i++) {
                    messages[i].setOriginator(findAudioCollectionCommand);
                }
                communicator.sendMessage(messages);
                return true;
            } else {
                return false;
            }
        } else {
            // The cached array is fired whole; the requested collection name is not applied to it.
            communicator.fireEvent(new AudioCollectionsEvent(cachedAudioCollections));
            return true;
        }
    }

    boolean findSubCollections(FindSubCollectionsCommand findSubCollectionsCommand) {
        if (!(communicator.isBrowseCachingEnabled() && !communicator.isCacheExpired() && cachedAudioCollections != null)) {
            // Sub-collection lookups also need the parent collection verified, not just the player
            // and source.
            if (verifyPlayerAndSourceAndCollectionOrSchedule(findSubCollectionsCommand)) {
                MessageEnvelope[] messages = messageFactory.createFindSubCollectionsMessage(findSubCollectionsCommand.getAudioPlayer(), findSubCollectionsCommand.getAudioSource(), findSubCollectionsCommand.getAudioCollection());
                for (int i = 0; i < messages.length; i++) {
                    messages[i].setOriginator(findSubCollectionsCommand);
                }
                communicator.sendMessage(messages);
                return true;
            } else {
                return false;
            }
        } else {
            // On a cache hit, this fires the same cached collections array as the top-level
            // lookups.
            communicator.fireEvent(new AudioCollectionsEvent(cachedAudioCollections));
            return true;
        }
    }

    boolean findSubCollection(FindSubCollectionCommand findSubCollectionCommand) {
        if (!(communicator.isBrowseCachingEnabled() && !communicator.isCacheExpired() && cachedAudioCollections != null)) {
            if (verifyPlayerAndSourceAndCollectionOrSchedule(findSubCollectionCommand)) {
                MessageEnvelope[] messages = messageFactory.createFindSubCollectionMessage(findSubCollectionCommand.getAudioPlayer(), findSubCollectionCommand.getAudioSource(), findSubCollectionCommand.getAudioCollection(), findSubCollectionCommand.getSubCollectionName());
                for (int i = 0; i < messages.length; i++) {
                    messages[i].setOriginator(findSubCollectionCommand);
                }
                communicator.sendMessage(messages);
                return true;
            } else {
                return false;
            }
        } else {
            // Fires the whole cached collections array; the requested sub-collection name is not
            // applied to it.
            communicator.fireEvent(new AudioCollectionsEvent(cachedAudioCollections));
            return true;
        }
    }

    boolean findAudioTracks(FindAudioTracksCommand findAudioTracksCommand) {
        // Track lookups test the track cache only.
        if (!(communicator.isBrowseCachingEnabled() && !communicator.isCacheExpired() && cachedAudioTracks != null)) {
            if (verifyPlayerAndSourceAndCollectionOrSchedule(findAudioTracksCommand)) {
                // A null collection selects the two-argument overload, which carries no
                // collection.
                if (findAudioTracksCommand.getAudioCollection() != null) {
                    MessageEnvelope[] messages = messageFactory.createFindTracksMessage(findAudioTracksCommand.getAudioPlayer(), findAudioTracksCommand.getAudioSource(), findAudioTracksCommand.getAudioCollection());
                    for (int i = 0; i < messages.length; i++) {
                        messages[i].setOriginator(findAudioTracksCommand);
                    }
                    communicator.sendMessage(messages);
                } else {
                    MessageEnvelope[] messages = messageFactory.createFindTracksMessage(findAudioTracksCommand.getAudioPlayer(), findAudioTracksCommand.getAudioSource());
                    for (int i = 0; i < messages.length; i++) {
                        messages[i].setOriginator(findAudioTracksCommand);
                    }
                    communicator.sendMessage(messages);
                }
                return true;
            } else {
                return false;
            }
        } else {
            // On a cache hit, the whole cached tracks array is fired.
            communicator.fireEvent(new AudioTracksEvent(cachedAudioTracks));
            return true;
        }
    }

    boolean findAudioTrack(FindAudioTrackCommand findAudioTrackCommand) {
        if (!(communicator.isBrowseCachingEnabled() && !communicator.isCacheExpired() && cachedAudioTracks != null)) {
            // Verification covers the collection as well, even though the collection is then
            // passed to the factory unchecked.
            if (verifyPlayerAndSourceAndCollectionOrSchedule(findAudioTrackCommand)) {
                MessageEnvelope[] messages = messageFactory.createFindTrackMessage(findAudioTrackCommand.getAudioPlayer(), findAudioTrackCommand.getAudioSource(), findAudioTrackCommand.getAudioCollection(), findAudioTrackCommand.getTitle(), findAudioTrackCommand.getArtist(), findAudioTrackCommand.getAlbum());
                for (int i = 0; i < messages.length; i++) {
                    messages[i].setOriginator(findAudioTrackCommand);
                }
                communicator.sendMessage(messages);
                return true;
            } else {
                return false;
            }
        } else {
            // On a cache hit, the cached tracks are fired without applying the title, artist or
            // album.
            communicator.fireEvent(new AudioTracksEvent(cachedAudioTracks));
            return true;
        }
    }

    /**
     * Keeps the last received collections and tracks so browse requests can be answered from the cache.
     */
    void enableCollectionAndTrackCache() {
        // The check compares references. If an event carries the very array already cached, such
        // as one fired from this cache, nothing is stored and cacheRefreshed is not called. For
        // example, a second AudioCollectionsEvent with a new array of equal content still counts
        // as a refresh.
        communicator.registerAudioEventListener(new AudioEventListener(new Class[]{AudioCollectionsEvent.class}) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                if (cachedAudioCollections != ((AudioCollectionsEvent) audioEvent).getAudioCollections()) {
                    cachedAudioCollections = ((AudioCollectionsEvent) audioEvent).getAudioCollections();
                    communicator.cacheRefreshed();
                }
            }
        });

        // Mirrors the collections listener for tracks, using the same reference check before
        // calling cacheRefreshed.
        communicator.registerAudioEventListener(new AudioEventListener(new Class[]{AudioTracksEvent.class}) {
            @Override
            public void onAudioEvent(AudioEvent audioEvent) {
                if (cachedAudioTracks != ((AudioTracksEvent) audioEvent).getAudioTracks()) {
                    cachedAudioTracks = ((AudioTracksEvent) audioEvent).getAudioTracks();
                    communicator.cacheRefreshed();
                }
            }
        });
    }

    /**
     * The group info request is built without any player, and the method always returns true.
     */
    boolean findGroupInfo(Command source) {
        MessageEnvelope[] messages = messageFactory.createFindGoupInfoMessage();
        for (int i = 0; i < messages.length; i++) {
            messages[i].setOriginator(source);
        }
        communicator.sendMessage(messages);
        return true;
    }
}
