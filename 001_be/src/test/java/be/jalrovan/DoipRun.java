package be.jalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import stubs.bus.BusBridge;

/**
 * The program as it runs on a PC, for the job tests: its own JVM with -pcdebug and -mockbus
 * 127.0.0.1, bus 1 on the BusBridge stand-in, a GUI on the open port 55957.
 * <p>
 * The configuration is the test resources' active/ folder, overlaid with the files of
 * jobs/&lt;config&gt;/active/ when a config is named; the result is copied to the run's own
 * temporary folder, which comes first on the classpath, so the files the program writes stay there.
 * The working directory is that folder too (backupram.bin, doip.out).
 */
public final class DoipRun implements AutoCloseable {
    public static final byte[] ACK = {0x0A};

    public final BusBridge bus;
    public final File dir;
    /** The configuration folder the program reads and writes (dir/cp/active). */
    public final File active;
    private final Process process;
    private final File out;

    private DoipRun(File dir, List<String> jvmOptions, String... args) throws Exception {
        this.dir = dir;
        active = new File(dir, "cp/active");
        bus = new BusBridge(55000);
        out = new File(dir, "doip.out");
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "-cp", new File(dir, "cp") + File.pathSeparator + System.getProperty("java.class.path"),
                "be.jalrovan.TDSMain", "-pcdebug", "-mockbus", "127.0.0.1"));
        cmd.addAll(1, jvmOptions);
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
    }

    /** Starts the program and waits until it runs; fails when it logged an exception on the way. */
    public static DoipRun start(String config, String... args) throws Exception {
        return start(List.of(), config, args);
    }

    /** As start(config, args), with options for the program's JVM (e.g. -Djavax.net.ssl.trustStore=...). */
    public static DoipRun start(List<String> jvmOptions, String config, String... args) throws Exception {
        File dir = Files.createTempDirectory("doip").toFile();
        copy(resource("active"), new File(dir, "cp/active").toPath());
        if (config != null) copy(resource("jobs/" + config + "/active"), new File(dir, "cp/active").toPath());
        return new DoipRun(dir, jvmOptions, args).awaitRunning();
    }

    /** Waits until the program runs; fails when it logged an exception on the way. */
    private DoipRun awaitRunning() throws Exception {
        String log = waitForLog("Jalrovan DoIP running", 60000);
        String tail = log.substring(Math.max(0, log.length() - 4000));
        if (!log.contains("Jalrovan DoIP running") || log.contains("Exception")) close(); // no program left behind
        assertTrue("not running:\n" + tail, log.contains("Jalrovan DoIP running"));
        assertFalse("exception at start-up:\n" + tail, log.contains("Exception"));
        return this;
    }

    private static Path resource(String name) throws Exception {
        return Paths.get(DoipRun.class.getClassLoader().getResource(name).toURI());
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Everything the program printed so far. */
    public String log() throws IOException {
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits until the log holds the text (or the time is up, or the program ended); returns the log. */
    public String waitForLog(String text, long ms) throws Exception {
        String log = log();
        for (long end = System.currentTimeMillis() + ms; !log.contains(text) && System.currentTimeMillis() < end
                && process.isAlive(); Thread.sleep(200)) {
            log = log();
        }
        return log;
    }

    /** Writes a line on the program's standard input. */
    public void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /**
     * Replaces text in the local.ini the program reads (UTF-16LE), types the reload command 2PR on
     * its standard input and waits until it runs again.
     */
    public void reload(String text, String replacement) throws Exception {
        Path local = new File(active, "local.ini").toPath();
        String ini = new String(Files.readAllBytes(local), StandardCharsets.UTF_16LE);
        Files.write(local, ini.replace(text, replacement).getBytes(StandardCharsets.UTF_16LE));
        type("2PR");
        assertTrue("no reload", waitForLog("Jalrovan DoIP running again", 60000).contains("running again"));
    }

    /** Next frame the program sends on the bus that fits, within ms; null when none came. */
    public byte[] busFrame(Predicate<byte[]> fits, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            byte[] f = bus.frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (f != null && fits.test(f)) return f;
        }
        return null;
    }

    /** Next frame to the interface at addr with the bus command cmd (short form), within 5 s; fails when none came. */
    public byte[] busFrame(int addr, int cmd) throws InterruptedException {
        byte[] f = busFrame(b -> b[0] == (byte) addr && (b[2] & 0x1F) == cmd, 5000);
        assertNotNull("no frame with command " + cmd + " to interface " + addr + " on the bus", f);
        return f;
    }

    /** Relay bits of the next relay frame (01 FF 1x 02 bits wait CK) to the relay interface at addr. */
    public byte relayBits(int addr) throws InterruptedException {
        return busFrame(addr, 16)[4];
    }

    /** Injects an interface frame on the bus, e.g. key 1 pulse on the interface at 3: FF 03 01 00 01. */
    public void inject(int... frame) throws IOException {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) frame[i];
        bus.inject(b);
    }

    /** A GUI client on the open port 55957. */
    public Gui gui() throws IOException {
        return new Gui(55957);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        bus.close();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** 02 LEN CMD DATA CK; CK is the low byte of the sum of the bytes before it. */
    public static byte[] frame(int... cmdAndData) {
        byte[] f = new byte[cmdAndData.length + 3];
        f[0] = 2;
        f[1] = (byte) (cmdAndData.length + 2);
        for (int i = 0; i < cmdAndData.length; i++) f[i + 2] = (byte) cmdAndData[i];
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] += f[i];
        return f;
    }

    /** A GUI connection speaking the framed protocol of the GUI ports. */
    public static final class Gui implements AutoCloseable {
        public final Socket socket;
        private final DataInputStream in;

        public Gui(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
        }

        /** Sends one framed command: CMD DATA... */
        public void send(int... cmdAndData) throws IOException {
            socket.getOutputStream().write(frame(cmdAndData));
        }

        /** Sends one framed command and reads the ack. */
        public void command(int... cmdAndData) throws IOException {
            send(cmdAndData);
            byte[] r;
            do {
                r = reply();
            } while (r != ACK);
        }

        /** Next thing received: the one-byte ack, or CMD DATA of a framed message (short or long form). */
        public byte[] reply() throws IOException {
            int b = in.readUnsignedByte();
            if (b == 0x0A) return ACK;
            assertEquals(2, b);
            int len = in.readUnsignedByte();
            if (len == 0xFF) {
                len = in.readUnsignedShort() - 4;
            } else {
                len--;
            }
            byte[] f = new byte[len];
            in.readFully(f);
            return Arrays.copyOf(f, f.length - 1);
        }

        /** Reads until a message fits; fails on the read timeout (5 s unless set on the socket). */
        public byte[] await(Predicate<byte[]> fits) throws IOException {
            byte[] r;
            do {
                r = reply();
            } while (r == ACK || !fits.test(r));
            return r;
        }

        /** The next state report 10 cen fnc nrH nrL err state... of the device. */
        public byte[] report(int cen, int fnc, int nr) throws IOException {
            return await(r -> r.length >= 7 && r[0] == 0x10 && r[1] == (byte) cen && r[2] == (byte) fnc
                    && ((r[3] & 0xFF) << 8 | (r[4] & 0xFF)) == nr);
        }

        /** Subscribes to a device (03 cen fnc nrH nrL 01) and returns the state report that answers it. */
        public byte[] subscribe(int cen, int fnc, int nr) throws IOException {
            send(0x03, cen, fnc, nr >> 8, nr & 0xFF, 1);
            return report(cen, fnc, nr);
        }

        /** Sets a device: 07 cen fnc nrH nrL setting extra..., and reads the ack. */
        public void set(int cen, int fnc, int nr, int... setting) throws IOException {
            int[] f = new int[5 + setting.length];
            f[0] = 0x07;
            f[1] = cen;
            f[2] = fnc;
            f[3] = nr >> 8;
            f[4] = nr & 0xFF;
            System.arraycopy(setting, 0, f, 5, setting.length);
            command(f);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** Fits a relay frame (01 FF 1x 02 bits wait CK) to the relay interface at addr whose bits under mask are bits. */
    public static Predicate<byte[]> relays(int addr, int mask, int bits) {
        return f -> f[0] == (byte) addr && (f[2] & 0x1F) == 16 && (f[4] & mask) == bits;
    }

    /** Waits ms for a relay frame as relays(addr, mask, bits) fits; fails when none came. */
    public void awaitRelays(int addr, int mask, int bits, long ms) throws InterruptedException {
        assertNotNull("no relay frame " + Integer.toHexString(bits) + "/" + Integer.toHexString(mask) + " to interface "
                + addr + " on the bus", busFrame(relays(addr, mask, bits), ms));
    }

    /** Fits the state report 10 cen fnc nrH nrL err state... of the device in that state. */
    public static Predicate<byte[]> report(int cen, int fnc, int nr, int state) {
        return r -> r.length >= 7 && r[0] == 0x10 && r[1] == (byte) cen && r[2] == (byte) fnc
                && ((r[3] & 0xFF) << 8 | (r[4] & 0xFF)) == nr && r[6] == (byte) state;
    }

    /**
     * Stops the program and starts it again in the same folder with these arguments, as after a
     * power cut: it finds its configuration and its own backupram.bin again. Returns the new run,
     * which is the one to close; the bus stand-in is a new one.
     */
    public DoipRun restart(String... args) throws Exception {
        bus.close(); // before the program ends, or port 55000 stays taken for a moment
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        return new DoipRun(dir, List.of(), args).awaitRunning();
    }
}
