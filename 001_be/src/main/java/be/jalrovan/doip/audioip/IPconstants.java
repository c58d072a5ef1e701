package be.jalrovan.doip.audioip;

public interface IPconstants {

    int WAIT_TIME_FOR_VOLUME_UPDOWN_MS = 50;

    //constants from different file formats
	int INVALID_OR_UNKNOWN_CHAR_IN_FILE = 0xFF;
	/**
	 * Signature bytes are compared as unsigned values. 0xFE splits a signature into identifiers,
	 * and trailing 0xFF is stripped from the last identifier.
	 */
	int IDENTIFIER_VAR_POS = 0xFE;
    int DONT_CARE_CHAR = 0xFF;

    String DATA_ENCODING_FIX = "FIX";
    String DATA_ENCODING_INDEX = "INDEX";
    String DATA_ENCODING_END = "END";

    int PAYLOAD_ENCODING_VALUESTRINGS = 0xFC;
    int PAYLOAD_ENCODING_DELIMSTRINGS = 0xFD;
    int PAYLOAD_ENCODING_DELIM = 0xFE;
    int PAYLOAD_ENCODING_FIX = 0xFF;

    //SETUP line positions in .irdb file
    int LINEID = 0;
    int BRANDNAME = 1;
    int MODELNAME = 2;
    int SETUP_CHARENCODING = 3;
    int SETUP_DEVICETYPE = 4;
    int SETUP_LEN = 10;
    int DRIVER_TYPE = 13;
    int AMPCNT = 17;
    int INTERNAL_SRCCNT = 18;
    int SRC_CNTRL = 20;
    int MAX_QUERYCNT = 21;
    int MAX_RCVCNT = 22;

    /**
     * Used as column indexes 23 and 24, not as characters.
     */
    char STARTCHAR = 0x17; //1 byte dec. number
    char STOPCHAR = 0x18; //1 byte dec. number

    //SND, QUERY, RCV line positions in .irdb file
    int DISPLAYNAME = 1;
    int CHARENCODING = 2;
    int DEVICETYPE = 3;
    int DIRECTION = 4;
    int VOLGNR = 5;
    int ZONESRCNR = 6;
    int DATAENCODING = 7;
    int PAYLOADENCODING = 8;
    int PAYLOADLEN = 13;
    /**
     * Both start at column 14, so translation bytes and code bytes share that position.
     */
    int STARTPOS_TRANSLATIONBYTES = 14;
    int STARTPOS_CODEBYTES = 14;

    //Delimiters in .irdb file (num 1x10: number of delimiters which code contains, num x1 : number of delimiters which code is seperated by)
    int DELIM_MINPOS = 0;  //minpos
    int DELIM_MAXPOS = 1;  //maxpos
    char DELIM_START = 0x02; // Start of Text ASCII character
    int DELIM_NR = 3; //nr 1: normal, nr2: (SP), nr3: (NL)
    char DELIM_STOP = 0x04;  // End of transmission
    int DELIM_ASCIIHEX = 5;  //0 = decimal, 1 = hexadecimal
    int DELIM_TRANSLATION = 6;  //number of values which a byte needs to decoded into a string: not used
    int DELIM_POSSKIPS = 7;
    int DELIM_MAXLEN = 8;  //length part (starting common for Hex, followed by Ascii Dec)
    int DELIM_EMPTY = 9;  //1 space
    int DELIM_OFFSET = 10;  //offsetvalue to minpos/maxpos


    /**
     * Fallback when a DEDICATED device has an unparseable driver type.
     */
    byte DRIVER_DEFAULT = 0x00;
    byte DRIVER_NUVO_NV_PX = 0x01;
    byte DRIVER_OPEN_AUDIO_HEOS = 0x02;
    byte DRIVER_OPEN_AUDIO_SONOS = 0x03;
    byte DRIVER_OPEN_AUDIO_BOSE = 0x04;

    // Linetypes which must be converted to codes (send and ReceiveCode)
    // or which are a result of a query
    int TYPE_NORMAL = 0;
    int TYPE_NUVO   = 1;
    int TYPE_UPNP   = 2;

    /**
     * Values returned by ConvertLineID. 0 stands for any other keyword and is read as a send line,
     * while SAMPLE lines are skipped.
     */
    int STRING	= 1;
    int SAMPLE	= 2;
    int ZONE	= 3;
    int SRC	= 4;
    int PWR = 5;
    int VOL	= 6;
    int LINE1	= 7;
    int LINE2	= 8;
    int SETUP	= 9;

    // define for Send (OUT, Jalrovan -> Amp), query and receive
    int SND = 1;
    int QUERY = 2;
    int RCV = 3;

    //Delimiter positions for the delimiters in the .irdb file
    int DELIM_TRANSLATIONBYTES = 24;

    String ReadFileError = "Error reading irdb file data";

}
