package be.jalrovan.doipsecprotocol;

/**
 * A specification class representing the constants and structure of the DoIPSec protocol
 */
public class DoIPSec {

    /**
     * The index where the frame-length is expressed
     */
    public static final int lengthIndex = 0;

    /**
     * The size of the length field.
     */
    public static final int lengthFieldSize = 4;

    /**
     * The index where the protocolCode is expressed
     */
    public static final int protocolCodeIndex = 4;

    /**
     * The size of a first frame.
     * Hereby a first frame doesn't contain a binaryDataframe.
     * The firstFrame is expressed in Bytes
     */
    public static final int firstFrameSize = 15;

    /*
     * The size of a first frame that's encrypted.
     * Hereby a first frame doesn't contain a binaryDataframe.
     * The first frame is expressed in Bytes
     */
    public static final int firstFrameEncryptedSize = 16;

    /**
     * DoIPSec protocols
     */

    public class KeepAlive {

        /**
         * The keepAlive protocolCode is expressed as a Byte
         */
        public static final byte protocolCode = 0x00;

        /**
         * The keepAlive interval is expressed in sec
         */
        public static final int interval = 90;

        /**
         * The keepAlive timeout is expressed in sec
         */
        public static final int timeout = 120;

        /**
         * The index where the counter is expressed
         */
        public static final int counterIndex = DoIPSec.protocolCodeIndex + 1;

    }

    /**
     * A Status frame holds the protocol code at byte 4, the status code at 5, the type at 6 and
     * the counter at 7. The counter therefore comes two bytes later than in the other protocols.
     */
    public class Status {

        public static final byte protocolCode = 0x01;

        /**
         * A certain status codes.
         * Hereby,
         * 00 -> Error
         * 01 -> Ok
         */
        public static final byte status_ERROR = 0x00;
        public static final byte status_OK = 0x01;

        /**
         * The status type.
         * The status-type takes one byte and can have the values:
         * - TOKEN
         * - VERSION
         * - AMQP
         * - HTTP
         */
        public static final byte type_TOKEN = 0x00;
        /**
         * These type values are not the protocol codes. VERSION is 0x01 here, while the Version
         * protocol code is 0x04.
         */
        public static final byte type_VERSION = 0x01;
        public static final byte type_AMQP = 0x02;
        public static final byte type_HTTP = 0x03;

        /**
         * The index for the status code
         */
        public static final int statusCodeIndex = DoIPSec.protocolCodeIndex + 1;

        /**
         * The index for the type
         */
        public static final int typeIndex = statusCodeIndex + 1;

        /**
         * The index for the counter value
         */
        public static final int counterIndex = typeIndex + 1;
    }

    /**
     * Every AMQP frame holds its counter at byte 5 and its method at byte 6. The CONNECT to
     * DELIVER values below go in that method byte.
     */
    public class AMQP {
        public static final byte protocolCode = 0x02;
        public static final byte CONNECT = 0x00;
        public static final byte DISCONNECT = 0x01;
        public static final byte EXCHANGE_DECLARE = 0x02;
        public static final byte QUEUE_DECLARE = 0x03;
        public static final byte QUEUE_BIND = 0x04;
        public static final byte CONSUME = 0x05;
        public static final byte PUBLISH = 0x06;
        public static final byte DELIVER = 0x07;

        public static final int counterIndex = DoIPSec.protocolCodeIndex + 1;
        public static final int methodIndex = counterIndex + 1;

        /**
         * CONNECT indexes
         * The hostame is the first field of the connect, then comes the port for example
         */
        public static final int connectHostnameIndex = 0;
        /**
         * These are positions in the method's list of fields, counted from 0, not byte offsets.
         * Byte 0 of a frame is the length field.
         */
        public static final int connectPortIndex = 1;
        public static final int connectVhostIndex = 2;
        public static final int connectUsernameIndex = 3;
        public static final int connectPasswordIndex = 4;

        /**
         * EXCHANGE_DECLARE indexes
         */
        public static final int exchangeDeclareXNameIndex = 0;
        public static final int exchangeDeclareXTypeIndex = 1;

