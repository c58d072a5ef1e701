package be.jalrovan.doip.constants;

public interface LogNr {
	
	/* Log levels for application and server */
	public final static int Debug=0;
	public final static int Warning=1;
	public final static int Error=2;
	public final static int Critical=3;
	public final static int Info=4;
	public final static int TDS=5;
	
	/* Log types (for client/server communication) */
	public final static String Type_Activate="A;";
	public final static String Type_InterfaceActivate="F;";
	
}
