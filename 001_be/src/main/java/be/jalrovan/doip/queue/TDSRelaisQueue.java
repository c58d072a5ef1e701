package be.jalrovan.doip.queue;

import be.jalrovan.TDSException;
import be.jalrovan.TDSMain;

import java.util.Vector;

/**
 * <p>
 * <p>
 * Description: Bus access queue for relay messages</>
 */
public class TDSRelaisQueue implements Runnable {
    public boolean NeedToStop = false;

    // Properties
    protected Vector relQ = new Vector();

    //Read-only properties
    public Vector getRelQ() {
        return relQ;
    }

    // Public methods
    /**
     * send a new message to the queue
     */
    public void send(TDSOutputMessage m) {
        // Pending duplicates, as judged by TDSOutputMessage.equals, are not queued a second time.
        synchronized (relQ) {
            // check if the message is allready in the queue
            if (!relQ.contains(m)) {
                relQ.addElement(m);
                // to signal a new message
                relQ.notify();
            }
        }
    }

    public void emptyqueue() {
        synchronized (relQ) {
            relQ.clear();
        }
    }

    /**
     * Get the first message of the queue, wait if the queue is empty
     */
    public TDSOutputMessage pop() throws TDSException {
        // Blocks until a message arrives. It returns null only after a wake-up while NeedToStop is
        // set, even if messages remain. To stop, set NeedToStop and then notify relQ or interrupt
        // the thread.
        while (true) {
            synchronized (relQ) {
                if (relQ.size() != 0) {
                    try {
                        TDSOutputMessage omsg = (TDSOutputMessage) relQ.elementAt(0);
                        relQ.removeElementAt(0);
                        return omsg;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        TDSMain.cu.log.error("Relais queue item not found");
                    } catch (Exception e) {
                        TDSMain.cu.log.error("Relais queue item error");
                    }
                }

                try {
                    relQ.wait();
                }
                // an exception can be thrown from the wait call
                catch (InterruptedException ignored) {
                } catch (Exception e) {
                    TDSMain.cu.log.error("Relais queue item read error");
                }

                if (NeedToStop)
                    return null; //triggered by the interrupt ==> stop the thread
            }
        }
    }

    // Thread methods
    public void run() {
        TDSOutputMessage m;
        int waitfornextmsg = 0;
        while (!NeedToStop) {
            try {
                m = pop();
                if (m != null) {

                    // mInterface must be set. Otherwise the exception is caught below and the
                    // message is lost.
                    byte busnbr = m.mInterface.getAddress().bus;

                    // check the transmission speed
                    waitfornextmsg = m.mInterface.getMessageTime(m.mCommand, m.mInfo);

                    // send the message
                    if (TDSMain.cu.busses[busnbr] == null) {
                        TDSMain.cu.log.error("Relais Msg send for " + m.mInterface.name + "on bus " + busnbr + ": bus does not exist");
                    } else
                        TDSMain.cu.busses[busnbr].send(m);
                    // wait the needed time for this command
                    if (waitfornextmsg < 0)
                        waitfornextmsg = 0; // cannot be < 0
                    // Paces the bus: the next relay message waits for the interface's reported
                    // time for this command.
                    Thread.sleep(waitfornextmsg);
                }
            } catch (Exception e) {
                // Caught per message so that one failure does not end the thread.
                TDSMain.cu.log.error("Problem in TDSRelays Run Method", e);
            }

        }
    }
}
