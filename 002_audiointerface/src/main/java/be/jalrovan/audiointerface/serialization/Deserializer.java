/*
 * Base for one conversion from a serialized envelope into a single AudioEvent of a declared class.
 * Serializer registers each instance under the name of getDeserializedClass and, through init,
 * hands it the shared player and source collections that subclasses read through the protected
 * getters.
 */
package be.jalrovan.audiointerface.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;

public abstract class Deserializer {

    private TheoreticalState.AudioPlayerCollection audioPlayerCollection;
    private TheoreticalState.AudioSourceCollection audioSourceCollection;

    /**
     * Its class name is the registry key, so two deserializers reporting the same class cannot
     * coexist.
     */
    public abstract Class getDeserializedClass();

    public abstract AudioEvent deserialize(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException;

    /**
     * Stays null until Serializer.init has run.
     */
    protected TheoreticalState.AudioPlayerCollection getAudioPlayerCollection() {
        return audioPlayerCollection;
    }

    /**
     * Package-private so that only Serializer's init can inject the collection.
     */
    void setAudioPlayerCollection(TheoreticalState.AudioPlayerCollection audioPlayerCollection) {
        this.audioPlayerCollection= audioPlayerCollection;
    }

    protected TheoreticalState.AudioSourceCollection getAudioSourceCollection() {
        return audioSourceCollection;
    }

    void setAudioSourceCollection(TheoreticalState.AudioSourceCollection audioSourceCollection) {
        this.audioSourceCollection = audioSourceCollection;
    }
}
