package be.jalrovan.doip.constants;

/*
 * Bus groups for communications within local TPT's and their connected "BUS objects"
 */
public interface BusGroups {
    /**
     * Every group is a multiple of 8, not declared in order. SRV (192) and ACC (128) exceed 127,
     * so as Java bytes they are -64 and -128.
     */
    public final static byte TPT = 0;	// general
	public final static byte RC = 8;	// universal remotes 
	public final static byte RC_GN = 24;	// RC settings GreenNet
	public final static byte RC_HF = 40;	// RC settings TCP/IP
	public final static byte RC_RGB = 56;	// RC settings RGB
	public final static byte TEL = 16;
	public final static byte ANA = 32;	// analog inputs and joystick/touchpanel
	public final static byte AUD = 48;
	public final static byte MOT = 88;
	public final static byte DIM = 96;
	public final static byte RC_S1 = 112;	// hardkey settings S1
	public final static byte RC_S2 = 120;	// hardkey settings S2
	public final static byte INP = 64;        
	public final static byte REL = 80;        
	public final static byte SRV = (byte)192;        // most significant bit set
	public final static byte SEC = 72;        
	public final static byte ACC = (byte)128;     // most significant bit set

}
