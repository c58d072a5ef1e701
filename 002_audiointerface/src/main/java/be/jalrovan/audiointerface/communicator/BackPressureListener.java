package be.jalrovan.audiointerface.communicator;

import be.jalrovan.javahelperclasses.queue.BlockingQueue;

/**
 * Gives a signal to the application (client) to ease the sending of new messages when the communicator
 * can't keep up with the requested messages.
 */
public interface BackPressureListener {
    /**
     * Fired by the communicator to give an signal to the application (client) to ease the sending of new messages.
     *
     * @param cause     why this back pressure is fired
     * @param provider  reference to the queue that is under pressure
     * @param extraInfo extra information, depending on the cause it can be an exception etc
     */
    void onBackPressureDetected(CAUSE cause, BlockingQueue provider, Object extraInfo);
    
    /**
     * To provide cause to the interested application
     */
    static enum CAUSE {
        /**
         * Fired from AsyncCommunicator.onErrorOccurred, with a WriterExceptionInfo as extraInfo.
         */
        WRITER_EXECPTION,
        /**
         * When this happens, it means that your client generates to many messages and should really consider following
         * the back pressure signals.
         */
        FAST_PRODUCER;
    }
    
    /**
     * One shared instance, so compare it by identity.
     */
    static final Object EMPTY_CAUSE = new Object();
}
