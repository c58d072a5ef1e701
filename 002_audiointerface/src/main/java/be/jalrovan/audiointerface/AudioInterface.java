package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.command.CommandProcessor;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.communicator.AsyncCommunicator;
import be.jalrovan.audiointerface.communicator.BackPressureListener;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.PlayerBootMessagesProvider;
import be.jalrovan.audiointerface.communicator.io.MessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioDuplexEventListener;
import be.jalrovan.audiointerface.event.AudioEventFilter;
import be.jalrovan.audiointerface.event.AudioEventListener;

import java.util.Collection;
import java.util.List;

/**
 * Provides extended access to an audio system.
 *
 * <b>Attention</b>: this class is not thread-safe!
 */
public class AudioInterface {

    /**
     * Replaced only through setCommunicator, which moves the default listeners and collections
     * onto the new instance.
     */
    private Communicator communicator;

    /**
     * All default event listeners managing the state of the audio system. They are relocated when the communicator is changed.
     */
    private List defaultAudioEventListeners;

    private String[] arguments;

    /**
     * Current state of the application in terms of player state.
     */
    private final TheoreticalState theoreticalState;


    private CommandProcessor commandProcessor;
    private long lastLowMessageRateActivationRequest;
    private long doubleLowMessageRateRequestInterval;
    private boolean browseCacheEnabled;


    /**
     * Order matters: the default listeners capture theoreticalState, and setCommunicator registers
     * those listeners. commandProcessor stays null until postConstruct, so execute,
     * activateLowMessageRate, disconnect and getScheduleSize need postConstruct to have run first.
     */
    AudioInterface(Communicator communicator, String[] arguments, Collection audioSources, long lowMessageRateDuration, long doubleLowMessageRateRequestInterval) {
        this.arguments = arguments;
        this.doubleLowMessageRateRequestInterval = doubleLowMessageRateRequestInterval;
        this.theoreticalState = new TheoreticalState();
        this.defaultAudioEventListeners = AudioInterfaceListeners.initDefaultAudioEventListeners(this, audioSources, theoreticalState, lowMessageRateDuration);
        setCommunicator(communicator);

    }

    /**
     * The processor is bound to the communicator current at this moment. The initial commands are
     * scheduled in the order given.
     */
    void postConstruct(MessageFactory messageFactory, Interpreter interpreter, int volumeMin, int volumeMax, ExecutableCommand... commands) {
        commandProcessor = new CommandProcessor(this, communicator, messageFactory, interpreter, theoreticalState, volumeMin, volumeMax);
        for (ExecutableCommand command : commands) {
            execute(command);
        }
    }


    /**
     * Registers an event listener in this audio interface. The listener will be notified of all received events that match it filters.
     *
     * @param listener the listener.
     * @return true if the listener is successfully added.
     */
    public boolean registerListener(AudioEventListener listener) {
        // Always returns true; the result does not reflect what the communicator did.
        communicator.registerAudioEventListener(listener);
        return true;
    }

    /**
     * Registers an event filter in the communicator.
     *
     * @param filter the filter
     * @return whether the filter was applied successfully
     */
    public boolean registerFilter(AudioEventFilter filter) {
        communicator.registerFilter(filter);
        return true;
    }

    /**
     * Registers a listener that will be notified when the back pressure level changes.
     *
     * @param listener the listener.
     * @return true if the listener is successfully added, false if the communicator does not support back pressure.
     */
    public boolean registerBackPressureHandler(BackPressureListener listener) {
        // Back pressure is only available from an AsyncCommunicator; any other communicator makes
        // this return false.
        if (communicator instanceof AsyncCommunicator) {
            AsyncCommunicator asyncCommunicator = (AsyncCommunicator) communicator;
            asyncCommunicator.AddBackPressureListener(listener);
            return true;
        }
        return false;
    }

    /**
     * Removes an event listener.
     *
     * @param listener the listener.
     */
    public void removeListener(AudioEventListener listener) {
        communicator.removeListener(listener);
    }

