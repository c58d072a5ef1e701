/*
 * Immutable pair that holds the exception raised while writing and the serialized message envelope
 * whose write failed, so both can be passed on together as one value.
 */
package be.jalrovan.audiointerface.communicator.exception;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;

public final class WriterExceptionInfo {
	
	private final Exception rootCause;
	private final SerializedMessageEnvelope failedMessageEnvelop;
	
	public WriterExceptionInfo(Exception exception,
			SerializedMessageEnvelope failedMessageEnvelop) {
		rootCause = exception;
		this.failedMessageEnvelop = failedMessageEnvelop;
	}
	
	public Exception getRootCause() {
		return rootCause;
	}
	
	public SerializedMessageEnvelope getFailedMessageEnvelop() {
		return failedMessageEnvelop;
	}
}
