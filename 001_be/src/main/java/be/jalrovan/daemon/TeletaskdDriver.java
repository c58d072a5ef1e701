package be.jalrovan.daemon;

import be.jalrovan.TDSMain;

import java.io.File;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketChannel;

/**
 * Reads newline-terminated text events from a Unix domain socket and queues each line on a
 * TeletaskdMessageProcessor, which runs on its own thread.
 */
public final class TeletaskdDriver extends Thread {
  private final String socketPath;

  private Thread messagePumpThread;
  private boolean isDisposed;
  private AFUNIXSocketChannel client;
  private TeletaskdMessageProcessor messageProcessor;

  public TeletaskdDriver(String id, String socketPath) {
    super(id);
    TDSMain.cu.log.info("Teletaskd Driver starting: " + id + " on " + socketPath);
    this.socketPath = socketPath;
    messageProcessor = new TeletaskdMessageProcessor();
    messageProcessor.start();
  }

  @Override
  public void run() {
    try {
      CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();

      try (AFUNIXSocket sock = AFUNIXSocket.newInstance()) {
        try {
          sock.connect(AFUNIXSocketAddress.of(new File(socketPath)));
          // The channel is kept so that exit() can close it from another thread.
          client = sock.getChannel();
        } catch (SocketException e) {
          TDSMain.cu.log.error(
              String.format(
                  String.format("Teletaskd driver could not connect %s", e.getMessage())));
          return;
        }

        TDSMain.cu.log.info("Teletaskd driver connected successfully");

        ByteBuffer byteBuffer = ByteBuffer.allocate(8192);
        CharBuffer charBuffer = CharBuffer.allocate(8192);
        StringBuilder eventData = new StringBuilder();
        int cnt = 0; // number of read bytes

        while (true) {
          // Ends when the peer has closed (read returns -1) and no unread bytes remain, or when
          // the poller thread is interrupted.
          if ((cnt = client.read(byteBuffer)) == -1 && (byteBuffer.position() <= 0)
              || Thread.currentThread().isInterrupted()) break;
          // set the buffer size for the output and push the data into that buffer
          byteBuffer.flip();
          // put the data into the buffer and display it
          storeBufferContents(byteBuffer, charBuffer, decoder, eventData);
          // clear out the buffers in order to reuse them
          byteBuffer.compact();

          // eventData is a string builder and we split it by the \n and queue up each single event
          // as
          // they are sent in a backlog
          int terminatorIndex = eventData.indexOf("\n");

          while (terminatorIndex >= 0) {
            String message = eventData.substring(0, terminatorIndex);
            eventData.delete(0, terminatorIndex + 1);
            if (message.isEmpty()) {
              terminatorIndex = eventData.indexOf("\n");
              continue;
            }

            // Lock on the processor, because its run() waits on its own monitor and notify() only
            // counts while that monitor is held.
            synchronized (messageProcessor) {
              messageProcessor.add(message);
              messageProcessor.notify();
            }

            terminatorIndex = eventData.indexOf("\n");
          }
          // the unfinished rest of an event stays in eventData for the next read
        }
      }
    } catch (Exception ex) {
      TDSMain.cu.log.error(
          String.format(String.format("Teletaskd driver exited unexpectedly. %s", ex.getMessage())));
    }
  }

  @Override
  public void start() {
    // run() executes on this separate daemon thread, not on this Thread object; exit() interrupts
    // it through messagePumpThread.
    messagePumpThread = new Thread(this);
    messagePumpThread.setName("Teletaskd input poller");
    messagePumpThread.setDaemon(true);
    messagePumpThread.start();
  }

  /**
   * Decodes the readable bytes as UTF-8, appends the characters to ourStore, then clears
   * charBuffer for the next read.
   */
  private void storeBufferContents(
      ByteBuffer byteBuffer, CharBuffer charBuffer, CharsetDecoder charsetDecoder,
      StringBuilder ourStore) {
    charsetDecoder.decode(byteBuffer, charBuffer, true);
    charBuffer.flip();

    ourStore.append(charBuffer);

    charBuffer.clear();
  }

  /**
   * Synchronized and guarded by isDisposed, so repeated calls dispose only once. Close errors are
   * ignored.
   */
  public synchronized void exit() {
    if (isDisposed) return;

    messageProcessor.interrupt();
    messagePumpThread.interrupt();

    try {
      client.close();
    } catch (Exception ex) {
      // do nothing...
    }
    isDisposed = true;
  }
}
