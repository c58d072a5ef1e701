/*
 * A worker thread that takes text messages handed in through add and, in run, reacts to the two
 * short switch events by broadcasting IP info, while others are only logged. A producer must add
 * and then notify while holding this object's monitor, which wakes the wait in run.
 */
package be.jalrovan.daemon;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.queue.TDSIOQueue;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TeletaskdMessageProcessor extends Thread {
  private ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();

  public void add(String m) {
    messageQueue.add(m);
  }

  @Override
  public void run() {
    TDSMain.cu.log.debug("Teletaskd Message Processor running");
    while (!Thread.currentThread().isInterrupted()) {
      String message = null;

      synchronized (this) {
        try {
          // Waits only when the queue is empty; the size check after waking covers a wakeup with
          // nothing queued, so poll never runs on an empty queue.
          if (messageQueue.size() == 0) wait();

          if (messageQueue.size() > 0) {
            message = messageQueue.poll();
          }
        } catch (InterruptedException ie) {
          // restore the flag so the loop ends
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          TDSMain.cu.log.error("Teletaskd Message Processor exception", e);
        }
      }

      if (message != null) {
        TDSMain.cu.log.debug("Teletaskd processing message: " + message);

        switch (message) {
          case "E:SW1 short":
          case "E:SW2 short":
            TDSIOQueue.broadCastIPInfo();
            break;
          default:
            break;
        }
      }
    }
  }
}
