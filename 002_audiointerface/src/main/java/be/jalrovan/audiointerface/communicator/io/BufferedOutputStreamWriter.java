/*
 * Contract for writing an outgoing object for an address through an OutputStreamWriter, with
 * failures reported as MessageWritingException and a close hook.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.exception.MessageWritingException;

import java.io.OutputStreamWriter;

public interface BufferedOutputStreamWriter {
	
	void writeMessage(Object outgoing, Object address, OutputStreamWriter outputStreamWriter) throws MessageWritingException;
	void close();
}
