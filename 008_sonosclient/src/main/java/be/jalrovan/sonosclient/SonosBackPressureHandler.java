/*
 * Trims the outgoing message backlog when back pressure is reported, choosing a strategy by cause.
 * After a writer exception it drops every queued envelope for the player whose envelope failed.
 * For a fast producer it keeps only the newest queued volume change. Each backlog item is cast to
 * SerializedMessageEnvelope, so the queue must hold only those.
 */
package be.jalrovan.sonosclient;

import be.jalrovan.audiointerface.communicator.BackPressureListener;
import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;
import be.jalrovan.sonosclient.message.SetVolumeMessage;

import java.util.ArrayList;
import java.util.List;

public class SonosBackPressureHandler implements BackPressureListener {

    @Override
    public void onBackPressureDetected(CAUSE cause, BlockingQueue backlog, Object causeInfo) {
        Logger.info("Possible back pressure detected because " + cause);

        // Any other cause is only logged, and the backlog stays as it is.
        if (cause == CAUSE.WRITER_EXECPTION) {
            handleWriterException(backlog, causeInfo);
        } else if (cause == CAUSE.FAST_PRODUCER) {
            handleFastProducer(backlog, causeInfo);
        }
    }

    private void handleWriterException(BlockingQueue backlog, Object causeInfo) {
        // A null or foreign cause info fails instanceof, so nothing is removed.
        if (!(causeInfo instanceof WriterExceptionInfo)) return;

        WriterExceptionInfo info = (WriterExceptionInfo) causeInfo;
        String failingPlayer = info.getFailedMessageEnvelop().getAddress().getUri().toString();
        Logger.info("Total of " + backlog.size() + " backlog messages on queue for player " + failingPlayer);
        for (Object item : backlog.toList()) {
            SerializedMessageEnvelope messageEnvelope = (SerializedMessageEnvelope) item;
            // Players are matched by the string form of their address URI.
            if (messageEnvelope.getAddress().getUri().toString().equals(failingPlayer)) {
                backlog.remove(item);
            }
        }
    }

    private void handleFastProducer(BlockingQueue backlog, Object causeInfo) {
        compactVolumeMessages(backlog);
    }

    private void compactVolumeMessages(BlockingQueue backlog) {
        List<SerializedMessageEnvelope> volumes = new ArrayList<SerializedMessageEnvelope>();
        for (Object item : backlog.toList()) {
            SerializedMessageEnvelope messageEnvelope = (SerializedMessageEnvelope) item;

            if (messageEnvelope.getOriginator() instanceof SetVolumeMessage) {
                volumes.add(messageEnvelope);
            }
        }

        // Removes all but the last volume envelope in toList order. With three queued, the first
        // two go and the third stays, so the latest level still gets sent. Zero or one needs no
        // work.
        if (volumes.size() < 2) return;
        for (int i = 0; i < volumes.size() - 1; i++) {
            backlog.remove(volumes.get(i));
        }
    }
}
