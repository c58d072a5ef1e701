package be.jalrovan.doip.devices;

// Caches the current system time, updating it only upon demand.
// The purpose is to avoid frequently calling System.currentTimeMillis().
//
public class SystemCache implements Runnable {
    private static SystemCache instance;

    private long currentTimeMillis;

    private boolean cacheExpired = true;
    private final static long TIMEOUT = 250;

    private boolean stopped = false;

    private final Thread thread;

    private SystemCache() {
        thread = new Thread(this, "SystemCache");
        thread.start();
    }

    // return latest cached time
    public long currentTimeMillis() {
        // Readers refresh from the system clock only once the cache thread has marked the value
        // expired; otherwise they get the stored value.
        synchronized (this) {
            if (cacheExpired) {
                currentTimeMillis = System.currentTimeMillis();
                // wake the cache thread so the cached value stays valid for the next period
                notifyAll();
            }
            return currentTimeMillis;
        }
    }

    // are we still running?
    boolean lifeCheck() {
        synchronized (thread) {
            return thread.isAlive();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            synchronized (this) {
                currentTimeMillis = System.currentTimeMillis();
                cacheExpired = false;

                try {
                    // wait releases the monitor, so callers read the cached value for up to
                    // TIMEOUT (250) ms.
                    wait(TIMEOUT);
                } catch (InterruptedException e) {
                }

                cacheExpired = true;

                // Loops through spurious or interrupted wakeups and leaves only when cacheExpired
                // is cleared or stop() is called.
                while (cacheExpired && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
    }

    // request this thread to stop
    synchronized void stop() {
        stopped = true;
        // Wakes the cache thread from either wait so it sees stopped and exits.
        notifyAll();
    }

    // restarts the instances
    static synchronized void restart() {
        if (instance != null) {
            instance.stop();
        }

        instance = new SystemCache();
    }

    // return cache instance
    public static synchronized SystemCache getInstance() {
        if (instance == null) {
            restart();
        }
        return instance;
    }
}
