/*
 * Holds two integer codes that tell a leading edge from a trailing one.
 */
package be.jalrovan.doip.constants;

public class EdgeTypes {
    public static int LEADING_EDGE = 1;
    public static int TRAILING_EDGE = 2;
}
