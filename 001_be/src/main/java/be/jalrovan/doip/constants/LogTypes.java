/*
 * Holds two two-character string markers, each a letter followed by a semicolon separator.
 */
package be.jalrovan.doip.constants;

public interface LogTypes {

  static final String Type_Activate           ="A;";
  static final String Type_InterfaceActivate  ="F;";
  
}
