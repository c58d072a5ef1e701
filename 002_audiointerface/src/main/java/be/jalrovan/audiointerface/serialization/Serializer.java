package be.jalrovan.audiointerface.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.javahelperclasses.util.ArrayUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Responsible for serializing/deserializing objects
 *
 */
public abstract class Serializer {

    /**
     * Maps a class name to the deserializer producing it; a later entry with the same name
     * replaces an earlier one.
     */
    private Map deserializers;

    public Serializer() {
        this.deserializers = new TreeMap();
        // Runs during construction, before subclass fields are initialized, so implementations
        // must not rely on their own instance state; null registers nothing.
        Deserializer[] deserializers = deserializers();
        if (deserializers != null) {
            for (Deserializer deserializer :  deserializers) {
                this.deserializers.put(deserializer.getDeserializedClass().getName(), deserializer);
            }
        }
    }

    /**
     * Deserializers see null collections until this runs, so call it before deserialize.
     */
    public void init(TheoreticalState.AudioPlayerCollection audioPlayerCollection, TheoreticalState.AudioSourceCollection audioSourceCollection) {
        Iterator deserializers = this.deserializers.values().iterator();
        while (deserializers.hasNext()) {
            Deserializer deserializer = (Deserializer) deserializers.next();
            deserializer.setAudioPlayerCollection(audioPlayerCollection);
            deserializer.setAudioSourceCollection(audioSourceCollection);
        }
    }

    public abstract Object serialize(Message m) throws MessageSerializationException;

    /**
     * Parses the message data from the serialized envelope.
     *
     * @return the parsed message data
     */
    public abstract Object parse(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException;

    public abstract Class[] getDeserializedClasses(Object messageData);

    public AudioEvent[] deserialize(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException {
        // The attempt count and parsed data are stored first, so every deserializer called below
        // receives the envelope with its data set.
        serializedMessageEnvelope.addDeserializationAttempt();
        serializedMessageEnvelope.setMessageData(parse(serializedMessageEnvelope));

        Class[] deserializedClasses = this.getDeserializedClasses(serializedMessageEnvelope.getMessageData());

        if (deserializedClasses == null) {
            throw new MessageDeserializationException("deserializedClass cannot be null or empty, use IgnoredEvent.class instead");
        }

        // When only IgnoredEvent is reported, one shared DUMMY_EVENT is returned and no
        // deserializer runs.
        if (ArrayUtil.containsOnly(deserializedClasses, IgnoredEvent.class)) {
            return new AudioEvent[] {IgnoredEvent.DUMMY_EVENT};
        }

        // Results match the classes by index: for [A, B], slot 0 holds A's event and slot 1 B's;
        // an unregistered class throws and discards earlier results.
        AudioEvent[] audioEvents = new AudioEvent[deserializedClasses.length];

        for (int i = 0; i < deserializedClasses.length; i++) {
            Class deserializedClass = deserializedClasses[i];
            Deserializer deserializer = (Deserializer)deserializers.get(deserializedClass.getName());
            if (deserializer == null) {
                throw new MessageDeserializationException("No deserializer registered for Class " + deserializedClass);
            }
            else {
                audioEvents[i] = deserializer.deserialize(serializedMessageEnvelope);
            }
        }

        return audioEvents;
    }

    public abstract Deserializer[] deserializers();
}
