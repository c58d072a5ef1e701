/*
 * Lists single-byte error and status codes as interface constants. Codes above 0x7F are written
 * with a (byte) cast, so they read as negative in Java; for example, 0xFF becomes -1.
 */
package be.jalrovan.doip.constants;

public interface Errors {
    byte UnKnowLastOK     = 0x01;
    byte ERROR_NO         = 0x00;
    byte ERROR_MULTIPLE   = 0x02;
    byte ERROR_DEV_CENTRAL  =  0x03; 
    byte ERROR_DEV_OVERHEAT =  0x04; 
    byte ERROR_DALI_LAMP    =  0x05; 
    byte ERROR_DALI_BALLATST=  0x06; 
    byte ERROR_DALI_POWER   =  0x07; 
    byte ERROR_DALI_NOTFOUND=  0x08; 
    byte ERROR_DALI_BUS     = (byte)0x09;
    byte ERROR_HVAC_ERROR        = 0x0A;
    byte ERROR_DEV_CALIBRATE     = 0x0B;
    byte ADDRESS_IN_USE     = 0x0C;
    /**
     * The BUS_ERR_ codes that follow lie between 0x65 and 0x7F, just above this start value.
     */
    byte START_BUS_ERRORS   = 0x64;
    byte BUS_ERR_SWBUG1     = 0x65;
    byte BUS_ERR_SWBUG2     = 0x66;
    byte BUS_ERR_SWBUG3     = 0x67;
    byte BUS_ERR_SWBUG4     = 0x68;
    byte BUS_ERR_SWBUG5     = 0x69;
    byte BUS_ERR_SWBUG6     = 0x6A;
    byte BUS_ERR_SWBUG7     = 0x6B;
    byte BUS_ERR_SWBUG8     = 0x6C;
    byte BUS_ERR_SWBUG9     = 0x6D;
    /**
     * BUS_ERR_SWBUGA takes 0x73, after the send codes, rather than the next value after 0x6D.
     */
    byte BUS_ERR_SWBUGA     = 0x73;
    byte BUS_ERR_SND_BUSY   = 0x6E;
    byte BUS_ERR_SND_NOTFOUND = 0x6F;
    byte BUS_ERR_SND_BUSERROR = 0x70;
    byte BUS_ERR_SND_NOACK    = 0x71;
    byte BUS_ERR_SND_WRONGACK = 0x72;
    byte BUS_ERR_RCV_NOCMD  =   0x78;
    byte BUS_ERR_RCV_OTHERADDRESS =  0x79;
    byte BUS_ERR_RCV_DATAADDRESS =  0x7A;
    byte BUS_ERR_RCV_ADDRESSDATA =  0x7B;
    byte BUS_ERR_RCV_NODATA =  0x7C;
    byte BUS_ERR_RCV_WRONGCHSUM =  0x7D;
    byte BUS_ERR_RCV_TOLONG =  0x7E;
    byte BUS_ERR_SND_TOEARLY =  0x7F;
    /**
     * 0x80 cast to byte is -128, the lowest byte value, so a comparison with a signed byte must
     * use the same cast.
     */
    byte UnKnowLastNOK = (byte)0x80;
    byte ERROR_NO_OUTPUT_DEV = (byte)0xEF;
    byte ERROR_DEV_NODATA  = (byte)0xFF;
    byte ERROR_DEV_NOT_FOUND = (byte)0xFE;
    byte ERROR_DEV_ERROR  = (byte)0xFD;
    byte ERROR_DEV_NOPOWER  = (byte)0xFC; 
    byte ERROR_DEV_NOMESS   = (byte)0xFB; 
    byte ERROR_DEV_NOLOOP   = (byte)0xFA; 
    byte ERROR_DEV_NOSLAVE  = (byte)0xF9; 
    byte ERROR_DEV_VERSION  = (byte)0xF0; 
}
