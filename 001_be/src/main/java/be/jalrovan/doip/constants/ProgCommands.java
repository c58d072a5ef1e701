/*
 * Defines one-byte programming command codes as interface constants, which are implicitly public,
 * static and final.
 */
package be.jalrovan.doip.constants;

public interface ProgCommands {
	
	  final byte DIRECT = 0x01;
	  final byte ANAINP = 0x02;
	  final byte SECINT = 0x03;
	  final byte INVERT = 0x04;
	  final byte OPTION = 0x05;
	  final byte DIMRMP1 = 0x06;
	  final byte DIMRMP2 = 0x07;
	  final byte DIMMINMAX = 0x08;
	  final byte SENSINP = 0x09;
	  final byte ADRESCNT = 0x0A;
	  final byte DIMFET = 0x0B;
	  /**
	   * Codes jump from 0x0B to 0x14 here, and later to 0x1E, 0x28 and 0x32, leaving the values
	   * between unassigned.
	   */
	  final byte ANAINP2 = 0x14;
	  final byte BUTTON = 0x15;
	  final byte OPTION2 = 0x16;
	  final byte ANAINP3 = 0x17;
	  final byte TPTDIGINP = 0x19;
	  final byte RECALL = 0x1E;
	  final byte ICONS = 0x1F;
	  final byte RELAY = 0x28;
	  final byte PROGZERO = 0x32;
	
}
