/*
 * Collects shared constants: a directory path, three consecutive port numbers, output level and
 * motor command bytes, speed-mode steps and short bit flags for update masks.
 */
package be.jalrovan.doip.constants;

public interface GenCons {

    String OPUS_HOME = "/data/log/prosoft/opus"; 
    byte[] NoTemperatureColor = { (byte) 0xFE, (byte) 0xFE };
    byte   LAST_CONINUES_DIMMING_DIRECTION_UP = 1; 
    byte   LAST_CONINUES_DIMMING_DIRECTION_DOWN = 0; 
    int    SW_PER_TPT = 8; 
    int     GUI_PORT = 55956; 
    int     LIB_PORT = 55957; 
    int     CENTRAL_UNIT_PORT = 55958; 
    /**
     * LVLON and LVLUP share 0xFF, which is -1 as a signed byte, and LVLOFF, LVL0 and LVLDOWN share
     * 0, so these cannot be told apart by value.
     */
    byte    LVLON =(byte)0xFF; 
    byte    LVLUP =(byte)0xFF; 
    byte    LVLUNKNOWN=(byte)0xFE; 
    byte    LVL100=100; 
    byte    LVL0=0; 
    byte    LVLOFF=0; 
    byte    LVLDOWN=0; 
    byte    LVLUNCPLD=3; 
    byte    TOGGLE=103; 
    byte    MOTOR_DOWN_DOWN=(byte)0xC8; 
    byte    MOTOR_UP_DOWN=(byte)0xC9; 
    byte    MOTOR_LIMIT_SWITCH_ZERO=(byte)0xCA; 
    byte    MOTOR_LIMIT_SWITCH_HUNDRED=(byte)0xCB; 
    byte    SPEEDMODE_TWO_STEPS=(byte)1;    
    byte    SPEEDMODE_TREE_STEPS=(byte)2;    
    byte    SPEEDMODE_FOUR_STEPS=(byte)3;    
    byte    SPEEDMODE_FIVE_STEPS=(byte)4;    
    /**
     * Most UPDATE_ values are single bits from 0x01 to 0x1000, so they combine with OR into one
     * short mask and are tested with AND.
     */
    short   UPDATE_STATE=(short)0x01;    
    short   UPDATE_SENSSETTING=(short)0x02;  
    short   UPDATE_SENSTARGET=(short)0x04    ;
    short   UPDATE_SENSOUTPUTS=(short)0x08   ;
    short   UPDATE_SENSDAYSET=(short)0x10    ;
    short   UPDATE_SENSNIGHTSET=(short)0x20  ;
    short   UPDATE_SENSSTANDBYSET=(short)0x40;
    /**
     * 0x1070 is the OR of SENSDAYSET 0x10, SENSNIGHTSET 0x20, SENSSTANDBYSET 0x40 and
     * SENSNIGHTCOOLSET 0x1000.
     */
    short   UPDATE_SENSPRESETSET =(short)0x1070 ;
    short   UPDATE_ETHERNET=(short)0x80;
    short   UPDATE_ERROR=(short)0x100   ;
    short   UPDATE_CHILDCHANGED=(short)0x200  ;
    short   UPDATE_OFF=(short)0x400    ;
    short   UPDATE_SENSTOTAL=(short)0x800;
    short   UPDATE_SENSNIGHTCOOLSET =(short)0x1000;
    byte   LOCK_FORCE_RELEASE_STATE = -1;
}
