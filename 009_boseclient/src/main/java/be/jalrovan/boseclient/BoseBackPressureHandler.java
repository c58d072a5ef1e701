package be.jalrovan.boseclient;

import be.jalrovan.audiointerface.communicator.BackPressureListener;
import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.message.SetVolumeMessage;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;

/**
 * Drops the queued requests of a speaker that failed a write, and keeps only the newest volume
 * request when requests are produced faster than a speaker takes them.
 */
public class BoseBackPressureHandler implements BackPressureListener {

    @Override
    public void onBackPressureDetected(CAUSE cause, BlockingQueue backlog, Object causeInfo) {
        Logger.info("Possible back pressure detected because " + cause);
        // A failed request to Address.ANY has no writer queue of its own, so there is no backlog.
        if (backlog == null) return;

        if (cause == CAUSE.WRITER_EXECPTION && causeInfo instanceof WriterExceptionInfo) {
            String failingHost = ((WriterExceptionInfo) causeInfo).getFailedMessageEnvelop().getAddress().getUri();
            for (Object item : backlog.toList()) {
                if (failingHost.equals(((SerializedMessageEnvelope) item).getAddress().getUri())) {
                    backlog.remove(item);
                }
            }
        } else if (cause == CAUSE.FAST_PRODUCER) {
            Object newestVolume = null;
            for (Object item : backlog.toList()) {
                if (((SerializedMessageEnvelope) item).getOriginator() instanceof SetVolumeMessage) {
                    if (newestVolume != null) backlog.remove(newestVolume);
                    newestVolume = item;
                }
            }
        }
    }
}
