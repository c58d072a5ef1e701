/*
 * Reassembles Prosoft payloads that arrive split over numbered packets and forwards the finished
 * payload upstream as an interface message. Each packet starts with a four-byte header: total
 * length, packet number and packet count. Packet 1 allocates the target buffer, and each later
 * packet is copied in at a 244-byte stride. The last packet triggers the send. Partial buffers
 * live in a static table keyed by interface address, so all handler instances share them, and any
 * invalid or oversized part drops that address's buffer.
 */
package be.jalrovan.doip.interfaces.inputhandlers;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.TDSConnection;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.javahelperclasses.UByte;

import java.util.Hashtable;

public class ProsoftInputMessageHandler extends InputMessageHandler {
	
	/**
	 * Shared by every instance, and holds at most one partly filled buffer per interface address.
	 */
	private static Hashtable mBuffer = new Hashtable();
	private static final byte PROCESSING_DATA_PACKET = (byte) 0xFF;

	ProsoftInputMessageHandler(Interface autobusInterface) {
		super(autobusInterface);
	}
	
	public boolean handleInputMessage(TDSInputMessage m) {
		// Shorter data can't hold the header, so it is rejected before any buffer is touched.
		if(m.data == null || m.data.length < 4) {
			TDSMain.cu.log.error("Received a prosoft message without a complete header");
			return false;
		}
		TDSMain.cu.log.debug("Processing prosoft command, data[0] = " + m.data[0]);
		return processProsoftCommand(m.data);
	}
	
	protected void processProsoftCommand(TDSInputMessage m) {
		sendInterfaceMessageToProsoft(m.data);
	}
	
	/**
	 * Prefixes the payload with the interface-message type and the interface's centrale, bus and
	 * address bytes, then queues it; nothing is sent when there is no server manager or no data.
	 */
	protected final void sendInterfaceMessageToProsoft(byte[] data) {
		TDSMain.cu.log.debug("sending Interface message to PROSOFT");
		if(TDSMain.cu.mServerMan != null && data != null) {
			byte[] tosend = new byte[data.length + 4];
			tosend[0] = TDSConnection.CCT_InterfaceMessage;
			tosend[1] = mAutobusInterface.getAddress().mCentrale;
			tosend[2] = mAutobusInterface.getAddress().bus;
			tosend[3] = mAutobusInterface.getAddress().address;
			System.arraycopy(data, 0, tosend, 4, data.length);
			
			TDSMain.cu.mServerMan.push(new TDSOutputMessage((byte) -117, null, (byte) 0, tosend));
		}
	}
	
	private boolean processProsoftCommand(byte[] data) {
		short totalBytes = UByte.BytesToShort(data[0], data[1]);
		byte packetNumber = data[2];
		byte packetCount = data[3];

		TDSMain.cu.log.debug("processing record resutl: totalbytes = "+totalBytes+", packet " + packetNumber + " of " + packetCount + ", array lenght = " + data.length);
		
		// Numbering starts at 1, and a first packet with a negative total can't size a buffer.
		if(packetNumber < 1 || (packetNumber == 1 && totalBytes < 0)) {
			TDSMain.cu.log.error("Received an invalid multipart message part = " + packetNumber + ", totalbytes = " + totalBytes);
			mBuffer.remove(mAutobusInterface.getAddress());		// reset prosoft message
			return false;
		}
		
		if(packetNumber == 1) {
			//new task
			mBuffer.put(mAutobusInterface.getAddress(), new byte[totalBytes]);
			// sending processing packet:
			if(packetCount > 1) { // multipart message
				// Only multipart transfers get this processing notice; a single-packet message
				// goes straight to the final send.
				SendProcessingDataToProsoft(packetNumber, packetCount); // sending processing packet to prosoft
			}
		}
		
		byte[] buffer = (byte[]) mBuffer.get(mAutobusInterface.getAddress());
		
		// bytes 0 to 3 are the header, the rest are the prosoft bytes (up to 244 per packet)
		int offset = 244 * (packetNumber - 1);
		int length = data.length - 4;
		// Example: packet 3 lands at offset 488, so with a 500-byte total it may add at most 12
		// bytes. A later packet that arrives with no packet 1 before it finds no buffer and is
		// refused.
		if(buffer == null || offset > buffer.length || length > buffer.length - offset) {
			TDSMain.cu.log.error("Received a multipart message part = " + packetNumber + " that does not fit the expected message");
			mBuffer.remove(mAutobusInterface.getAddress());		// reset prosoft message
			return false;
		}
		System.arraycopy(data, 4, buffer, offset, length);
		
		if(packetNumber == packetCount) {
			//Last part of message
			sendInterfaceMessageToProsoft(buffer);
			mBuffer.remove(mAutobusInterface.getAddress());
		} else if (packetNumber >= packetCount) {
			TDSMain.cu.log.error("Received a multipart message part = " + packetNumber + ", expected only: " + packetCount);
			mBuffer.remove(mAutobusInterface.getAddress());		// reset prosoft message
			return false;
		}
		return true;
	}
	
	private void SendProcessingDataToProsoft(byte packetNumber, byte packetCount) {
		byte[] tosend = new byte[3];
		tosend[0] = PROCESSING_DATA_PACKET;
		tosend[1] = packetNumber;
		tosend[2] = packetCount;
		sendInterfaceMessageToProsoft(tosend);		
	}
}
