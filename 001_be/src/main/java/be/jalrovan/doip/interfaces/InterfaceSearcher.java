package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;

import java.util.Vector;

/**
 * Background thread that sends one interface search per minute, cycling through mInterfaces in
 * turn.
 */
public class InterfaceSearcher extends JProsoftRunnableBase
{
  public Vector mInterfaces = null;

  public Vector getInterfaces()
  {
    return mInterfaces;
  }

  public void run()
  {
    int mSleepTime = 60000; // every minute
    while (!mNeedToStop)
    {
      // Send for 1 interface search info
      if(mInterfaces != null && mInterfaces.size() > 0)
      {
        // Taken from the front and re-added at the back so that each interface gets a turn. Null
        // entries and buses outside 1-4 drop out of the list.
        Interface interf = (Interface) mInterfaces.remove(0); // The interface to search for
        if (interf != null)
        {
          int bus = interf.busadr.bus;
          if (bus > 0 && bus < 5)
          {
            // Send message over that bus
            if (TDSMain.cu.busses[bus] != null)
            {
              TDSMain.cu.busses[bus].searchInterface(interf.getSearchMessage(), false);
            }
            mInterfaces.add(interf); // Put back at end of list
          }
        }
      }
      try
      {
        Thread.sleep(mSleepTime);
      }
      catch (Exception e) {}
    }
    mNeedToStop = false;
  }

  protected String getName()
  {
    return "Interface searcher thread";
  }
}
