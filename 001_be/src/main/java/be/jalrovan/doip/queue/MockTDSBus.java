/*
 * Replaces a physical TDS bus by choosing a transport in setup. With no mock host configured, it
 * appends outgoing bytes to a local file and replays the named input file. Otherwise it opens a
 * socket to a central unit on port 55000, announces itself with the file name, and reads replies
 * from that socket. Both paths fill the inherited outputStream and listener, and each write is
 * flushed and then followed by a 50 ms pause.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.file.ConfigurationReader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MockTDSBus extends TDSBus {


    public MockTDSBus(String autobusDriverName, byte busNumber) {
        super(autobusDriverName, busNumber);
    }

    @Override
    protected void setup() {
        // A null mockbusHost selects the file transport; any other value selects the socket.
        if (ConfigurationReader.mockbusHost == null) { // file as TDS Bus
            setupFileBus(filename, busNumber);
        } else   // socket to send data to real central unit
            setupSocketBus(filename, busNumber);
    }

    private void setupFileBus(String filename, byte busNumber) {
        try {
            // Append mode keeps output from earlier runs; on failure outputStream is left
            // unassigned here and only a debug line is logged.
            outputStream = new FileOutputStream("tds_bus_output.txt", true);
        } catch (FileNotFoundException e) {
            TDSMain.cu.log.debug("TDS BUS file not found tds_bus_output.txt");
        }

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            TDSMain.cu.log.error(e.getMessage());
            // A missing input file yields an empty stream, so the listener is still built and sees
            // end of input at once.
            inputStream = new ByteArrayInputStream(new byte[0]);
        }
        listener = new MockTDSBusListener(inputStream, filename, busNumber);
    }

    private void setupSocketBus(String filename, byte busNumber) {
        try {
            // On a failed connect the catch only logs, leaving outputStream and listener
            // unassigned by this method.
            Socket toRealCentralUnit = new Socket(ConfigurationReader.mockbusHost, 55000);
            outputStream = toRealCentralUnit.getOutputStream();

            // The name is sent as raw bytes in the default charset, with no length or terminator,
            // before the listener is created.
            sendHello(filename, outputStream);

            listener = new MockTDSBusListener(toRealCentralUnit.getInputStream(), filename, busNumber);
        } catch (IOException e) {
            TDSMain.cu.log.debug("IO Exception setup file: " + filename);
        }
    }

    private void sendHello(String filename, OutputStream outputStream) {
        try {
            outputStream.write(filename.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            TDSMain.cu.log.debug("IO Exception send hello to: " + filename);
        }
    }

    @Override
    protected void write(byte[] sndbfr) throws IOException {
        super.write(sndbfr);
        outputStream.flush();
        try {
            // An interrupt ends the pause early and restores the interrupt flag so callers can
            // still detect it.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            TDSMain.cu.log.debug("InterruptedException write TDS BUS");
            Thread.currentThread().interrupt();
        }
    }

}
