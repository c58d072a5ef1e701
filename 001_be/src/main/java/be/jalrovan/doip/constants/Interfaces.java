/*
 * Assigns a short code to each interface type. The values fall into loose bands, such as 101 to
 * 114 and 201 to 207, and a few exceed 255, so they need more than one byte.
 */
package be.jalrovan.doip.constants;

public interface Interfaces {

// Interface types
  short UNDEFINED = 0;
  short REMOTE    = 1;
  short TP2B      = 2;
  short TP4B      = 4;
  short TPLCD     = 5;
  short ITALY     = 6;
  short TP8B      = 8;
  short DIGINP    = 9;
  short DIGINP_I  = 10;
  short ANAINP    = 11;
  short ANAINP_I  = 12;
  short TELTO     = 13;
  short MRX       = 14;
  short RC5ESI    = 15;
  short TPLI      = 16;
  short INPUTS1   = 17;
  short INPUTS2   = 18;
  short INPUTS3   = 19;
  short INPUTS4   = 20;
  short INPUTSA   = 21;
  short BEO       = 22;
  short BEOEXT    = 23;
  short GALAXY    = 24;
  short CARDREADER= 25;
  short TPITVFD   = 26;
  short BOSE      = 27;
  short BOSEEXT   = 28;
  short SERVUS    = 29;
  short DIGINP_16A= 30;
  short DIGINP_16B= 31;
  short ILLUS     = 32;
  short TVINT     = 33;
  short DIGINPFB  = 34;
  short PROXIMITY = 35;
  short LEARNABLE = 36;
  short XANTECH   = 37;
  short LATUS1    = 38;
  short LATUS2    = 39;
  short LIFESTYLE   =40;
  short LIFESTYLE2  =41;
  short AIRZONE     =42;
  short LATUSLCD1   =43;
  short LATUSLCD2   =44;
  short DAIKIN      =45;
  short RS232       =46;
  short AURUS_4XL   =47;
  short AURUS_OLED  =48;
  short MITSUBISHI  =49;
  short AURUS_2     =50;
  short TDS12064    =51;
  short AURUS_SENSE =52;
  short AURUS_4S    =53;
  short AURUS_4_TEMP=54;
  /**
   * AURUS_6 and AURUS_6_TEMP use 81 and 82, outside the 47 to 64 run around them, so codes are not
   * ordered by value in this list.
   */
  short AURUS_6     =81;
  short AURUS_6_TEMP=82;
  short PICOS_IN1   =55;
  short PICOS_IN2   =56;
  short PICOS_IN3   =57;
  short PICOS_ANA   =58;
  short IR_COOKIE_HVAC=59;
  short IR_COOKIE_AV=60;
  short AURUS_1     =61;
  short AURUS_OLED_PLUS=62;
  short TDS12117    =63;
  short TDS12150    =64;

  /**
   * Codes 101 to 106 start a band well above the 0 to 82 range used by the entries before them.
   */
  short MICOUT1       =101;
  short MICOUT2       =102;
  short MICOUT3       =103;
  short PICOS_OUT1    =104;
  short PICOS_OUT2    =105;
  short TDS10009_DIM_1TO4 =106;
  
  short OUT08R     =111;
  short OUT08RCO   =112;
  short OUT08SSR   =113;
  short OUT08SSRD  =114;

  short TDS10010_DIM  =131;
  short D_TO_R        =140;
  
  short TDS13500      =151;
  short TDS13510      =152;
  short TDS13511      =153;
  short TDS13512      =154;
  short TDS13634      =155;
  short TDS13644      =156;
  /**
   * TDS13642 takes 158 and TDS13632 takes 157, so the 151 to 159 run is not in listed order.
   */
  short TDS13642      =158;
  short TDS13632      =157;
  short TDS13504      =159;

  short MOTORMOD      =201;
  short MOTORDC       =202;
  short TDS13522      =203;
  short TDS13609      =204;
  short FAN_COIL      =205;
  short TDS13526      =206;
  short TDS12301      =207;


  short AUDIO_IP      =240;
  short TDS14061      =241;
  short TDS13620      =242;
  /**
   * TDS13621 uses 239, one below AUDIO_IP, while the entries around it count up from 240.
   */
  short TDS13621      =239;
  short TDS13502      =243;
  short Cookie        =244;
  short Cookie_FB     =245;
  short TDS12310      =246;
  short TDS12309      =247;
  short TDS13501      =248;
  short TLREL         =249;
  short TDS13610      =250;
  short TDS13608      =251;
  short TDS10012_DIM_1TO8=252;
  short TDS13603      =253;
  short ETHERNET      =254;
  /**
   * 259 and the hex values 0x100 (256) to 0x108 (264) go past 255, so these codes do not fit in an
   * unsigned byte and rely on the short type.
   */
  short TDS13611      =259;
  short TDS15200      =0x100;
  short TDS12311      =0x102;
  short TDS12070      =0x104;
  short TDS16020      =0x105;
  /**
   * Cookie2 and Cookie_FB2 take 220 and 221, below the neighbouring values that exceed 255.
   */
  short Cookie2       =220;
  short Cookie_FB2    =221;
  short TDS12340      =0x108;

}