    /**
     * Removes an event filter.
     *
     * @param filter the filter.
     */
    public void removeFilter(AudioEventFilter filter) {
        communicator.removeFilter(filter);
    }

    /**
     * Adds an audio message to the schedule.
     *
     * @param executableAction message to add.
     */
    public void execute(ExecutableCommand executableAction) {
        commandProcessor.schedule(executableAction);
    }


    /**
     * Requests the low message rate mode for a specified period of time.
     * <p>
     * If two requests arrive within a specified amount of time, the interface is suspended
     * for the given duration.
     *
     * @param duration the amount of time the low message rate mode will be active.
     */
    public void activateLowMessageRate(long duration) {
        // Example with an interval of 5000: a previous request at 10000 and a new one at 14000
        // give 9000 < 10000, so the processor is suspended. The timestamp is updated on every
        // call, suspended or not, so each further request inside the interval suspends again.
        if (System.currentTimeMillis() - doubleLowMessageRateRequestInterval < lastLowMessageRateActivationRequest) {
            commandProcessor.suspend(duration);
        }
        lastLowMessageRateActivationRequest = System.currentTimeMillis();
    }


    /**
     * Sets the last source change of an audio player in the theoretical state. If a command was cancelled for instance,
     * this method should be used, so the state of the system is consistent.
     *
     * @param audioPlayer the audio player.
     * @param audioSource the audio source.
     */
    public void setAudioSourceOfCancelledCommand(AudioPlayer audioPlayer, AudioSource audioSource) {
        theoreticalState.getTheoreticalPlayerState(audioPlayer).setLastSourceChange(audioSource);
    }


    /**
     * The communicator is disconnected before the command processor is stopped.
     */
    public void disconnect() {
        communicator.disconnect();
        commandProcessor.stop();
    }

    void impostorDiscovered(String uri) {
        communicator.onImpostorFound(uri);
    }

    void audioPlayerTrusted(AudioPlayer audioPlayer) {
        communicator.audioPlayerTrusted(audioPlayer);
    }


    /**
     * The flag is kept so that a communicator assigned later also gets caching enabled in
     * setCommunicator.
     */
    void enableBrowseCaching() {
        this.browseCacheEnabled = true;
        if (this.communicator != null)
            this.communicator.enableBrowseCaching();
    }


    public Communicator getCommunicator() {
        return communicator;
    }

    /**
     * Each default listener is removed before it is registered, so repeating this for the same
     * communicator does not register a listener twice. Duplex listeners are pointed at the new
     * communicator so the events they fire go through it.
     */
    private void setCommunicator(Communicator communicator) {
        this.communicator = communicator;
        if (browseCacheEnabled)
            communicator.enableBrowseCaching();
        communicator.setAudioPlayerCollection(theoreticalState.getAudioPlayerCollection());
        communicator.setAudioSourceCollection(theoreticalState.getAudioSourceCollection());

        for (Object audioEventListener : defaultAudioEventListeners) {
            removeListener((AudioEventListener) audioEventListener);
            registerListener((AudioEventListener) audioEventListener);

            if (audioEventListener instanceof AudioDuplexEventListener) {
                AudioDuplexEventListener duplexListener = (AudioDuplexEventListener) audioEventListener;
                duplexListener.setEventManagerComponent(communicator);
            }

        }
    }

    /**
     * A null boot message array or a null provider leaves the communicator's current setting
     * unchanged.
     */
    void setMessageFactory(MessageFactory messageFactory) {
        MessageEnvelope[] messagesToSend = messageFactory.initialize(arguments);
        if (messagesToSend != null) {
            communicator.setSystemBootMessages(messagesToSend);
        }
        PlayerBootMessagesProvider playerBootMessagesProvider = messageFactory.getPlayerBootMessagesProvider();
        if (playerBootMessagesProvider != null) {
            communicator.setPlayerBootMessagesProvider(playerBootMessagesProvider);

        }

    }

    public int getScheduleSize() {
        return commandProcessor.getScheduleSize();
    }

    public boolean isBrowseCacheEnabled() {
        return browseCacheEnabled;
    }
}
