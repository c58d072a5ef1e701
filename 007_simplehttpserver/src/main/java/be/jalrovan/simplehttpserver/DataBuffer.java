/*
 * Holds received bytes with a forward-only read cursor: lines are taken from the front, then the
 * rest is taken as body, and each bulk read moves the cursor to the end, so setData must come
 * before any read.
 */
package be.jalrovan.simplehttpserver;

class DataBuffer {

    private byte[] dataBuffer;
    private int position;

    DataBuffer() {
        dataBuffer = new byte[0];
        position = 0;
    }

    public void setData(byte[] data, int length) {
        if(length < data.length) {
            dataBuffer = new byte[length];
            System.arraycopy(data, 0, dataBuffer, 0, length);
        } else {
            dataBuffer = data;
        }
    }

    String readLine() {
        int startReadPos = position;
        while(position < dataBuffer.length) {
            if(dataBuffer[position] == '\n') {
                position++;
                // The length drops the two CRLF bytes: for "GET / HTTP/1.1\r\n" the LF is at index
                // 15, position becomes 16, and the length is 16-2-0 = 14.
                return new String(dataBuffer, startReadPos, position -2 -startReadPos);
            }
            position++;
        }
        throw new IllegalArgumentException("Couldn't read line from data");
    }

    byte[] prepareByteArrayWithRemainingBytes(int byteCount) {
        byte[] duplicateArray = new byte[byteCount];
        int remaining = dataBuffer.length - position;
        // Copies at most the remaining bytes; any extra slots of the result stay zero, and the
        // cursor still jumps to the end.
        System.arraycopy(dataBuffer, position, duplicateArray, 0, remaining > byteCount ? byteCount : remaining);
        position = dataBuffer.length;
        return duplicateArray;
    }

    byte[] readRemaining() {
        byte[] duplicateArray = new byte[dataBuffer.length - position];
        System.arraycopy(dataBuffer, position, duplicateArray, 0, dataBuffer.length - position);
        position = dataBuffer.length;
        return duplicateArray;
    }

    public int getRemainingSize() {
        return dataBuffer.length - position;
    }

}
