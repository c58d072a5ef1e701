/*
 * Groups sensor constants. Sensor type codes, operating modes, signal ranges, calculation kinds,
 * update intervals, time bases and speed settings are bytes, while limits and error markers are
 * shorts. Several groups reuse the same small numbers, such as 0 for NO, MODE_AUTO, SIGNAL_0_5V,
 * CALC_NORMAL and UPD_NO, so a value only has meaning together with the field it is stored in.
 */
package be.jalrovan.doip.constants;

public interface Sensors {
    final byte NO    =  0x00;
    final byte TEMP  =  0x01;
    final byte VOCHT =  0x02;
    final byte DARK  =  0x03;
    final byte DIM   =  0x04;
    final byte SUN   =  0x05;
    final byte AIRZ  =  0x06;
    final byte ANALOG = 0x07;
    final byte PULSE =  0x08;
    final byte POWER  = 0x09;
    final byte ENERGY = 0x0A;
    final byte SUNANALOG = 0x0B;
    final byte PT100 = 0x0C;

    /**
     * Extended sensor types start at 101. Underfloor is written as the character 'i', which is 105
     * and fills the gap between Modbus 104 and IR_Cookie 106.
     */
    final byte IP_AIRCO=101;
    final byte WIND = 102;    
    final byte TEMP_Farenheit = 103;
	final byte Modbus = 104;
	final byte Underfloor = 'i';
	final byte IR_Cookie = 106;   
	final byte VOC_Sensor = 107;   
    final byte MODE_AUTO=0;      
    final byte MODE_COOL=1;      
    final byte MODE_HEAT=2;      
    final byte MODE_HEATP=3;      
    final byte MODE_VENT=4;      
    final byte MODE_STOP=5;      
    final byte MODE_DRY=6;      
                                        
    final byte SIGNAL_0_5V = 0;          
    final byte SIGNAL_0_10V = 1;         
    final byte SIGNAL_0_20mA = 2;        
    final byte SIGNAL_4_20mA = 3;        
                                        
    final byte CALC_NORMAL = 0;          
    final byte CALC_DIRECT = 1;          
    final byte CALC_MIN = 2;             
    final byte CALC_MAX = 3;             
                                        
    final byte UPD_NO = 0;
    /**
     * UPD_ codes are not in time order: 0x04 to 0x06 are named for 120 to 240 seconds while 0x07
     * is named for 5 seconds, so code order must not be read as interval length.
     */
    final byte UPD_60s   = 0x01; 
    final byte UPD_30s   = 0x02; 
    final byte UPD_15s   = 0x03; 
    final byte UPD_120s  = 0x04; 
    final byte UPD_180s  = 0x05; 
    final byte UPD_240s  = 0x06; 
    final byte UPD_5s    = 0x07; 
                  
    final byte TIMEBASE_SEC = 1;
    final byte TIMEBASE_MIN = 2;
    final byte TIMEBASE_UUR = 3;
    final byte TIMEBASE_DAG = 4;
    final byte TIMEBASE_24H = 5;
                                        
    final byte SPEED_NOCONTROL = 1;      
    final byte SPEED_LOWHIGH = 2;        
    final byte SPEED_LOWMEDHIGH = 3;     
                                        
    /**
     * The ERROR_ markers below sit at 0x7FF0 to 0x7FFF, above MAX_SENS and MAX_PULSE at 0x7F00.
     * NO_MEASURED_VALUE at 0x3EFE lies just below MAX_TEMP at 0x3EFF rather than in that error
     * range.
     */
    final short MAX_SENS = 0x7F00;       
    final short MAX_TDSSENS = 0x00F0;    
    final short MAX_TEMP = 0x3EFF;       
    final short NO_MEASURED_VALUE = 0x3EFE;  
    final short MIN_LIGHT = 0x0;         
    final short MAX_LIGHT = 0x00C8;      
    final short MAX_HUM = 100;           
    final short MAX_SENSANA = 0x03FF;    
    final short MAX_PULSE = 0x7F00;      
    
    final short ERROR_NODATA      =           0x7FFF;   /*sensor has no input */
    final short ERROR_NOSENS      =          0x7FFE; /*device not found */
    final short ERROR_ERROR       =         0x7FFD; /*error */
    final short ERROR_NOPOWER     =         0x7FFC; /*no power to a device */
    final short ERROR_NOMESS      =         0x7FFB; /*there is no measurement */
    final short ERROR_NOLOOP      =         0x7FFA; /*no tdsloop */
    final short ERROR_NOSLAVE     =         0x7FF9; /*answer from a slave */
    final short ERROR_VERSION     =         0x7FF0; /*wrong mastertds version */
    final short HIGH_TEMP         =         0x0C3A; /*too high temperature for the heating calculation */
    final short NOT_OVER_RULED    =         0x0000;
    final short VAL_SENS_UP       =         0x0001;
    /**
     * VAL_PULSE_UP is 0x64, that is 100, against 1 for VAL_SENS_UP.
     */
    final short VAL_PULSE_UP      =         0x0064;
}
