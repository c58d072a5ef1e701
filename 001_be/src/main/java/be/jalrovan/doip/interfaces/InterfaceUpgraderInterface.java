/*
 * Message handler contract; InterfUpgrader returns true once its upgrade finishes.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.doip.queue.TDSInputMessage;

public interface InterfaceUpgraderInterface
{
  public boolean ProcessInput(TDSInputMessage message);
  
}
