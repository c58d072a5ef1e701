/*
 * Builds a bus listener around an input stream supplied by the caller, such as a file or socket
 * stream from MockTDSBus. Overriding setup with an empty body skips whatever connection step the
 * inherited setup would perform.
 */
package be.jalrovan.doip.queue;

import java.io.InputStream;

public class MockTDSBusListener extends TDSBusListener {

    public MockTDSBusListener(String filename, byte busNumber) {
        super(filename, busNumber);
    }

    public MockTDSBusListener(InputStream inputStream, String filename, byte busNumber) {
        super(inputStream, filename, busNumber);
    }

    @Override
    protected void setup(String filename, byte busNumber){

    }

}
