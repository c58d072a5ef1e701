/*
 * Runs one background thread that polls the shared SystemCache and restarts it when its worker
 * thread has died. start() creates the guard on its first call only, and later calls do nothing;
 * the thread checks every frequency milliseconds, 30 seconds by default.
 */
package be.jalrovan.doip.devices;

// Verifies if the SystemCache instance is alive
// and restarts it when it is not.
//
public class SystemCacheGuard implements Runnable {
    private static SystemCacheGuard instance;
    private final long frequency;
    private boolean stopped = false;
    private static final long DEFAULT_FREQUENCY = 30000;

    private SystemCacheGuard(long frequency) {
        this.frequency = frequency;
        Thread monitorThread = new Thread(this, "SystemCacheGuard");
        monitorThread.start();
    }

    @Override
    public void run() {
        while (!stopped) {
            // getInstance() creates a cache if none exists yet, so lifeCheck() then reports
            // whether that instance's thread is still alive; restart() asks the old instance to
            // stop and installs a new one.
            if ((SystemCache.getInstance() == null) || !SystemCache.getInstance().lifeCheck()) {
                SystemCache.restart();
            }

            try {
                // An interrupt only cuts this pause short; the loop carries on.
                Thread.sleep(frequency);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void start() {
        start(DEFAULT_FREQUENCY);
    }

    static void start(long frequency) {
        if (instance == null) {
            instance = new SystemCacheGuard(frequency);
        }
    }

}
