/*
 * Outgoing protocol 4 frame announcing a version: major in header byte 5, minor in byte 6, and no
 * payload. The length-only constructor leaves both version bytes at 0.
 */
package be.jalrovan.securedoipclient.data;

public class SecureVersionData extends SecureData{
    private  byte mMajor;
    private  byte mMinor;

    public SecureVersionData(int length) {
        super(length);
    }

    public SecureVersionData(byte major, byte minor)
    {
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public boolean VerifyHeader(byte protocol, byte[] header) {
        return false;
    }

    @Override
    public byte[] getHeader(int payloadLength) {
        byte[] bytes = getStandardHeader(payloadLength);
        bytes[5] = mMajor;
        bytes[6] = mMinor;
        return bytes;
    }

    @Override
    public byte getProtocol() {
        return 4;
    }
}
