/*
 * Holds the broker host, the installation id and an iterator of central unit numbers, which
 * AmqpInitializer reads to build names and bindings; the reported port is always 5671.
 */
package be.jalrovan.securedoipclient.communication;

import java.util.Iterator;

public class BrokerConnectionInfo {
    String  mHost;
    String  mInstallationId;
    Iterator	mCentralUnitNumbers;

    static final int AMQP_PORT = 5671;

    public BrokerConnectionInfo(String host, String installationId, Iterator CUNumbers)
    {
        mHost = host;
        mInstallationId = installationId;
        mCentralUnitNumbers = CUNumbers;
    }

    public int getPort() {
        return AMQP_PORT;
    }
}
