/*
 * Lets a component expose the InterfaceInfo status record it holds.
 */
package be.jalrovan.doip.interfaces;

public interface InterfaceInfoProvider
{
  InterfaceInfo getInterfaceInfo();
}