        /**
         * QUEUE_DECLARE indexes
         */
        public static final int queueDeclareQNameIndex = 0;
        public static final int queueDeclareQDurableIndex = 1;

        /**
         * QUEUE_BIND indexes
         */
        public static final int queueBindQNameIndex = 0;
        public static final int queueBindXNameIndex = 1;
        public static final int queueBindBindingKeyIndex = 2;

        /**
         * CONSUME indexes
         */
        public static final int consumeQNameIndex = 0;

        /**
         * PUBLISH
         */
        public static final int publishXNameIndex = 0;
        public static final int publishRoutingKeyIndex = 1;
        /**
         * The binary payload is the third field, after the exchange name and the routing key.
         * DELIVER uses the same order.
         */
        public static final int publishBinaryDataIndex = 2;

        /**
         * DELIVER
         */
        public static final int deliverXNameIndex = 0;
        public static final int deliverRoutingKeyIndex = 1;
        public static final int deliverBinaryDataIndex = 2;
    }

    public static class HTTP {

        /**
         * The protocol code is the code that identifies each protocol by a certain byte.
         * E.g. 0x00 -> KEEP_ALIVE
         */
        public static final byte protocolCode = 0x03;

        /**
         * The different methods.
         * This field is one byte.
         */
        public static final byte method_GET = 0x00;
        public static final byte method_PUT = 0x01;
        public static final byte method_POST = 0x02;
        public static final byte method_DELETE = 0x03;

        /**
         * The index for the counter value
         * The counter value will be 1 byte.
         */
        public static final int counterIndex = DoIPSec.protocolCodeIndex + 1;

        /**
         * The method index
         */
        public static final int methodIndex = counterIndex + 1;

        /**
         * The indexes for the request parameter fields
         */
        public static final int urlIndex = 0;
        /**
         * These are field positions, as in AMQP: url first, then authentication, then body.
         */
        public static final int authenticationIndex = 1;
        public static final int bodyIndex = 2;

        /**
         * A simple method that translates the byte constant to it's string representation
         *
         * @param method The http-method
         * @return The string representation
         */
        public static String getHttpMethodAsString(byte method) {
            // Case labels need compile-time constants, so the method_ fields must stay static
            // final literals.
            switch (method) {
                case method_GET:
                    return "GET";
                case method_PUT:
                    return "PUT";
                case method_POST:
                    return "POST";
                case method_DELETE:
                    return "DELETE";
                // An unknown method byte gives an empty string, not an exception, so callers have
                // to check for it.
                default:
                    return "";
            }
        }
    }

    /**
     * This uses protocol code 0x03, the same as HTTP, so the protocol byte alone does not tell a
     * request frame from a response frame. The frame holds the counter at byte 5, the method at 6
     * and the status code at 7.
     */
    public class HTTPResponse {

        /**
         * The protocol code
         */
        public static final byte protocolCode = 0x03;

        /**
         * The different methods
         */
        public static final byte method_GET = 0x00;
        /**
         * The method values match HTTP, so getHttpMethodAsString also names a response's method
         * byte.
         */
        public static final byte method_PUT = 0x01;
        public static final byte method_POST = 0x02;
        public static final byte method_DELETE = 0x03;

        /**
         * The index where the counter is stored
         */
        public static final int counterIndex = DoIPSec.protocolCodeIndex + 1;

        /**
         * The index where the method is stored
         */
        public static final int methodIndex = counterIndex + 1;

        /**
         * The index where the status code is stored
         */
        public static final int statusCodeIndex = methodIndex + 1;

        /**
         * The fields of a http-response
         */

        /**
         * The index of the body
         */
        public static final int bodyIndex = 0;
    }

    /**
     * The major version is at byte 5 and the minor version at byte 6, one byte each.
     */
    public class Version {

        /**
         * The code
         */
        public static final byte protocolCode = 0x04;

        /**
         * The version is represented by two bytes: the major and minor version.
         */

        /**
         * The index of the major-field
         */
        public static final int majorIndex = DoIPSec.protocolCodeIndex + 1;
        public static final int minorIndex = majorIndex + 1;
    }
}
