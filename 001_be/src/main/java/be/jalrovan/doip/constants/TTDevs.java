/*
 * Lists one-byte device type codes as interface constants. Codes of 0x80 and above carry a (byte)
 * cast, so they are negative in Java; for instance, GUI at 0xD8 is -40.
 */
package be.jalrovan.doip.constants;

public interface TTDevs {
final byte NO = 0x00;
	final byte REL    =  0x01; /*//Relay, thermoval, rollershutter*/
	final byte DIM    =  0x02; 
	final byte PROCES =  0x03; /*//Process*/
	final byte IFELSE =  0x04; /*//Ifelse*/
	final byte TIMED  =  0x05; /*//Timed*/
	final byte MTRFNC =  0x06; /*//Motion*/
	final byte FAN    =  0x07; /*//Fan*/
	final byte LMD    =  0x08; /*//Local Message*/
	final byte TLM    = 0x09; /*Timed LM */
	final byte GMD    = 0x0A; /*Group Message*/
	final byte TRANS  = 0x0B; /*Transfer*/
	final byte MOTION = 0x0C; /*Motion Function*/
	final byte DIMGRP = 0x0D; /*DimGroup */
	final byte REGIME = 0x0E; /*Regime */
	final byte FLAG   = 0x0F; /*Flag */
	final byte OLED   = 0x10; /*TDS13503 OLED*/
	/**
	 * 0x11 is skipped between OLED 0x10 and TOUCHSCREEN 0x12.
	 */
	final byte TOUCHSCREEN  = 0x12;   /*TDS12100 Tough Screen*/
	final byte VENTILATION  = 0x13; /*VENTILATION*/
	final byte SENSOR   = 0x14;     /*SENSOR*/
	final byte ENERGY   = 0x15;
	final byte FANCOIL  = 0x16;
	final byte CALCULATION = 0x17;
	final byte IR_COOKIE = 0x18;
	final byte CLC      = 0x19;
	final byte CTC      = 0x1A;
	final byte ASTROCLOCK      = 0x1B;
	/**
	 * LCD 0x1E follows ASTROCLOCK 0x1B, and MOTORGRP, RGBGRP and TWGRP at 0x28 to 0x2A come before
	 * AUDZONE 0x1F, so the list is not sorted.
	 */
	final byte LCD      = 0x1E;
	final byte MOTORGRP = 0x28;
	final byte RGBGRP = 0x29;
	final byte TWGRP = 0x2A;
                
	final byte AUDZONE = 0x1F;
                
	final byte TPBEEP = 0x33; /*//Beep*/
	final byte TPKEY  = 0x34; /*//Tastiera interfaccia TP2B TPLCD*/
	final byte SERVICE= 0x35; /*//Service*/
	final byte TPDISP = 0x36;
	final byte SPEEDAND = 0x38;
	final byte SPEEDOR  = 0x39;
	final byte COND   = 0x3C;
	final byte SECZONE1   = 0x3D; /*//Gestione allarme zone 1*/
	final byte TEMPPRESET = 0x40;
	
	final byte SENSEXT = 0x41;
	final byte AUDEXT = 0x42;
	final byte CLKFNC = 0x45;
	/**
	 * ROOM 0x65, BUSMOTOR 0x67 and STEP 0x76 carry a (byte) cast, though each is below 0x80 and
	 * fits in a byte without one.
	 */
	final byte ROOM = (byte)0x65;      /*//Room*/
	final byte BUSMOTOR = (byte)0x67;
	final byte STEP = (byte)0x76;
	final byte AUDSOURCE = 0x77;
	/**
	 * From here down each value is at least 0x81, so each needs the cast and compares as negative;
	 * for example, CENTRALE 0xFA is -6 and LOGS 0xFF is -1.
	 */
	final byte OTHERSERIALDEV =(byte)0x81;
	final byte SERVUSVOL  = (byte)0x99;
	final byte SERVUSROOM = (byte)0x9A;   
	final byte SERVUSTV   = (byte)0x9B;  
	final byte SERVUSRADIO= (byte)0x9C; 
	final byte SERVUSCAM  = (byte)0x9D; 
	final byte SERVUSPIC  = (byte)0x9E;            
	final byte SECZONE2   = (byte)0xBD; /*//Gestione allarme zone 2*/
	final byte SERVUSICON = (byte)0xC9;
	final byte CARDSOFT  = (byte)0xCA;  /*//Softwarematige Kaartlezer*/
	final byte SERVUSSCREEN  = (byte)0xD7;
	final byte GUI    = (byte)0xD8; 
	final byte RGB    = (byte)0xD9; 
	final byte VIDEO_DOORPHONE    = (byte)0xDA; 
	final byte USER   = (byte)0xDB; 
	final byte TC     = (byte)0xDC; 
	final byte CENTRALE = (byte)0xFA; 
	final byte ERRORS = (byte)0xFE; 
	final byte LOGS   = (byte)0xFF; 
	 
	
}
