/*
 * Holds three short codes whose hex values 0x34D4 to 0x34D6 equal 13524 to 13526 in decimal,
 * matching the constant names.
 */
package be.jalrovan.doip.constants;

public class TDS {

    public static final short TDS13524 = 0x34D4;
    public static final short TDS13525 = 0x34D5;
    public static final short TDS13526 = 0x34D6;
}
