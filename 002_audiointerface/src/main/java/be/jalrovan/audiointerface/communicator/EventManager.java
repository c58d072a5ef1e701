/*
 * Dispatches audio events to listeners and filters that are registered under event class names,
 * with a separate lock for each of the two maps. Delivery matches the event's exact runtime class
 * name, so a listener registered for a supertype does not receive subclass events. fire copies the
 * listener list, lets filters for the same class veto the event and replace it with a discarded
 * event, and then calls each listener outside the lock, logging any exception it throws.
 */
package be.jalrovan.audiointerface.communicator;

import be.jalrovan.audiointerface.event.AudioDiscardedEvent;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventFilter;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.DiscardResult;
import be.jalrovan.audiointerface.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class EventManager {
    /**
     * Keyed by class name. Each value is a list that holds the same listener twice if it was
     * registered twice.
     */
    private final Map listeners = new TreeMap();
    private final Map filters = new TreeMap();
    
    void registerFilter(AudioEventFilter filter) {
        synchronized (filters) {
            List audioEventFilter = (List) filters.get(filter.getType().getName());
            if (audioEventFilter == null) {
                audioEventFilter = new LinkedList();
                filters.put(filter.getType().getName(), audioEventFilter);
            }
            audioEventFilter.add(filter);
        }
    }
    
    void registerListener(AudioEventListener listener) {
        synchronized (listeners) {
            // A listener is added once for each type it declares, so it receives events of every
            // one of those classes.
            for (Class type : listener.getTypes()) {
                List audioEventListeners = (List) listeners.get(type.getName());
                if (audioEventListeners == null) {
                    audioEventListeners = new LinkedList();
                    listeners.put(type.getName(), audioEventListeners);
                }
                audioEventListeners.add(listener);
            }
        }
    }
    
    void removeFilter(AudioEventFilter filter) {
        synchronized (filters) {
            List audioEventFilter = (List) filters.get(filter.getType().getName());
            if (audioEventFilter != null) {
                // List.remove drops only the first occurrence of the filter.
                audioEventFilter.remove(filter);
            }
        }
    }
    
    void removeListener(AudioEventListener listener) {
        synchronized (listeners) {
            for (Class type : listener.getTypes()) {
                List audioEventListeners = (List) listeners.get(type.getName());
                if (audioEventListeners != null)
                    audioEventListeners.remove(listener);
            }
        }
    }
    
    void fire(AudioEvent audioEvent) {
        List audioEventListeners;
        synchronized (listeners) {
            // The copy is taken under the lock, so listeners can be registered or removed during
            // dispatch without affecting this delivery.
            audioEventListeners = (List) listeners.get(audioEvent.getClass().getName());
            if (audioEventListeners != null)
                audioEventListeners = new LinkedList(audioEventListeners);
        }
        
        // Filters are consulted only when at least one listener exists for the event's class. With
        // no listener, nothing is filtered or discarded.
        if (audioEventListeners != null) {
            List audioEventFilter = null;
            synchronized (filters) {
                audioEventFilter = (List) filters.get(audioEvent.getClass().getName());
                
                if (audioEventFilter != null) {
                    for (AudioEventFilter filterManager : (List<AudioEventFilter>) audioEventFilter) {
                        DiscardResult result = filterManager.filterAudioEvent(audioEvent);
                        // The first filter that vetoes decides. The discarded event is fired
                        // recursively while the filters lock is held (Java monitors are
                        // reentrant), and it reaches listeners for AudioDiscardedEvent, while the
                        // original event reaches none.
                        if (result != DiscardResult.NO_DISCARD) {
                            fire(new AudioDiscardedEvent(audioEvent, result));
                            return; // The event has been filtered
                        }
                    }
                }
            }
            
            for (Object audioEventListener : audioEventListeners) {
                // Each listener's exception is caught separately, so one failing listener does not
                // stop delivery to the rest.
                try {
                    Logger.debug("Listener firing audio event " + audioEvent.getClass().getName() + " on " + ((AudioEventListener) audioEventListener).getIndex());
                    ((AudioEventListener) audioEventListener).onAudioEvent(audioEvent);
                } catch (Exception e) {
                    Logger.error("Exception caught when notifying audioEventListener of event of type " + audioEvent.getClass(), e);
                }
            }
        } else {
            Logger.debug("No Listener for firing audio event " + audioEvent.getClass().getName());
        }
    }
}
