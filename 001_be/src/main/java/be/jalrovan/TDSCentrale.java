/*
 * Runs one central unit. StartUp builds the logger, backup queue, clock and IO command and queue
 * threads, reads the board's mac, serial number and type, and starts the GUI, open and
 * central-unit servers. Initialize then reads the configuration files and fills the shared devices
 * and interfaces hashtables. It also programs the interfaces, initializes selected devices and
 * starts the managers. run is the main loop: it pops bus input messages and hands each one to the
 * interface registered under its bus address. setReloadNBT and setServusNBT raise flags that end
 * run, and the next Initialize, with mStarting already false, tears the old state down through
 * stopBeforeRestart before reading the files again. Calls must come in the order StartUp,
 * Initialize, run, because Initialize uses the clock, service device, user table, IO commands and
 * server manager that StartUp creates.
 */
package be.jalrovan;

import be.jalrovan.daemon.TeletaskdDriver;
import be.jalrovan.doip.audioip.IPdeviceLib;
import be.jalrovan.doip.audioip.nuvo.NuvoGroupManager;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.audioip.upnp.Discovery;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.constants.GenCons;
import be.jalrovan.doip.constants.Interfaces;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.Calculation;
import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.devices.Condition;
import be.jalrovan.doip.devices.EnergyDevice;
import be.jalrovan.doip.devices.FanCoilUnit;
import be.jalrovan.doip.devices.FanFnc;
import be.jalrovan.doip.devices.Flag;
import be.jalrovan.doip.devices.GMD;
import be.jalrovan.doip.devices.GlobalMood;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.IfElseFnc;
import be.jalrovan.doip.devices.LMD;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.MotionDetector;
import be.jalrovan.doip.devices.MotorController;
import be.jalrovan.doip.devices.PowerFetDimmer;
import be.jalrovan.doip.devices.ProcesFnc;
import be.jalrovan.doip.devices.Relay;
import be.jalrovan.doip.devices.SecurityButton;
import be.jalrovan.doip.devices.ServiceDev;
import be.jalrovan.doip.devices.StepFunctie;
import be.jalrovan.doip.devices.SystemCacheGuard;
import be.jalrovan.doip.devices.TLM;
import be.jalrovan.doip.devices.TPBuzzer;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.devices.TimedFnc;
import be.jalrovan.doip.devices.TransFnc;
import be.jalrovan.doip.devices.VentilationFunction;
import be.jalrovan.doip.devices.astroclock.AstroClock;
import be.jalrovan.doip.devices.astroclock.AstroProxy;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.clc.ClcFunction;
import be.jalrovan.doip.devices.clc.ClcFunctionMotion;
import be.jalrovan.doip.devices.clc.ClcProxy;
import be.jalrovan.doip.devices.ctc.SunLightCurveFunction;
import be.jalrovan.doip.devices.dimmers.Dali2Dimmer;
import be.jalrovan.doip.devices.dimmers.DimGroup;
import be.jalrovan.doip.devices.dimmers.Dimmer;
import be.jalrovan.doip.devices.displays.ISupportAlarm;
import be.jalrovan.doip.devices.displays.LCD;
import be.jalrovan.doip.devices.displays.Oled;
import be.jalrovan.doip.devices.displays.OpusScreen;
import be.jalrovan.doip.devices.displays.ServusScreen;
import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.logger.TTLogger;
import be.jalrovan.doip.devices.motors.MotorGroup;
import be.jalrovan.doip.devices.motors.MotorOnRelays;
import be.jalrovan.doip.devices.rgb.RGBDaliFunc;
import be.jalrovan.doip.devices.rgb.RGBFnc;
import be.jalrovan.doip.devices.rgb.RGBGroup;
import be.jalrovan.doip.devices.sensors.GeneralAnalogLightSensor;
import be.jalrovan.doip.devices.sensors.GeneralAnalogSensor;
import be.jalrovan.doip.devices.sensors.PulseSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.doip.devices.sensors.JalrovanLightSensor;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.devices.sensors.VochtSensor;
import be.jalrovan.doip.devices.tunablewhite.TcDaliFnc;
import be.jalrovan.doip.devices.tunablewhite.TcDimmerFnc;
import be.jalrovan.doip.devices.tunablewhite.TcGroup;
import be.jalrovan.doip.ethernet.CentraleCommunicationManager;
import be.jalrovan.doip.ethernet.CentraleConnectionManager;
import be.jalrovan.doip.ethernet.CentraleServer;
import be.jalrovan.doip.ethernet.Server;
import be.jalrovan.doip.ethernet.ServerManager;
import be.jalrovan.doip.ethernet.cloud.connection.AmqpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.CloudConnectionFactory;
import be.jalrovan.doip.ethernet.cloud.connection.CloudConnector;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.exceptions.FunctionSetParseException;
import be.jalrovan.doip.file.ClcReader;
import be.jalrovan.doip.file.ClockReader;
import be.jalrovan.doip.file.ConfigurationReader;
import be.jalrovan.doip.file.InterfaceLogDefinitionReader;
import be.jalrovan.doip.file.LicenseReader;
import be.jalrovan.doip.file.MitsubishiSpeedReader;
import be.jalrovan.doip.file.NbtMetaData;
import be.jalrovan.doip.file.SensorReader;
import be.jalrovan.doip.file.ServusTransmitter;
import be.jalrovan.doip.file.UserTableReader;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.interfaces.IGuiInterface;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceFactory;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.interfaces.InterfaceInfoProvider;
import be.jalrovan.doip.interfaces.InterfaceSearcher;
import be.jalrovan.doip.interfaces.interfacetypes.audio.IAudioInterface;
import be.jalrovan.doip.interfaces.interfacetypes.dimmer.DimmerInterfaceBase;
import be.jalrovan.doip.interfaces.interfacetypes.opus.OpusInterface;
import be.jalrovan.doip.licenties.LicentieManager;
import be.jalrovan.doip.mail.MailMessage;
import be.jalrovan.doip.mail.MailService;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.doip.queue.MockTDSIOCommands;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSBus;
import be.jalrovan.doip.queue.TDSIOCommands;
import be.jalrovan.doip.queue.TDSIOQueue;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSInputQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSPCDebugIOQueue;
import be.jalrovan.doip.queue.TDSParser;
import be.jalrovan.doip.queue.TDSRelaisQueue;
import be.jalrovan.doip.queue.TDSSystemBus;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.doip.users.UserTable;
import be.jalrovan.doip.util.CentraleList;
import be.jalrovan.javahelperclasses.UByte;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class TDSCentrale {


    /**
     * Name of the main configuration file. openInputStream resolves it against the working
     * directory on a unit, or under the classpath folder active/ in PC debug.
     */
    private static final String LOCAL_INI = "local.ini";
    /**
     * Prefix put before every resource name when PC debug reads or writes files through the
     * classpath instead of the file system.
     */
    private static final String ACTIVE_NBT = "active/";

    /**
     * True only while Initialize is running; set at its first step and cleared at its last.
     */
    public boolean mInit = false;

    /**
     * When set, readFile skips the bus start wait. run also uses the DEBUG flag of TDSMain.cu to
     * decide whether messages for unknown bus-0 addresses are logged.
     */
    public boolean DEBUG = false;
    /**
     * Selects the desktop mode: configuration comes from the classpath, the IO queue is a shared
     * debug instance, IO commands are mocked, and type and serial come from cu.properties instead
     * of the board.
     */
    public boolean PCDebug = false;

    public boolean TDS_LOG_IN_DEBUG = true;

    /**
     * Set by readLocal when the user name field of the 'G' line is exactly "DEMO"; nothing in this
     * class clears it again.
     */
    public boolean DEMO = false;

    public final int maxAutobus = 4;


    /**
     * readLocal registers an interface only when its central number equals this value, and it
     * decides with it whether a device gets its parent interface. setCpu keeps the logger address
     * and the central list in step with it.
     */
    private byte cpu;   // This cpu-number

    /**
     * Stores information about the LOCAL.INI file (tdsgate).
     */
    private NbtMetaData mNbtMetaData = new NbtMetaData();

    /**
     * Created in StartUp only on a G3 board, and only if none exists yet. run sends its run
     * pattern when it is present.
     */
    public TDSSystemBus systemBus;

    public TTOSVersion ttOSVersion;

    /**
     * Indexed by bus number, with six slots. Empty slots are skipped everywhere. The Ready
     * broadcast in Initialize and the queue clearing in readFile start at index 1, while
     * waitUntilEmpty, clearInterfaceInfo and stopBeforeRestart cover index 0 as well.
     */
    public TDSBus[] busses = new TDSBus[6];
    /**
     * Keyed by TTAddress. It holds the clock, the service device and the user table, which
     * Initialize adds, plus every function and device that readLocal creates. stopBeforeRestart
     * empties it completely.
     */
    private Hashtable devices = new Hashtable();
    /**
     * Keyed by BusAddress. readLocal fills it with the interfaces of this central. On a reload,
     * stopBeforeRestart keeps the ethernet-bus interfaces except OPUS ones; on a full restart it
     * is emptied.
     */
    public Hashtable interfaces = new Hashtable();
    /**
     * Holds all interfaces which contain a GUI_KEY of which the value is the proper interface.
     * Used for performance.
     */
    public Hashtable guiInterfaces = new Hashtable();
    /**
     * The other central units this one talks to. Initialize starts the central communication and
     * connection managers only when this list is not empty.
     */
    private CentraleList centraleList;

    /**
     * A list containing all touch screens in the system.
     */
    public ArrayList TouchScreens = new ArrayList();
    /**
     * A list containing all audio zones on this central
     */
    public ArrayList AudZones = new ArrayList();

    /**
     * Registered in devices by Initialize and filled by UserTableReader in readFile. Its result
     * decides syncUsersToCloud.
     */
    public UserTable userTable;

    /**
     * Filled elsewhere and drained by run. setReloadNBT and setServusNBT call breakit on it so
     * that a waiting run loop gets back to checking its flags.
     */
    public TDSInputQueue inputQueue = new TDSInputQueue();
    public TDSUpdateQueue updateQueue = new TDSUpdateQueue();
    public TTMaintenance mSettingWriter;
    private MailService mailService;
    public TDSBackupQueue mBackUp;
    public TDSIOQueue mIOQueue;
    public TDSIOCommands mIOCommands;

    public TDSParser mParser;

    public ServerManager mServerMan;
    public CentraleCommunicationManager mCentraleMan;
    public CentraleServer mCentraleServer;
    public CentraleConnectionManager centraleConnectionManager;


    //tds server
    public Server mJalrovanServer;
    //open server
    public Server mOpenServer;
    public CloudConnector mCloudConnector;

    public Clock mClock;
    public ServiceDev mService;
    public MotorController mMotorController;
    /**
     * Set by setReloadNBT to end run. In the following Initialize it stops the server manager
     * first, keeps the ethernet interfaces and the running cloud connector, and syncs users and
     * GUIs instead of starting the connector. Initialize clears it at the end.
     */
    public boolean reloadNBT = false;

    /**
     * Holds the value returned by UserTableReader.readUserTable and is passed to the cloud sync
     * after a reload.
     */
    private boolean syncUsersToCloud = true;

    /**
     * Set by setServusNBT to end run. It makes the next Initialize call TransmitServus and is
     * cleared at the end of that Initialize.
     */
    public boolean mServusNBT = false;

    /**
     * True until the first Initialize completes. While it is true, startup messages go to the
     * console, readFile waits for the busses, stopBeforeRestart is skipped and devices are
     * initialized with true.
     */
    public boolean mStarting = true;

    /**
     * mBusReady becomes true after the files are read. mReadysSend becomes true only after the 5 s
     * pause and after every bus queue has drained.
     */
    public boolean mBusReady = false;
    public boolean mReadysSend = false;

    /**
     * The next three values are filled by StartUp, from the board info lines on a unit or from
     * cu.properties in PC debug.
     */
    public String mMacAddress;
    public String mSerieNummer;
    public String mType;

    public TDSRelaisQueue relaisqueue;

    public TeletaskdDriver mTeletaskdDriver;

    private Thread mainThread;
    public LicentieManager mLicManager;

    private Thread JalrovanServerThread;
    private Thread OpenServerThread;
    private Thread CentraleThread;
    public Thread[] busthreads = new Thread[6];

    /**
     * Receives a fresh snapshot of the interfaces at the end of each Initialize and is stopped by
     * stopBeforeRestart.
     */
    private InterfaceSearcher mInterfSearcher = new InterfaceSearcher();

    /**
     * readFile treats the stored value as the moment the busses started and replaces it with the
     * milliseconds left in a 20 s window. If the busses started 5000 ms before, it waits 15000 ms.
     * If the value is still 0, the result is far below zero and no wait happens.
     */
    public long mBusStartTimeOut = 0;

    public TTLogger log;

    /**
     * Shared across instances. readFile reloads it on every start and every reload.
     */
    public static IPdeviceLib mIrdb = new IPdeviceLib();


    /**
     * Created on first use by GetUPnPDiscovery. stopBeforeRestart stops it and sets it to null, so
     * the next use builds a new one.
     */
    private Discovery mUPnPDiscoverer = null;


    /**
     * Thread snapshot filled by logActiveThreads(false). killCachedThread uses it by index and
     * then clears it.
     */
    private Thread[] cachedSystemThreadEnumeration;

    private SensorReader sensorReader;

    private MitsubishiSpeedReader mitsubishiSpeedReader;
    private ClcReader clcReader;

    /**
     * When set, getIP enumerates the Java network interfaces as in PC debug instead of running
     * getip.sh.
     */
    public boolean gammaBoard = false;

    /**
     * Builds only the readers and the central list and starts no threads; StartUp must run before
     * Initialize.
     */
    public TDSCentrale() {
        this.ttOSVersion = new TTOSVersion();
        this.sensorReader = new SensorReader();
        this.mitsubishiSpeedReader = new MitsubishiSpeedReader();
        this.clcReader = new ClcReader();
        this.centraleList = new CentraleList();
    }

    /**
     * Creates the long-lived services on the caller's thread and raises that thread to maximum
     * priority. Threads started here: backup queue, heartbeat (only outside PC debug), iocmd
     * reader, relais delay, and the three server threads. The cloud connector and central
     * communication manager are created here but started in Initialize.
     */
    public void StartUp() {
        SystemCacheGuard.start();
        mSettingWriter = new TTMaintenance();
        mLicManager = new LicentieManager();
        mainThread = Thread.currentThread();
        mainThread.setPriority(Thread.MAX_PRIORITY);

        if (TDSMain.cu.DEBUG) System.out.println("creating backup ram");
        mBackUp = new TDSBackupQueue();

        if (TDSMain.cu.DEBUG) System.out.println("creating clock");
        mClock = new Clock();

        if (TDSMain.cu.DEBUG) System.out.println("creating logger");
        // The log definitions come from a fixed path on a unit, or from the path in the
        // LogDefinitionFilePath property of cu.properties in PC debug.
        try {
            String path = "";
            if (PCDebug) {
                Properties systemProperties = systemProperties();
                path = systemProperties.getProperty("LogDefinitionFilePath");
            } else {
                path = "/jalrovan/jprosoft/logDefinitions.xml";
            }

            // In PC debug the path is a file of the classpath folder active/, as the other configuration files.
            InterfaceLogDefinitionReader logDefinitionReader = PCDebug ? new InterfaceLogDefinitionReader(openInputStream(path))
                    : new InterfaceLogDefinitionReader(path);

            log = new TTLogger(new TTInterfaceLogger(logDefinitionReader.getLogDefinitions()));
        } catch (Exception ex) {
            // Any failure still leaves a logger, built with an empty definition map, so the many
            // later log calls have a target.
            log = new TTLogger(new TTInterfaceLogger(new TreeMap<>()));
            System.out.println("error loading interface log definitions : " + ex.getMessage());
        }
        mBackUp.start();
        mBackUp.SaveLogNow();

        if (TDSMain.cu.DEBUG) System.out.println("creating service dev");

        // Outside PC debug the real IO commands are used. A G3 board also gets the daemon driver
        // and the system bus on number 5 before the heartbeat thread starts.
        if (!PCDebug) {
            mIOCommands = new TDSIOCommands();
            if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
                TDSMain.cu.log.info("Running on G3 board");

                //start the teletaskd driver
                mTeletaskdDriver = new TeletaskdDriver("teletaskd", "/var/run/jalrovan/daemon.sock");
                mTeletaskdDriver.start();

                //Open the Systembus
                if (systemBus == null) {
                    TDSMain.cu.log.debug("Starting system AUTOBUS on 5");
                    systemBus = new TDSSystemBus("/var/run/jalrovan/system", (byte) 5);
                    TDSBus.startBus(systemBus);
                    systemBus.sendBootPattern();
                    systemBus.disableLed1();
                    systemBus.disableLed2();
                }
            }

            // Runs at priority MAX_PRIORITY - 3, which is 7 with the standard range of 1 to 10.
            mIOCommands.myThread = new Thread(mIOCommands, "Heartbeat (set leds, buzzer)");
            mIOCommands.myThread.setPriority(Thread.MAX_PRIORITY - 3);
            mIOCommands.myThread.start();
        }
        // The service device and user table exist from here on; Initialize registers them in
        // devices on every start.
        mService = new ServiceDev();

        userTable = new UserTable();

        TDSMain.cu.log.info("Jalrovan DoIP Start at:" + mClock.FullDateTime());

        System.out.println("Jalrovan DoIP Start at:" + mClock.FullDateTime());

        // Board info comes as lines of the form key=value. On G3 it is the output of
        // get_sys_info.sh, otherwise it is the content of /proc/driver/iocmd. A read failure
        // leaves the list empty, so the defaults below apply.
        if (!PCDebug) {
            mParser = new TDSParser();

            List<String> lines = new ArrayList<String>();

            if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
                //read the output from the startscript
                String out = mParser.startScript("/jalrovan/system/get_sys_info.sh");
                // The pattern splits on CRLF, LF or a lone CR, so a script's output is split the
                // same way whatever line endings it uses.
                lines = Arrays.asList(out.split("\r?\n|\r"));
            } else {
                FileInputStream rx = null;
                BufferedReader buff = null;
                try {
                    rx = new FileInputStream("/proc/driver/iocmd");
                    buff = new BufferedReader(new InputStreamReader(rx));

                    //lees de buffer uit
                    String line;
                    while ((line = buff.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (IOException x) {
                    TDSMain.cu.log.error("Problem reading iocmd module");
                } finally {
                    if (buff != null)
                        try {
                            buff.close();
                        } catch (IOException ignore) {
                            TDSMain.cu.log.warn("Problem reading iocmd buff");
                        }
                    if (rx != null)
                        try {
                            rx.close();
                        } catch (IOException ignore) {
                            TDSMain.cu.log.warn("Problem reading iocmd file");
                        }
                }
            }
            // Only lines that yield exactly two '=' tokens count. StringTokenizer merges repeated
            // delimiters, so "mac==x" still counts, but a value containing '=' gives three tokens
            // and is skipped.
            String line;
            int type = 0;

            for (String aLines : lines) {
                line = aLines;
                if (line.length() > 0) {
                    StringTokenizer toktok = new StringTokenizer(line, "=");
                    if (toktok.countTokens() == 2) {
                        String test = toktok.nextToken();
                        if (test.compareTo("mac") == 0) {
                            // The mac is lowercased and the serial is trimmed. Unknown keys are
                            // ignored.
                            mMacAddress = toktok.nextToken().toLowerCase();
                            TDSMain.cu.log.info(" -> Mac-nummer is " + mMacAddress);
                        } else if (test.compareTo("sn") == 0) {
                            mSerieNummer = toktok.nextToken().trim();
                            TDSMain.cu.log.info(" -> Sn-nummer is " + mSerieNummer);
                        } else if (test.compareTo("type") == 0) {
                            // A non-numeric type value throws NumberFormatException, which nothing
                            // in StartUp catches.
                            type = Integer.parseInt(toktok.nextToken().trim());
                        }
                    }
                }
            }
            // A missing or zero type falls back to 10012; for example "type=10020" gives mType
            // "TDS10020", and no type line gives "TDS10012".
            if (type == 0) type = 10012; //default type
            mType = "TDS" + type;

            TDSMain.cu.log.info(" -> IP address is " + getIP());

            // The iocmd reader runs at MIN_PRIORITY + 2, which is 3 with the standard range. The
            // relais delay thread keeps the default priority.
            mIOQueue = new TDSIOQueue();
            Thread iothread = new Thread(mIOQueue, "iocmd reader");
            iothread.setPriority(Thread.MIN_PRIORITY + 2);
            iothread.start();

            relaisqueue = new TDSRelaisQueue();
            Thread relaisthread = new Thread(relaisqueue, "relais delay");
            relaisthread.start();
        } else {
            // PC debug uses the shared debug IO queue and reads type and serial from
            // cu.properties. Either may be null if that file is missing. Mock IO commands are used
            // here, so doCmd calls do nothing on the hardware.
            mIOQueue = TDSPCDebugIOQueue.getInstance();
            Thread iothread = new Thread(mIOQueue, "iocmd reader");
            iothread.setPriority(Thread.MIN_PRIORITY + 2);
            iothread.start();

            Properties systemProperties = systemProperties();
            mType = systemProperties.getProperty("type");
            mSerieNummer = systemProperties.getProperty("serial");

            relaisqueue = new TDSRelaisQueue();
            Thread relaisthread = new Thread(relaisqueue, "relais delay");
            relaisthread.start();

            mIOCommands = new MockTDSIOCommands();
        }

        // All servers share one ServerManager. The GUI and open servers differ only in port and in
        // the boolean flag they are given. The cloud connector is built here but started in
        // Initialize.
        mServerMan = new ServerManager();

        // Fixed ports for the JALROVAN server, the open server and the central server.
        mJalrovanServer = new Server(mServerMan, GenCons.GUI_PORT, true);
        mOpenServer = new Server(mServerMan, GenCons.LIB_PORT, false);

        mCloudConnector = new CloudConnector(mServerMan);

        JalrovanServerThread = new Thread(mJalrovanServer, "JALROVAN server thread");
        JalrovanServerThread.start();

        OpenServerThread = new Thread(mOpenServer, "Open server thread");
        OpenServerThread.start();

        // The central-unit server thread starts at once. The CentraleCommunicationManager it feeds
        // is started only by Initialize, and only when other central units are configured.
        mCentraleMan = new CentraleCommunicationManager();
        mCentraleServer = new CentraleServer(mCentraleMan, GenCons.CENTRAL_UNIT_PORT);

        CentraleThread = new Thread(mCentraleServer, "targetCentralUnitNumber Thread");

        CentraleThread.start();
    }

    /**
     * Runs at first start and after each reload. Order: tear down the old state when not starting,
     * register the system devices, read all files, broadcast Ready on the busses, start the clock,
     * service and update queue, handle cloud and central links, wait for the busses, program the
     * interfaces, initialize devices, start the interfaces, the server manager and the interface
     * searcher.
     */
    public void Initialize() {
        mInit = true;

        TDSMain.cu.mIOCommands.doCmd("3T0");

        if (PCDebug) System.out.println("OPGELET PC DEBUG, werkt niet op een echte centrale");

        //stop running programming devices
        if (!mStarting) {
            stopBeforeRestart();
        }

        // On a reload the server manager is stopped here, before the files are read, and started
        // again after the interfaces are running.
        if (reloadNBT) {
            //Stop Servers
            mServerMan.stop();
        }

        mMotorController = new MotorController();

        // Re-added on every run because stopBeforeRestart empties devices. readLocal relies on
        // them being present when it resolves addresses.
        devices.put(mClock.getAddress(), mClock);
        devices.put(mService.getAddress(), mService);
        devices.put(userTable.getAddress(), userTable);

        readFile();

        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.debug("FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        this.writeVersion();

        System.gc();

        if (mServusNBT || reloadNBT) {
            TransmitServus();
        }

        this.mBusReady = true;

        // A single Ready message is encoded once and sent directly, bypassing the queue, to every
        // existing bus in slots 1 to 5 whose own number is below 5. This keeps the system bus on
        // number 5 and slot 0 out of it.
        if (!PCDebug) {
            // Opmaken programmatie bericht: alle tasten resetten.
            TDSOutputMessage m = new TDSOutputMessage(null, BusCommands.Ready, (byte) 0);

            byte[] sendbfr = m.CreateMsg();

            for (int i = 1; i < busses.length; i++) {
                if (busses[i] != null) {
                    if (busses[i].getBusNr() < 5) {
                        busses[i].directSend(sendbfr);
                    }
                }
            }
        }

        //sync the clocks
        mClock.RecalClocks();
        mClock.Start();

        //start the service device
        mService.Start();
        updateQueue.start();

        // A new connection manager is created each time because stopBeforeRestart stops the old
        // one and sets it to null.
        if (centraleList.getCentralUnitCount() > 0) {
            //Start Communication Manager
            mCentraleMan.start();

            //Start centraleConnectionManager
            centraleConnectionManager = new CentraleConnectionManager(mCentraleMan);
            centraleConnectionManager.start();
        }

        // On the first start, and after a full stop that also stopped the cloud connector, the
        // connector is started. On a reload it keeps running, and central 1 only pushes users
        // (when readUserTable allowed it) and GUIs. A failed sync is just logged.
        if (!reloadNBT) { //zowel bij eerste opstarten als opnieuw opstarten
            mCloudConnector.start();
        } else if ((TDSMain.cu.getCpu() == 1)) { //enkel voor centrale 1
            boolean syncSuccessful = syncUsersAndGuis(mCloudConnector, syncUsersToCloud, true);

            if (!syncSuccessful) {
                TDSMain.cu.log.warn("Cloud sync of users and/or GUIs failed");
            }
        }

        //wait for the bus to be initialized
        try {
            Thread.sleep(5000);
        } catch (Exception e) {
        }

        for (int i = 0; i < busses.length; i++) {
            if (busses[i] != null) busses[i].waitUntilEmpty();
        }

        mReadysSend = true;

        if (mStarting) System.out.println("Start configuring interfaces");

        //reprogram all the interfaces
        try {
            // Hashtable enumeration has no defined order, so interfaces are programmed in an
            // arbitrary order on every start.
            Enumeration e = interfaces.elements();
            while (e.hasMoreElements()) {
                Interface tdsdev = (Interface) e.nextElement();
                // On G3, interfaces on bus 0 with a nonzero address only get a ready message;
                // all others get their full programming. The 50 ms pause spaces out the traffic.
                // An exception stops programming of the remaining interfaces.
                if ((TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) && (tdsdev.getAddress().bus == 0) && (tdsdev.getAddress().address != 0)) {
                    TDSMain.cu.log.debug("Sending ready for " + tdsdev.name);
                    tdsdev.sendMessage(BusCommands.Ready, tdsdev.getAddress().address);
                } else {
                    TDSMain.cu.log.debug("Sending program data for " + tdsdev.name);
                    tdsdev.programInterface(true);
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Exception during programming interfaces", e);
        }

        // The system function set comes from a '-' line of type 'a' with no current device or
        // interface. It is logged and activated with 255 once all interfaces are programmed.
        if (Globals.mFncSet != null) {
            TDSMain.cu.log.tds("A;0,0,0;" + Globals.mFncSet.mOutp.getAddress().getLogString());
            Globals.mFncSet.Activate(255);
        }

        if (mStarting) System.out.println("Start starting devices");
        // Only devices whose function code is in this list get initialize, with mStarting as
        // argument. An exception from one device is logged and the loop goes on to the next.
        Enumeration e = devices.elements();
        TTDevice dev;
        while (e.hasMoreElements()) {
            dev = (TTDevice) e.nextElement();
            switch (dev.getAddress().function) {
                case -40:
                case -36:
                case 1:
                case 2:
                case 3:
                case 9:
                case 15:
                case 20:
                case 25:
                case 26:
                case 27:
                case 30:
                case 31:
                case 40:
                case 51:
                case 53:
                case 54:
                case 66:
                case 103:
                    try {
                        dev.initialize(mStarting);
                    } catch (Exception ex) {
                        log.error("Exception initialize device " + dev.adr, ex);
                    }
                    break;
            }
        }

        // A 200 ms pause between device initialization and the interface start. An interrupt only
        // cuts the pause short.
        try {
            Thread.sleep(200);
        } catch (Exception err) {

        }

        if (mStarting) System.out.println("Start starting interfaces");
        Interface tdsdev;
        // Every registered interface is started, including ethernet interfaces that were kept
        // through a reload.
        Enumeration e1 = interfaces.elements();
        while (e1.hasMoreElements()) {
            tdsdev = (Interface) e1.nextElement();
            tdsdev.start();
        }

        // Start the server manager
        mServerMan.start();

        //Scan interfaces
        mInterfSearcher.mInterfaces = new Vector(interfaces.size());

        // The searcher gets a copy taken at this moment, so interfaces added to the table later
        // are not in its list.
        for (Enumeration i = interfaces.elements(); i.hasMoreElements(); ) {
            mInterfSearcher.mInterfaces.add(i.nextElement());
        }
        mInterfSearcher.start();

        //set the system clock (not on G3)
        if (TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3) {
            // Not run on G3. Script failures are ignored, so a unit without network time keeps its
            // current clock.
            try {
                TDSMain.cu.mParser.startScript("/jalrovan/system/setnettime.sh");
                TDSMain.cu.mParser.startScript("/jalrovan/system/savetortc.sh");
            } catch (Exception eee) {
            }
        }

        if (mStarting) {
            TDSMain.cu.log.info("Jalrovan DoIP running");
            System.out.println("Jalrovan DoIP running at:" + mClock.FullDateTime());
        } else {
            TDSMain.cu.log.info("Jalrovan DoIP running again");
        }
        // Clearing both flags lets the next call to run loop again instead of returning at once.
        mStarting = false;
        mServusNBT = false;
        reloadNBT = false;

        mInit = false;
    }

    /**
     * Return information about all available ethernet-based interfaces.
     *
     * @return A list with all information available the ethernet-based interfaces.
     */
    public List<InterfaceInfo> getEthernetInterfaceInfos() {
        // Only ethernet-bus interfaces that implement InterfaceInfoProvider are reported.
        ArrayList<InterfaceInfo> result = new ArrayList<InterfaceInfo>();
        // Only interfaces on the ethernet bus that also implement InterfaceInfoProvider are
        // reported. An empty list means none qualify.
        for (Object iface : interfaces.values()) {
            Interface ttInterface = (Interface) iface;
            if (ttInterface.getAddress().bus == BusAddress.ETHERNET_BUS) {
                // Verify that the interface supports returning information
                if (ttInterface instanceof InterfaceInfoProvider) {
                    InterfaceInfoProvider infoProvider = (InterfaceInfoProvider) ttInterface;
                    result.add(infoProvider.getInterfaceInfo());
                }
            }
        }
        return result;
    }

    /**
     * Remove all AMQP interfaces from the interfaces list
     */
    public void clearAmqpInterfaces() {
        // Removal goes through the iterator of the Hashtable's entry set, which removes from the
        // table itself while iterating. An interface is removed only when it has a GUI device
        // whose connection is an AmqpConnection.
        Set<Map.Entry<BusAddress, Interface>> entrySet = interfaces.entrySet();
        for (Iterator<Map.Entry<BusAddress, Interface>> interfaceEntryIt = entrySet.iterator(); interfaceEntryIt.hasNext(); ) {
            Map.Entry<BusAddress, Interface> entry = interfaceEntryIt.next();
            if (entry.getValue().mGuiDev != null && entry.getValue().mGuiDev.mGuiConnection != null &&
                    entry.getValue().mGuiDev.mGuiConnection instanceof AmqpConnection) {
                TDSMain.cu.log.info("Removed Cloud AMQP interface " + entry.getValue().getAddress());
                interfaceEntryIt.remove();
            }
        }
    }

    /**
     * Sync the local user table and GUIs to the cloud.
     *
     * @param cloudConnector  The cloud connector.
     * @param syncUsersToCloud Whether we should sync the users to cloud.
     * @param syncGuisToCloud  Whether we should sync the GUIs to cloud.
     */
    private static boolean syncUsersAndGuis(CloudConnector cloudConnector, boolean syncUsersToCloud, boolean syncGuisToCloud) {
        // Returns true only when the connector's sync returns without an IOException or
        // CloudCryptoException. Those two are logged as critical and give false; any other
        // exception reaches the caller.
        try {
            cloudConnector.syncUsersAndGuis(syncUsersToCloud, syncGuisToCloud);

            return true;
        } catch (IOException e) {
            TDSMain.cu.log.critical("IO exception while syncing to cloud: ", e);
        } catch (CloudCryptoException e) {
            TDSMain.cu.log.critical("Crypto exception while syncing to cloud: ", e);
        }
        return false;
    }

    /**
     * Runs only from Initialize when mStarting is false. It stops clock, service, managers, update
     * queue and searcher, then also the cloud connector and cloud singletons on a full stop. Next
     * come the interfaces, the UPnP discovery and the devices. Last it clears queues, devices,
     * interfaces, user table, relais queue and shared globals.
     */
    private void stopBeforeRestart() {
        TDSMain.cu.log.info("Jalrovan DoIP shutting down before reboot at " + mClock.FullDateTime());
        mClock.stop();
        mService.stop();

        //stop the server
        stopRunnableBase(mServerMan);

        //stop centraleConnectionManager
        stopRunnableBase(centraleConnectionManager);
        // Set to null so that Initialize creates a new connection manager instead of restarting a
        // stopped one.
        centraleConnectionManager = null;

        //stop Communication Manager
        stopRunnableBase(mCentraleMan);

        stopRunnableBase(updateQueue);

        stopRunnableBase(mInterfSearcher);

        // Only a full stop, where reloadNBT is false, resets the cloud connector and its
        // singletons; a reload keeps the cloud link up.
        if (!reloadNBT) { //volledige stop
            stopRunnableBase(mCloudConnector);
            CloudData.getInstance().prepareRestart();
            CloudConnectionFactory.prepareRestart();
        }

        OpenAudioDriver.reset();

        // Every interface gets prepareStop before any device is stopped, and ensureStopped only
        // after all devices are stopped.
        Enumeration e = this.interfaces.elements();
        while (e.hasMoreElements()) {
            Interface tdsInterf = (Interface) e.nextElement();
            tdsInterf.prepareStop();
        }

        if (mUPnPDiscoverer != null) {
            mUPnPDiscoverer.stop();
            mUPnPDiscoverer = null;
        }

        //find and stop all processfunctions
        Enumeration e1 = devices.elements();
        TTDevice dev;
        while (e1.hasMoreElements()) {
            dev = (TTDevice) e1.nextElement();
            if (dev instanceof ProcesFnc) {
                ((ProcesFnc) dev).mHalt = true;
            }
        }

        //stop all the devices
        Enumeration e2 = devices.elements();
        while (e2.hasMoreElements()) {
            dev = (TTDevice) e2.nextElement();
            dev.stop();
        }

        //stop the interfaces
        Enumeration e3 = this.interfaces.elements();
        while (e3.hasMoreElements()) {
            Interface tdsInterf = (Interface) e3.nextElement();
            tdsInterf.ensureStopped();
        }

        //clear all the queue's
        for (int i = 0; i < busses.length; i++) {
            if (busses[i] != null) busses[i].clearQueue();
        }

        //clear all the devices
        AudZones.clear();
        devices.clear();

        if (reloadNBT) { //keep the ethernet interfaces, except OPUS
            Iterator iterator = interfaces.values().iterator();
            while (iterator.hasNext()) {
                Interface myInterface = (Interface) iterator.next();
                // Keeps interfaces on the ethernet bus that are not OPUS and removes everything else.
                // The condition reduces to ethernet bus && !(OPUS).
                if (myInterface.getAddress().bus == BusAddress.ETHERNET_BUS
                        && (myInterface.getAddress().bus != BusAddress.ETHERNET_BUS || !(myInterface instanceof OpusInterface))) {
                    continue;
                }
                iterator.remove();
            }
        } else { //volledige stop
            interfaces.clear();
        }

        //clear the usertable
        userTable.clear();

        //clear the relaisqueue
        if (relaisqueue != null) relaisqueue.emptyqueue();

        // Cleared so a stale system function set is not activated if the new file has none.
        Globals.mFncSet = null;

        NuvoGroupManager.clearInstance();

        //call the garbage collector to remove old devices from memory
        System.gc();

        TDSMain.cu.log.info("Jalrovan DoIP shut down before reboot at " + mClock.FullDateTime());
    }

    /**
     * Accepts null, because managers such as centraleConnectionManager may never have been
     * created.
     */
    private void stopRunnableBase(JProsoftRunnableBase runnableBase) {
        if (runnableBase != null) runnableBase.stop();
    }

    /**
     * Blocks the calling thread until reloadNBT or mServusNBT becomes true, dispatching one
     * message per turn. The caller is expected to run Initialize again afterwards. A null message
     * is skipped and the loop re-checks its flags.
     */
    public void run() {
        if (systemBus != null) systemBus.sendRunPattern();

        // Main process loop
        while (!reloadNBT && !mServusNBT) {
            TDSInputMessage m = inputQueue.pop();

            if (m != null) {
                // Such messages go to the interface at bus 0, address 0 of this central, whatever
                // address they came with. data is a signed byte, so unsigned values 128 to 255 are
                // negative and also pass the <= 8 test.
                if (m.group == 0x18 && m.data[0] <= 8) {
                    m.busaddress = new BusAddress((byte) 0, (byte) 0, cpu);
                }

                // A message without an address is only logged. A known address goes to its
                // interface; an unknown one is handled below and skipped.
                if (m.busaddress != null) {
                    //search for the interface
                    if (!interfaces.containsKey(m.busaddress)) {
                        // PROSOFT messages are handled even when no interface is registered
                        // for them.
                        if (m.command == BusCommands.Prosoft) {
                            Interface.processInputMessage(m);
                        }
                        // Unknown addresses on bus 0 stay silent unless DEBUG is set. On other
                        // busses the warning names the ethernet GUI or PROSOFT case, or reports an
                        // interface not in the file.
                        if (m.busaddress.bus != 0 || TDSMain.cu.DEBUG) {
                            if (m.busaddress.isEthernetBus() && m.command == BusCommands.Prosoft) {
                                TDSMain.cu.log.warn("PROSOFT message could not be handled because it was already disconnected");
                            } else if (m.busaddress.isEthernetBus()) {
                                TDSMain.cu.log.warn("GUI message could not be handled because it was disconnected " + UByte.ByteToShort(m.busaddress.address));
                            } //EndIf
                            else {
                                TDSMain.cu.log.warn("Interface not defined in nbt: " + UByte.ByteToShort(m.busaddress.address) + " (" + m.busaddress.typeName() + ")");
                            }
                        }//EndIf
                        continue;
                    }//EndIf

                    Interface intf = (Interface) interfaces.get(m.busaddress);
                    if (intf == null) {
                        log.warn("Received Message for interface that is NULL");
                    } else {
                        // Any exception from one interface is swallowed so that a single bad
                        // message cannot end the main loop.
                        try {
                            intf.processInput(m);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    log.warn("Received Message from invalid busaddress");
                }
            }//EndIf
        }//End Main process loop   while (!reloadNBT && !mServusNBT)
    }

    /**
     * Writes the application version followed by a line break to a fixed path. A failure is logged
     * only outside PC debug. The finally block closes both streams again, which also covers an
     * exception before the first close.
     */
    private void writeVersion() {
        FileOutputStream fo = null;
        BufferedWriter bw = null;
        try {
            fo = new FileOutputStream("/jalrovan/jprosoft/jprosoft.run");
            bw = new BufferedWriter(new OutputStreamWriter(fo));
            bw.write(ApplicationProperties.version);
            bw.newLine();
            bw.flush();
            bw.close();
            fo.close();
        } catch (Exception e) {
            if (!PCDebug) {
                TDSMain.cu.log.error("Unable to create version file");
            }
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Runs on every start and reload. The configuration, licences and device library are read
     * first, then readLocal builds the interfaces and devices. Clocks, sensors, speeds, user
     * table, OLEDs and CLC data follow, because several of them resolve devices created by
     * readLocal. An exception stops the remaining steps but is only logged.
     */
    private void readFile() { //also read when reloadNBT
        mIOCommands.mBeep = true;
        TDSMain.cu.log.info("DoIP Loading nbt files ...");
        if (mStarting) System.out.println("Start reading configuration");

        try {
            TouchScreens.clear();

            // Read the configuration
            ConfigurationReader.readConfig();
            LicenseReader.readLicenses(mLicManager);

            mIrdb.readIrdb();

            readLocal();

            ClockReader.readClocks();

            sensorReader.readFile();
            mitsubishiSpeedReader.readFile();

            // UserTable
            syncUsersToCloud = UserTableReader.readUserTable(userTable);

            // readOleds resolves display devices through getDevice, so it must run after
            // readLocal.
            readOleds();
            clcReader.readFile();

            mNbtMetaData.writeVersionNumbers();

            // Make entire touchscreen list.
            Enumeration num = interfaces.elements();
            while (num.hasMoreElements()) {
                Interface intf = (Interface) num.nextElement();

                if (intf.getTouchScreen() != null) {
                    TouchScreens.add(intf.getAddress());
                }
            }

            for (byte r = 0; r < busses.length; r++) {
                if (busses[r] != null) busses[r].clearInterfaceInfo();
            }

            //wait for the bus to be initialized (20 seconds)
            if (mStarting) {
                mBusStartTimeOut = 20000 - (System.currentTimeMillis() - mBusStartTimeOut);
                if ((mBusStartTimeOut > 0) && (mBusStartTimeOut < 20000) && (!DEBUG)) {
                    TDSMain.cu.log.warn("BUS: Waiting " + mBusStartTimeOut + " milliseconds for busses to start");
                    Thread.sleep(mBusStartTimeOut);
                } else {
                    TDSMain.cu.log.info("AUTOBUS: Ready for use");
                }
            }

            //clear all the queue's
            for (int i = 1; i < busses.length; i++) {
                if (busses[i] != null) busses[i].clearQueue();
            }

            inputQueue.ClearQueue();
        } catch (Exception e) {
            // Log error
            TDSMain.cu.log.error("Problem reading file: " + e.getMessage());
        }

        TDSMain.cu.log.info("Finished reading files");

    }

    /**
     * Method that is programmed to read the 'local.ini' file
     */

    private void readLocal() {
        // Reads local.ini twice. Pass one creates interfaces ('I'), functions ('F') and devices on
        // interfaces ('+'). Pass two walks the same lines to link them: function sets ('-'),
        // options ('o'), central settings ('G'), controller settings ('c') and colours ('C'). The
        // two passes are needed because a line can refer to a device defined further down. A blank
        // line resets the current context and a line "TTHIF" ends each pass.
        int linenr;

        String line = null;
        int linesRead;
        boolean endofFile;

        try {
            InputStream inputStream = null;
            TTBufferedReader df = null;

            endofFile = false;
            linenr = 0;

            // Filled in pass one with -1 for every local CLC function. Pass two raises each entry
            // to the highest level used by an action 0xF0 set on it. Example: sets with levels 40
            // and 200 leave 200, which is applied after the pass only if it exceeds the function's
            // current maximum.
            Map<ClcFunction, Short> clcMaxTargets = new HashMap<ClcFunction, Short>();

            try {
                inputStream = openInputStream(LOCAL_INI);
                df = new TTBufferedReader(inputStream, true);
                line = df.readLine();
                linenr++;
                if (line.trim().equals("TTHIF")) {
                    TDSMain.cu.log.info("Parsing nbt-file: " + LOCAL_INI + " ...");
                } else {
                    TDSMain.cu.log.error("No nbt-file: " + LOCAL_INI + "!");
                }

                //get metainformation of nbt
                linesRead = getNbtMetaData().readMetaData(df);
                TDSMain.cu.log.info("Parsing nbt-file: file = " + getNbtMetaData().getFileName());

                linenr += linesRead;
                TTDevice newdev = null;
                Interface newinterf = null;
                while ((line = df.readLine()) != null) {
                    linenr++;
                    if (line.length() > 0) {
                        // Compared after trimming here, but without trimming in pass two, so a
                        // terminator with trailing spaces ends only the first pass.
                        if (!line.trim().equals("TTHIF")) {
                            switch (line.charAt(0)) {
                                //System info
                                case 'I':
                                    // parse line
                                    StringTokenizer toktok = new StringTokenizer(line, ";");
                                    // Field order: I;type;name;central;bus;address. An interface
                                    // object is created for every such line, so later '+' lines
                                    // create their devices with that central, but only one of this
                                    // cpu is stored in interfaces.
                                    toktok.nextToken(); //newinterf=
                                    short itype = (short) Integer.parseInt(toktok.nextToken());             // type of interface
                                    String iname = toktok.nextToken();                // name of interface
                                    byte cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                    byte ibus = (byte) Integer.parseInt(toktok.nextToken());                // bus
                                    byte iaddress = (byte) Integer.parseInt(toktok.nextToken());                // address of interface on bus
                                    // create interface object.
                                    newdev = null;
                                    BusAddress ba = new BusAddress(ibus, iaddress, cent);
                                    newinterf = InterfaceFactory.createInterface(itype, iname, ba);
                                    // add interface
                                    if (cent == cpu && newinterf != null) {
                                        interfaces.put(newinterf.getAddress(), newinterf);
                                    }
                                    break;
                                //New Function
                                case 'F':
                                    // Field order: F;function;number;name, followed by fields that
                                    // depend on the function code. The interface context is
                                    // cleared so that '+' lines after a function line are
                                    // rejected.
                                    newinterf = null;
                                    //  parse line
                                    toktok = new StringTokenizer(line, ";");
                                    toktok.nextToken(); //newdev=
                                    byte function = (byte) Integer.parseInt(toktok.nextToken());    //function type
                                    short deviceNumber2 = (short) Integer.parseInt(toktok.nextToken());         // number
                                    String deviceName2 = toktok.nextToken();                        // naam van functie/device
                                    switch (function) {
                                        case 3: //PROCESSFUNCTIE;
                                            newdev = new ProcesFnc(deviceName2, deviceNumber2);
                                            break;
                                        case 4: //IF-ELSE;
                                            newdev = new IfElseFnc(deviceName2, deviceNumber2);
                                            break;
                                        case 5: //TIMED-FUNCTIE;
                                            newdev = new TimedFnc(deviceName2, deviceNumber2);
                                            break;
                                        case 6: //MotorFunction
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            // Only the low eight bits of the number are kept; for
                                            // example 0x1234 becomes 0x34, which is 52.
                                            newdev = new MotorOnRelays(deviceName2, (short) (deviceNumber2 & 0xff), cent);
                                            break;
                                        case 7: //VENTILATIE-FUNCTIE;
                                            newdev = new FanFnc(deviceName2, deviceNumber2);
                                            break;
                                        case 8: //LOGIC MASK FUNCTIE;
                                            boolean toggle = Boolean.parseBoolean(toktok.nextToken());
                                            newdev = new LMD(deviceName2, deviceNumber2, toggle);
                                            break;
                                        case 9: //TIMELINE MATRIX;
                                            boolean repeat = Boolean.parseBoolean(toktok.nextToken());
                                            newdev = new TLM(deviceName2, deviceNumber2, repeat);
                                            break;
                                        case 10: //GLOBAL MOOD //;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            boolean glob = Boolean.parseBoolean(toktok.nextToken());
                                            // A global mood is a GlobalMood at central 0 with one
                                            // GMD child per central: this cpu plus every central
                                            // unit known now. Each child is numbered number +
                                            // 1000, so mood 5 gets GMDs 1005. The GMDs are stored
                                            // directly; the GlobalMood is stored below.
                                            if (glob) {
                                                newdev = new GlobalMood(deviceName2, deviceNumber2, (byte) 0);
                                                GMD gm = new GMD(deviceName2 + ", GMD " + cpu, (short) (deviceNumber2 + 1000), cpu);
                                                devices.put(gm.getAddress(), gm);
                                                gm.addParent(newdev);
                                                newdev.addFncSet(new TTFncSet(gm, (byte) -1, (byte) -1));
                                                for (Centrale centr : getCentralUnits()) {
                                                    gm = new GMD(deviceName2 + ", GMD " + centr.centralUnitNumber, (short) (deviceNumber2 + 1000), centr.centralUnitNumber);
                                                    devices.put(gm.getAddress(), gm);
                                                    gm.addParent(newdev);
                                                    newdev.addFncSet(new TTFncSet(gm, (byte) -1, (byte) -1));
                                                }
                                            } else {
                                                newdev = new GMD(deviceName2, deviceNumber2, cent);
                                            }
                                            break;
                                        case 11: //TRANSMISSIE;
                                            newdev = new TransFnc(deviceName2, deviceNumber2);
                                            break;
                                        case 12: //MOTION DETECTOR;
                                            newdev = new MotionDetector(deviceName2, deviceNumber2);
                                            break;
                                        case 13: //DIMMER GROEP;
                                            newdev = new DimGroup(deviceName2, deviceNumber2);
                                            break;
                                        case 15: //FLAG-FUNCTIE;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            newdev = new Flag(deviceName2, deviceNumber2, cent);
                                            break;
                                        case 19: //VENTILATIE FUNCTIE;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            newdev = new VentilationFunction(deviceName2, deviceNumber2, cent);
                                            break;
                                        case 21:
                                            //DOS;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            newdev = new EnergyDevice(cent, deviceName2, deviceNumber2);
                                            break;
                                        case 22: //FCU;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            newdev = new FanCoilUnit(deviceName2, deviceNumber2, cent);
                                            break;
                                        case 23: //Calculation FNC;
                                            newdev = new Calculation(deviceName2, deviceNumber2);
                                            break;
                                        case 25: //CLC FNC;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)

                                            // For CLC lines the number field after the central
                                            // replaces the earlier number, and the next two fields
                                            // are skipped. Only a local CLC reads a dimmer count
                                            // and an optional type, which defaults to "A". A CLC
                                            // on another central becomes a proxy.
                                            deviceNumber2 = Short.parseShort(toktok.nextToken());
                                            String dummy = toktok.nextToken();
                                            dummy = toktok.nextToken();

                                            if (cent == TDSMain.cu.getCpu()) {
                                                int dimmerCount = Integer.parseInt(toktok.nextToken());
                                                String clcType = "A";
                                                if (toktok.hasMoreTokens()) {
                                                    clcType = toktok.nextToken();
                                                }
                                                if (clcType.equals("A")) {
                                                    newdev = new ClcFunctionMotion(deviceName2, cent, deviceNumber2, dimmerCount);
                                                } else if (clcType.equals("B")) {
                                                    newdev = new ClcFunction(deviceName2, cent, deviceNumber2, dimmerCount);
                                                } else {
                                                    TDSMain.cu.log.error("Clc type not implemented " + clcType);
                                                    newdev = null;
                                                }

                                                if (newdev != null) {
                                                    clcMaxTargets.put((ClcFunction) newdev, (short) -1);
                                                }
                                            } else {
                                                newdev = new ClcProxy(deviceName2, cent, deviceNumber2);
                                            }
                                            break;
                                        case 26: //SUN LIGHT CURVE FUNCTION;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)

                                            deviceNumber2 = Short.parseShort(toktok.nextToken());
                                            String type = toktok.nextToken();
                                            int amountOfTunableWhite = Integer.parseInt(toktok.nextToken());
                                            newdev = new SunLightCurveFunction(deviceName2, deviceNumber2, cent, type, amountOfTunableWhite);

                                            break;
                                        case 27: //ASTRO CLOCK;
                                            cent = (byte) Integer.parseInt(toktok.nextToken());                // centrale number (zero based)
                                            // The id field is read and discarded. A clock on this
                                            // cpu becomes an AstroClock; one on another central
                                            // becomes an AstroProxy with the same coordinates.
                                            Integer.parseInt(toktok.nextToken());            // id
                                            double latitude = Double.parseDouble(toktok.nextToken());
                                            double longitude = Double.parseDouble(toktok.nextToken());

                                            if (cent == TDSMain.cu.getCpu()) {
                                                newdev = new AstroClock(deviceName2, new TTAddress(cent, TTDevs.ASTROCLOCK, deviceNumber2), latitude, longitude);
                                            } else {
                                                newdev = new AstroProxy(deviceName2, new TTAddress(cent, TTDevs.ASTROCLOCK, deviceNumber2), latitude, longitude);
                                            }
                                            break;

                                        case 40: //MOTOR GROEP;
                                            byte motorGroupCentral = (byte) Integer.parseInt(toktok.nextToken());
                                            newdev = new MotorGroup(deviceName2, motorGroupCentral, deviceNumber2);
                                            break;
                                        case 41: //RGB Groep;
                                            byte rgbGroupCentral = (byte) Integer.parseInt(toktok.nextToken());
                                            newdev = new RGBGroup(deviceName2, rgbGroupCentral, deviceNumber2);
                                            break;
                                        case 42: //TC GROEP;
                                            byte tcGroupCentral = (byte) Integer.parseInt(toktok.nextToken());
                                            newdev = new TcGroup(deviceName2, tcGroupCentral, deviceNumber2);
                                            break;
                                        case 54: //MESSAGE FUNCTIE;
                                            byte messType = Byte.parseByte(toktok.nextToken());
                                            cent = (byte) Integer.parseInt(toktok.nextToken());
                                            newdev = new Message(deviceName2, cent, deviceNumber2, messType);
                                            break;
                                        case 60: //LOGIC FUNCTIE;
                                            newdev = new Condition(deviceName2, deviceNumber2);
                                            break;
                                        case 118: //v STEP FUNCTIE;
                                            boolean off = Boolean.parseBoolean(toktok.nextToken());
                                            newdev = new StepFunctie(deviceName2, deviceNumber2, off);
                                            break;
                                        case -39: //RGB FUNCTIE;
                                            byte cen = (byte) Integer.parseInt(toktok.nextToken());        // centrale number (zero based)
                                            byte rgbType = (byte) Integer.parseInt(toktok.nextToken());
                                            if (rgbType == 1) {
                                                newdev = new RGBFnc(deviceName2, deviceNumber2, cen);
                                            } else if (rgbType == 2) {
                                                newdev = new RGBDaliFunc(deviceName2, deviceNumber2, cen);
                                            }
                                            break;
                                        case -36: //TC FUNCTIE;
                                            cen = (byte) Integer.parseInt(toktok.nextToken());        // centrale number (zero based)
                                            byte tcType = (byte) Integer.parseInt(toktok.nextToken());

                                            if (tcType == 1) {
                                                newdev = new TcDaliFnc(deviceName2, deviceNumber2, cen);
                                            } else if (tcType == 2) {
                                                newdev = new TcDimmerFnc(deviceName2, deviceNumber2, cen);
                                            } else {
                                                // Any other type throws, which ends pass one through
                                                // its catch block, though pass two still runs.
                                                throw new ClassNotFoundException("Could not find the class of type " + tcType + " for temperature color function");
                                            }
                                            break;
                                        default:
                                            log.error("Unknown function type: " + function);
                                    }

                                    if (newdev != null) {     // add 'function'
                                        devices.put(newdev.getAddress(), newdev);
                                    }
                                    break;
                                //New Device
                                case '+':
                                    if (newinterf == null) {
                                        TDSMain.cu.log.error("local.ini: unexpected add line(" + linenr + ") : " + line);
                                    } else {
                                        toktok = new StringTokenizer(line, ";");
                                        toktok.nextToken(); //newinterf=
                                        // Field order: +;index;style;number;name, then fields that
                                        // depend on the style. A missing number or name is logged
                                        // and leaves 0 and "".
                                        byte deviceIndexOnInterface = (byte) Integer.parseInt(toktok.nextToken());        // index on the interface
                                        byte dstyle = (byte) Integer.parseInt(toktok.nextToken());                     // type of device
                                        String deviceName = "";
                                        short deviceNumber = 0;         // number of device
                                        try {
                                            deviceNumber = (short) Integer.parseInt(toktok.nextToken());
                                            deviceName = toktok.nextToken();
                                        } catch (Exception err) {
                                            TDSMain.cu.log.error("Problem reading(1) " + LOCAL_INI + " (" + err.getMessage() + ") line (" + linenr + ") : " + line);
                                        }

                                        switch (dstyle) {
                                            case 1:
                                                Relay newRelay = new Relay(newinterf.getAddress().mCentrale, deviceName, deviceNumber);
                                                newdev = newRelay;
                                                // Interfaces reporting TDS 13611 carry three more
                                                // fields, which are skipped, and then the coupling
                                                // flag.
                                                if (newinterf.getTDS() == 13611) {
                                                    toktok.nextToken(); //2;5;2;0;
                                                    toktok.nextToken();
                                                    toktok.nextToken();
                                                    newRelay.setIsCoupledToDimmer(Boolean.valueOf(toktok.nextToken()));
                                                }
                                                break;
                                            case 2:
                                                byte minimumLevel = Byte.parseByte(toktok.nextToken());
                                                DimmerInterfaceBase dimmerInterface = (DimmerInterfaceBase) newinterf;
                                                // The dimmer class depends on the interface. For a
                                                // PowerFetDimmer the whole line is tokenized again
                                                // and the last three fields are read from the end.
                                                // Example: a line ending ";3;7;120" gives edgeType
                                                // 3, curveId 7 and curveValue 120.
                                                if (dimmerInterface.getDimmerOutputType() == PowerFetDimmer.class) {
                                                    StringTokenizer extendedPropers = new StringTokenizer(line, ";");
                                                    Stack<String> stack = new Stack<String>();
                                                    while (extendedPropers.hasMoreTokens()) {
                                                        stack.push(extendedPropers.nextToken());
                                                    }
                                                    short curveValue = Short.parseShort(stack.pop());
                                                    int curveId = Integer.parseInt(stack.pop());
                                                    int edgeType = Integer.parseInt(stack.pop());
                                                    newdev = new PowerFetDimmer(newinterf.getAddress().mCentrale, deviceName, deviceNumber, deviceIndexOnInterface, minimumLevel, curveId, edgeType, curveValue);
                                                } else if (dimmerInterface.getDimmerOutputType() == Dimmer.class) {
                                                    if (newinterf.getTDS() == 13621) {
                                                        newdev = new Dali2Dimmer(newinterf.getAddress().mCentrale, deviceName, deviceNumber, deviceIndexOnInterface, minimumLevel);
                                                    } else {
                                                        newdev = new Dimmer(newinterf.getAddress().mCentrale, deviceName, deviceNumber, deviceIndexOnInterface, minimumLevel);
                                                    }

                                                    if (newinterf.getTDS() == 13611) {
                                                        toktok.nextToken(); //2;5;2;0;
                                                        toktok.nextToken();
                                                        toktok.nextToken();
                                                        ((Dimmer) newdev).setIsCoupledToRelay(Boolean.valueOf(toktok.nextToken()));
                                                    }
                                                } else {
                                                    // An interface with any other dimmer class throws,
                                                    // which ends pass one through its catch block.
                                                    throw new Exception("No dimmer implementation found for " + dimmerInterface.getDimmerOutputType().toString());
                                                }
                                                break;
                                            case -41: //Servus screen
                                                // The number of a screen, OLED or LCD is expected to
                                                // equal the hash of its interface address. A
                                                // mismatch is logged, but the device is still
                                                // created with the given number.
                                                if (deviceNumber != newinterf.getAddress().hashCode()) {
                                                    TDSMain.cu.log.error(LOCAL_INI + ": GUI/SCREEN with wrong address");
                                                }
                                                newdev = new ServusScreen(newinterf.getAddress().mCentrale, deviceName, deviceNumber);
                                                break;
                                            case 16: //OLED display
                                                if (deviceNumber != newinterf.getAddress().hashCode()) {
                                                    TDSMain.cu.log.error(LOCAL_INI + ": OLED with wrong address");
                                                }
                                                newdev = newinterf.createOledDisplay(deviceName, deviceNumber);
                                                break;
                                            case 18: //Touch screen
                                                if (deviceNumber != newinterf.getAddress().hashCode()) {
                                                    TDSMain.cu.log.error(LOCAL_INI + ": GUI/SCREEN with wrong address");
                                                }
                                                newdev = new TouchScreen(newinterf.getAddress().mCentrale, deviceName, deviceNumber);
                                                break;
                                            case 52: //Button
                                                // Four flags, two skipped fields, then an optional
                                                // feedback flag. parseBoolean never throws, so the
                                                // default true applies only when the field is
                                                // missing and nextToken throws. With feedback, the
                                                // interface builds the button; otherwise a plain
                                                // Button is built, with an optional in-use flag that
                                                // defaults to true.
                                                boolean key = Boolean.parseBoolean(toktok.nextToken());
                                                boolean rem = Boolean.parseBoolean(toktok.nextToken());
                                                boolean bis = Boolean.parseBoolean(toktok.nextToken());
                                                boolean inv = Boolean.parseBoolean(toktok.nextToken());

                                                toktok.nextToken(); //opt4
                                                toktok.nextToken(); //opt5
                                                boolean fbb;
                                                try {
                                                    fbb = Boolean.parseBoolean(toktok.nextToken());
                                                } catch (Exception fbbe) {
                                                    //default true
                                                    fbb = true;
                                                }

                                                if (fbb) {
                                                    newinterf.hasFeedBack = true;
                                                    newdev = newinterf.createFeedBackButton(deviceName, deviceNumber, key, rem, bis, inv);
                                                } else {
                                                    boolean isInUse = true;
                                                    if (toktok.hasMoreTokens()) {
                                                        isInUse = Boolean.parseBoolean(toktok.nextToken());
                                                    }
                                                    newdev = new Button(newinterf.getAddress().mCentrale, deviceName, deviceNumber, key, rem, bis, inv, isInUse);
                                                }
                                                break;
                                            case 20:
                                                byte type = (byte) Integer.parseInt(toktok.nextToken());

                                                // Sensor lines give a type and an optional chart
                                                // index that defaults to 0. The number is cut to its
                                                // low 12 bits, so 0x1005 becomes 5.
                                                byte chartIndex = 0;
                                                if (toktok.hasMoreTokens()) {
                                                    chartIndex = (byte) Integer.parseInt(toktok.nextToken());
                                                }

                                                switch (type) {
                                                    case 1:
                                                    case 6:
                                                    case 12:
                                                    case 101:
                                                    case 104:
                                                    case 105:
                                                    case 106:
                                                        newdev = TempSensor.CreateTempSensor(newinterf.getAddress().mCentrale, deviceName, (short) (deviceNumber & 0xfff), type, deviceIndexOnInterface, chartIndex);
                                                        break;
                                                    case 2:
                                                        newdev = new VochtSensor(newinterf.getAddress().mCentrale, deviceName, (short) (deviceNumber & 0xfff), chartIndex);
                                                        break;
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                        newdev = new JalrovanLightSensor(newinterf.getAddress().mCentrale, deviceName, (short) (deviceNumber & 0xfff), type, chartIndex);
                                                        break;
                                                    case 7:
                                                    case 102:
                                                    case 107:
                                                        newdev = new GeneralAnalogSensor(newinterf.getAddress().mCentrale, deviceName, (short) (deviceNumber & 0xfff), type, chartIndex);
                                                        break;
                                                    case 8:
                                                    case 9:
                                                        newdev = new PulseSensor(newinterf.getAddress().mCentrale, deviceName, (short) (deviceNumber & 0xfff), type, chartIndex);
                                                        break;
                                                    case 11:
                                                        newdev = new GeneralAnalogLightSensor(newinterf.getAddress().mCentrale, deviceName, (short) (deviceNumber & 0xfff), type, chartIndex);
                                                        break;
                                                    default:
                                                        log.error("Sensor " + deviceIndexOnInterface + " on interf " + newinterf.name + ": Type unknow!");
                                                }
                                                break;
                                            case 30: //LCD / OPUS screen
                                                // On an interface reporting TDS 12070 the screen
                                                // takes its central from the line, uses function
                                                // code 0x1E and is attached to the OpusInterface.
                                                // Other interfaces get an LCD with the address
                                                // check.
                                                if (newinterf.getTDS() == 12070) {
                                                    byte cent2 = Byte.parseByte(toktok.nextToken());
                                                    newdev = new OpusScreen(deviceName, new TTAddress(cent2, (byte) 0x1E, deviceNumber));

                                                    ((OpusInterface) newinterf).setOpusScreen((OpusScreen) newdev);
                                                } else {

                                                    if (deviceNumber != newinterf.getAddress().hashCode()) {
                                                        TDSMain.cu.log.error(LOCAL_INI + ": LCD with wrong address");
                                                    }
                                                    newdev = new LCD(newinterf.getAddress().mCentrale, deviceName, deviceNumber);
                                                }
                                                break;
                                            case 31: //Audio zone
                                                byte kind = (byte) Integer.parseInt(toktok.nextToken());
                                                byte param = (byte) Integer.parseInt(toktok.nextToken());
                                                // The audio interface builds the zone from the
                                                // remaining tokens. Every zone is also added to
                                                // AudZones.
                                                newdev = ((IAudioInterface) newinterf).CreateZone(deviceName, deviceNumber, kind, param, toktok);
                                                AudZones.add(newdev);
                                                break;
                                            case 51: //PC Buzzer
                                                newdev = new TPBuzzer(newinterf.getAddress().mCentrale, deviceName, deviceNumber);
                                                break;
                                            case 61: //security button;
                                                bis = Boolean.parseBoolean(toktok.nextToken());
                                                inv = Boolean.parseBoolean(toktok.nextToken());
                                                short znnr = Short.parseShort(toktok.nextToken());
                                                String znnm = toktok.nextToken();
                                                newdev = new SecurityButton(newinterf.getAddress().mCentrale, deviceName, deviceNumber, bis, inv, znnr, znnm);
                                                break;
                                            case 103: //MOTOR;
                                                newdev = newinterf.createMotor(deviceName, deviceNumber, deviceIndexOnInterface);
                                                break;
                                            case 119: //0x77; //LEVERANCIER AUDIO BRON/INPUT
                                                String brand = toktok.nextToken();
                                                String avtype = toktok.nextToken();
                                                byte index = Byte.parseByte(toktok.nextToken());
                                                boolean controlled = Boolean.parseBoolean(toktok.nextToken());
                                                // Sources and other audio devices get the interface
                                                // index plus one, so index 0 becomes 1.
                                                param = (byte) (deviceIndexOnInterface + 1);
                                                newdev = ((IAudioInterface) newinterf).createSource(deviceName, deviceNumber, param, index, controlled, brand, avtype);
                                                break;
                                            case (byte) 0x81: //Nuvo Room
                                                param = (byte) (deviceIndexOnInterface + 1);
                                                newdev = ((IAudioInterface) newinterf).createOther(deviceName, deviceNumber, param);
                                                break;
                                            default:
                                                TDSMain.cu.log.error("Problem reading " + LOCAL_INI + ", unknow device type: " + dstyle);
                                        }
                                        // Only devices on this cpu get their parent interface.
                                        // Every created device is put in its interface slot, even
                                        // a button that AddBtnToDevices keeps out of devices.
                                        if (newdev != null) {     // add device to interface
                                            if (newinterf.getAddress().mCentrale == cpu)
                                                newdev.addParentInterface(newinterf);
                                            // Because of the short-circuit, AddBtnToDevices runs
                                            // only for buttons. Every other device is
                                            // always registered.
                                            if (dstyle != TTDevs.TPKEY || AddBtnToDevices(newdev)) {
                                                devices.put(newdev.getAddress(), newdev);
                                            }
                                            newinterf.setDevice(deviceIndexOnInterface, newdev);
                                        }
                                    }//EndIf
                                    break;
                            }//End switch (line.charAt(0))
                        } else {
                            // The terminator ends the pass. Reaching the end of the file without
                            // one leaves endofFile false, and that is logged below.
                            endofFile = true;
                            break;
                        } //EndIf
                    } else {
                        // A blank line clears both contexts, so '+' and 'o' lines need a new 'I'
                        // or 'F' line after it.
                        newdev = null;
                        newinterf = null;
                    } //EndIf (line.length() > 0)
                }//End While


                if (!endofFile)
                    TDSMain.cu.log.error("No '" + LOCAL_INI + "' file format");

                // Reset so the second pass reports its own missing terminator.
                endofFile = false;

            } catch (Exception e) {
                // LOG ERROR
                TDSMain.cu.log.error(LOCAL_INI + " kon niet gelezen worden (" + linenr + "): " + line, e);
            }

            // inputStream is always set when df is, since the reader is built on it.
            if (df != null) {
                df.close();
                inputStream.close();
            }

            //second file run
            System.gc();
            // Second pass over the same file. Header and metadata are read again so that line
            // counting matches.
            linenr = 0;
            try {
                inputStream = openInputStream(LOCAL_INI);
                df = new TTBufferedReader(inputStream, true);
                line = df.readLine();
                linenr++;
                //get metainformation of nbt
                linesRead = getNbtMetaData().readMetaData(df);
                TDSMain.cu.log.info("Parsing nbt-file(2): file = " + getNbtMetaData().getFileName());

                linenr += linesRead;

                TTDevice newdev = null;
                Interface newinterf = null;
                while ((line = df.readLine()) != null) {
                    linenr++;
                    if (line.length() > 0) {
                        if (!line.equals("TTHIF")) {
                            switch (line.charAt(0)) {
                                //Interface link
                                case 'I':
                                    // parse line
                                    StringTokenizer toktok = new StringTokenizer(line, ";");
                                    // An interface on this cpu is looked up among those registered
                                    // in pass one and may be null if creating it failed. One on
                                    // another central gets a new type-0 interface with an empty
                                    // name, so its devices resolve at that central.
                                    toktok.nextToken(); //newinterf=
                                    int itype = Integer.parseInt(toktok.nextToken());            // type of interface
                                    toktok.nextToken(); //interface naam
                                    byte icent = (byte) Integer.parseInt(toktok.nextToken());            // centrale number
                                    byte ibus = (byte) Integer.parseInt(toktok.nextToken());        // bus waar interface op zit
                                    // Audio IP interfaces are always looked up on the ethernet bus,
                                    // whatever bus the file gives.
                                    if (itype == Interfaces.AUDIO_IP) ibus = BusAddress.ETHERNET_BUS;
                                    byte iaddress = (byte) Integer.parseInt(toktok.nextToken());    // address of interface
                                    if (icent == cpu) {
                                        newinterf = (Interface) interfaces.get(new BusAddress(ibus, iaddress, icent));
                                    } else {
                                        newinterf = InterfaceFactory.createInterface((short) 0, "", new BusAddress(ibus, iaddress, icent));
                                    }
                                    newdev = null;
                                    break;
                                //Device on interface link
                                case '+':
                                    if (newinterf == null) {
                                        TDSMain.cu.log.error(LOCAL_INI + ": unexpected add line : " + line);
                                    } else {
                                        toktok = new StringTokenizer(line, ";");
                                        toktok.nextToken(); //+
                                        byte iindex = (byte) Integer.parseInt(toktok.nextToken());
                                        byte ostyle = (byte) Integer.parseInt(toktok.nextToken());
                                        short onumber = 0;
                                        try {
                                            onumber = (short) Integer.parseInt(toktok.nextToken());
                                            toktok.nextToken();
                                        } catch (Exception e) {
                                            TDSMain.cu.log.error("Problem reading " + LOCAL_INI + " (" + e.getMessage() + ") line: " + line);
                                        }
                                        // Buttons numbered above 4095 are taken from the
                                        // interface's buttons by index, because AddBtnToDevices
                                        // may have kept them out of devices. Any other number
                                        // above 4095 is cut to 12 bits, so 4100 becomes 4.
                                        if (ostyle == TTDevs.TPKEY && onumber > 4095) {
                                            newdev = (TTDevice) newinterf.mButtons.get(Byte.valueOf(iindex));
                                        } else {
                                            if (onumber > 4095) {
                                                TDSMain.cu.log.warn("Reading " + LOCAL_INI + " device " + ostyle + "," + onumber + " number to high, line:" + line);
                                                onumber &= 0xfff;
                                            }
                                            newdev = getDevice(new TTAddress(newinterf.getAddress().mCentrale, ostyle, onumber));
                                        }
                                        // A missing device is an error only on this cpu; lines for
                                        // other centrals may legitimately resolve to nothing here.
                                        if (newdev == null && newinterf.getAddress().mCentrale == cpu) {
                                            TDSMain.cu.log.error(LOCAL_INI + " Device doesn't exist at line : " + line + "hash=" + new TTAddress(newinterf.getAddress().mCentrale, ostyle, onumber).hashCode());
                                        }
                                    }
                                    break;
                                //Interface OPTIONS
                                case 'o':
                                    // Options apply to the current device when there is one.
                                    // Otherwise they apply to the current interface, but only when
                                    // its style is nonzero; GUI interfaces are then also indexed
                                    // by their key. Any parsing error in the line is logged and
                                    // the line is skipped.
                                    try {
                                        if (newdev != null) {
                                            //parse line
                                            toktok = new StringTokenizer(line, ";");
                                            toktok.nextToken(); //o=
                                            switch (newdev.getAddress().function) {
                                                case 3: //PROCESSFUNCTIE
                                                    ((ProcesFnc) newdev).SetMode(Integer.parseInt(toktok.nextToken()));            // mode
                                                    ((ProcesFnc) newdev).SetOffAct(Integer.parseInt(toktok.nextToken()));        // off actie
                                                    break;
                                                case 7: //VENTILATIE-FUNCTIE;
                                                    ((FanFnc) newdev).SetSetting(Integer.parseInt(toktok.nextToken()));    // setting
                                                    ((FanFnc) newdev).SetDla(Integer.parseInt(toktok.nextToken()));    // delay
                                                    break;
                                                case 9: //TIMELINE MATRIX;
                                                    int nr;
                                                    boolean add;
                                                    // The index and add fields are skipped; every
                                                    // remaining token is added as one delay, in order.
                                                    toktok.nextToken(); //index
                                                    toktok.nextToken(); //add
                                                    nr = toktok.countTokens();
                                                    for (int i = 0; i < nr; i++) {
                                                        ((TLM) newdev).AddDla(Integer.parseInt(toktok.nextToken()));
                                                    }
                                                    break;
                                                case 31:
                                                    // Up to eight inputs as triples inputId;add;central.
                                                    // A missing or bad triple throws inside its slot and
                                                    // is ignored, so fewer triples simply leave the
                                                    // remaining slots untouched.
                                                    AudioZone az = (AudioZone) newdev;
                                                    for (int i = 0; i < 8; i++) {
                                                        try {
                                                            int inputId = Integer.parseInt(toktok.nextToken());
                                                            add = Boolean.parseBoolean(toktok.nextToken());
                                                            int centralNr = Integer.parseInt(toktok.nextToken());

                                                            if (add) {
                                                                AudSource tmpaudsrc = (AudSource) getDevice(new TTAddress((byte) centralNr, TTDevs.AUDSOURCE, (short) inputId));
                                                                az.mInputs[i] = tmpaudsrc;
                                                                if (tmpaudsrc == null) {
                                                                    log.error("AudSource " + inputId + " not found");
                                                                }
                                                            }
                                                        } catch (Exception ee) {

                                                        }
                                                    }
                                                    break;
                                                case 0x36: //MESSAGE FUNCTIE;
                                                    // Type 2 is a mail message: the second text has '#'
                                                    // turned into CRLF and every remaining token is a
                                                    // recipient. Other types take the second text, then
                                                    // display numbers, and the last token as the beep
                                                    // count.
                                                    Message mesg = (Message) newdev;
                                                    mesg.SetText(toktok.nextToken(), 1);
                                                    if (mesg.mMessageType == 2) //mailMessage
                                                    {
                                                        mesg.SetText(toktok.nextToken().replaceAll("#", "\r\n"), 2);
                                                        int temp = toktok.countTokens();
                                                        for (int i = 0; i < temp; i++) {
                                                            mesg.AddMailRecipient(toktok.nextToken());
                                                        }
                                                    } else {
                                                        mesg.SetText(toktok.nextToken(), 2);
                                                        int temp = toktok.countTokens();
                                                        for (int i = 0; i < (temp - 1); i++) {
                                                            nr = Integer.parseInt(toktok.nextToken());
                                                            if (nr != 0) {
                                                                // A number packs the central into bits 12 to 15 and
                                                                // the device into bits 0 to 11. For example 8197
                                                                // (0x2005) gives central 2, number 5. Found displays
                                                                // that support alarms are added only on this cpu;
                                                                // anything else is added as a GUI number.
                                                                byte cen = (byte) ((nr & 0xF000) >> 12);
                                                                short nmr = (short) (nr & 0xFFF);

                                                                Object device = getDevice(new TTAddress(cen, (byte) 0x1E, nmr));
                                                                if ((device != null) && (device instanceof ISupportAlarm)) {
                                                                    if (cen == cpu) {
                                                                        ISupportAlarm lc = null;
                                                                        try {
                                                                            lc = (ISupportAlarm) getDevice(new TTAddress(cen, (byte) 0x1E, nmr));
                                                                        } catch (Exception eeeee) {
                                                                            System.out.println("test");
                                                                        }
                                                                        if (lc != null) {
                                                                            ((Message) newdev).AddLcd(lc);
                                                                        } else {
                                                                            TDSMain.cu.log.error("local.ini kan LCD niet vinden, cen = " + cen + ", function = " + 0x1E + ", nr = " + nmr + ", key = " + nr + ", Message = " + newdev.getName());
                                                                        }
                                                                    }
                                                                } else {
                                                                    mesg.AddGui(nr);
                                                                }
                                                            }
                                                        }
                                                        ((Message) newdev).SetBeeps(Integer.parseInt(toktok.nextToken()));
                                                    }
                                                    break;
                                                case 60: //LOGIC
                                                    int l;
                                                    // Every token is one logic value and its position is
                                                    // passed as the index.
                                                    int teller = toktok.countTokens();
                                                    for (int i = 0; i < teller; i++) {
                                                        l = Integer.parseInt(toktok.nextToken());
                                                        ((Condition) newdev).AddLogic(l, i);
                                                    }
                                                    break;
                                                default:
                                                    newdev.setOptions(toktok);
                                            }
                                        } else if ((newinterf != null) && (newinterf.style != 0)) { //INTERFACE OPTIONS

                                            // get options
                                            toktok = new StringTokenizer(line, ";");
                                            toktok.nextToken(); //o
                                            newinterf.setOptions(toktok);
                                            if (newinterf instanceof IGuiInterface) {
                                                guiInterfaces.put(((IGuiInterface) newinterf).getGuiKey(), newinterf);
                                            }
                                        }
                                    } catch (Exception e) {
                                        TDSMain.cu.log.error(LOCAL_INI + " problem in 'o' line: " + line + " Error=" + e.getMessage() + " (" + e.getCause() + ")");
                                    }
                                    break;
                                //CENTRALEGROEP
                                case 'G':
                                    // The central settings line clears the device context.
                                    // Temperatures, hysteresis, delays, workdays, summer time,
                                    // demo name, id code, service delay, mail server and logging
                                    // flags are read from fixed positions; a missing field throws
                                    // and the rest of the line is lost.
                                    newdev = null;
                                    toktok = new StringTokenizer(line, ";");
                                    toktok.nextToken(); //G;
                                    Globals.Verwarming = (byte) Integer.parseInt(toktok.nextToken());    // Degrees Heating
                                    Globals.Koeling = (byte) Integer.parseInt(toktok.nextToken());        // Degrees Cooling
                                    // Both deltas are stored as five times the file value, so a
                                    // file value of 2 becomes 10.
                                    Globals.AnalogDelta = (short) (Integer.parseInt(toktok.nextToken()) * 5);    // Degrees delta for analog sensors
                                    Globals.DeltaHeatCool = (short) (Integer.parseInt(toktok.nextToken()) * 5);// Delta for combined heat/cool sensor function
                                    int VriesTempOldTDS = Integer.parseInt(toktok.nextToken());    //Minimum temp before frost protection
                                    // Example: a file value of 5 gives (5 + 11 + 455) * 5 = 2355.
                                    Globals.VriesTemp = (short) ((VriesTempOldTDS + 11 + 455) * 5);
                                    Globals.HysHum = (byte) Integer.parseInt(toktok.nextToken());            // Percentage hysterisys humidity
                                    Globals.HysLux = (byte) Integer.parseInt(toktok.nextToken());                // Percentage hysterisys light
                                    Globals.OuptWait = (byte) Integer.parseInt(toktok.nextToken());            // waiting time timed output
                                    Globals.DlaLong = (byte) Integer.parseInt(toktok.nextToken());        // Long delay
                                    Globals.FadeIn = (byte) Integer.parseInt(toktok.nextToken());            // Fade-in time
                                    Globals.FadeOut = (byte) Integer.parseInt(toktok.nextToken());        // Fade-out time
                                    boolean[] workdays = new boolean[7];
                                    for (int i = 0; i < 7; i++) {
                                        // Seven fields, one per day; only the value 1 marks a
                                        // workday.
                                        if (Integer.parseInt(toktok.nextToken()) == 1) {
                                            workdays[i] = true;
                                        } else {
                                            workdays[i] = false;
                                        }

                                    }
                                    mClock.mWorkDays = workdays;
                                    Globals.AutoZomerTijd = Boolean.parseBoolean(toktok.nextToken());    // Automatic summer time
                                    String name = toktok.nextToken();                // user name
                                    if (name.equals("DEMO")) {
                                        TDSMain.cu.log.info("Running in DEMO Mode");
                                        DEMO = true;
                                    }

                                    toktok.nextToken(); //var 1
                                    toktok.nextToken(); //var 2
                                    toktok.nextToken(); //var 3
                                    toktok.nextToken(); //var 4
                                    toktok.nextToken(); //var 5

                                    // Six zeros are appended so the code has at least six
                                    // characters. Each character minus 48, the code of '0', gives
                                    // its digit; "12" gives 1,2,0,0,0,0.
                                    String IdCode = toktok.nextToken() + "000000";

                                    Globals.IdCode[0] = (byte) (IdCode.charAt(0) - 48);
                                    Globals.IdCode[1] = (byte) (IdCode.charAt(1) - 48);
                                    Globals.IdCode[2] = (byte) (IdCode.charAt(2) - 48);
                                    Globals.IdCode[3] = (byte) (IdCode.charAt(3) - 48);
                                    Globals.IdCode[4] = (byte) (IdCode.charAt(4) - 48);
                                    Globals.IdCode[5] = (byte) (IdCode.charAt(5) - 48);
                                    mService.SetDelay(Integer.parseInt(toktok.nextToken())); //service dev delay
                                    Globals.PcTime = Boolean.parseBoolean(toktok.nextToken());

                                    toktok.nextToken();
                                    Globals.BlinkOnError = Boolean.parseBoolean(toktok.nextToken());

                                    String smtpstr = toktok.nextToken();    //smtp server
                                    int smtpprt = Integer.parseInt(toktok.nextToken());
                                    String sendermail = toktok.nextToken();
                                    String sendername = toktok.nextToken();

                                    // The mail service is created here only; sendMail needs a file
                                    // with a 'G' line.
                                    mailService = MailService.create(smtpstr, smtpprt, sendermail, sendername);

                                    log.EnableLogging = Boolean.parseBoolean(toktok.nextToken());
                                    toktok.nextToken();
                                    toktok.nextToken();
                                    toktok.nextToken();
                                    Globals.AutoSensorON = Boolean.parseBoolean(toktok.nextToken());
                                    break;
                                //Device OPTIONS
                                case 'c':
                                    // Applies only when the current device is a TempSensor. 'h'
                                    // sets heating and 'k' sets cooling, each as a use-default
                                    // flag and a value; other letters are ignored.
                                    if ((newdev != null) && (newdev instanceof TempSensor)) {
                                        //parse line
                                        toktok = new StringTokenizer(line, ";");
                                        toktok.nextToken(); //c=
                                        char controllerType = toktok.nextToken().charAt(0);
                                        switch (controllerType) {
                                            case 'h': // Heating temp controller
                                                boolean useDeafult = Boolean.parseBoolean(toktok.nextToken());
                                                byte value = Byte.parseByte(toktok.nextToken());
                                                ((TempSensor) newdev).setUseDefaultHeatingMode(useDeafult);
                                                ((TempSensor) newdev).setHeatingMode(value);
                                                break;
                                            case 'k': // Cooling temp controller
                                                useDeafult = Boolean.parseBoolean(toktok.nextToken());
                                                value = Byte.parseByte(toktok.nextToken());
                                                ((TempSensor) newdev).setUseDefaultCoolingMode(useDeafult);
                                                ((TempSensor) newdev).setCoolingMode(value);
                                                break;
                                        }
                                    }
                                    break;
                                //Function SET
                                case '-':
                                    // parse line
                                    toktok = new StringTokenizer(line, ";");
                                    // The character after '-' is the set type. When parsing fails,
                                    // a TempSensor still keeps the partial set carried by the
                                    // exception. For other devices the failure is logged as
                                    // unexpected only when the exception's Ld is not -1.
                                    toktok.nextToken(); //-
                                    char type = toktok.nextToken().charAt(0);        // type set(a o h)
                                    TTFncSet fs = null;
                                    try {
                                        fs = TTFncSet.CreateFncSet(toktok);
                                    } catch (FunctionSetParseException e) {
                                        if (newdev instanceof TempSensor) {
                                            fs = e.FncSet;
                                        } else if (e.Ld != -1) {
                                            TDSMain.cu.log.logUnexpectedDevice(newdev, line);
                                        }
                                    }

                                    // The device becomes a parent of the set's output only when
                                    // addFncSet accepts the set. A set whose output is null makes
                                    // the window check throw, and that ends in the log line below.
                                    if (fs != null) {
                                        if (newdev != null) {
                                            if (newdev.addFncSet(fs, type))        // add fncset to device
                                            {
                                                if (fs.mOutp != null) {
                                                    fs.mOutp.addParent(newdev, fs);        // add device as parent of output function
                                                }
                                            }
                                            try {
                                                // Action 92 on a sensor output
                                                // registers the current device as a window of that
                                                // sensor. That device must be a Button, otherwise
                                                // the cast fails into the log below.
                                                if ((fs.mOutp.adr.function == TTDevs.SENSOR) && (fs.mAct == 92))        // add button as sensor window
                                                {
                                                    ((Sensor) fs.mOutp).addWindow((Button) newdev);
                                                }
                                            }
                                            catch (Exception e) {
                                                log.error("local.ini = unable to add window to sensor");
                                            }
                                        } else if (newinterf == null)        // system function set
                                        {
                                            if (type == 'a') {
                                                Globals.mFncSet = fs;
                                            } else if (type == 's') {
                                                TDSMain.cu.log.debug("SERVICE adding fs");
                                                mService.mOutp = fs;
                                            }
                                        } //EndIf

                                        // special set limit for CLC functions
                                        if ((fs.mAct == (byte) 0xF0) && (fs.mOutp instanceof ClcFunction)) {
                                            Short maxTarget = clcMaxTargets.get(fs.mOutp);
                                            short target = UByte.ByteToShort(fs.mLvl);

                                            if ((maxTarget == null) || (target > maxTarget)) {
                                                clcMaxTargets.put((ClcFunction) fs.mOutp, target);
                                            }
                                        }
                                    }
                                    break;
                                //Device link
                                case 'F':
                                    // Field order: F;function;number;name, plus a central only for
                                    // the listed codes; all others use central 0. getDevice then
                                    // falls back to central 0 if no device is stored at the given
                                    // central.
                                    newinterf = null;
                                    toktok = new StringTokenizer(line, ";");
                                    toktok.nextToken(); //F
                                    byte fstyle = (byte) Integer.parseInt(toktok.nextToken());
                                    short fnumber = (short) Integer.parseInt(toktok.nextToken());
                                    toktok.nextToken(); //name
                                    byte cent;
                                    switch (fstyle) {
                                        case -39:        // RGB_Fnc
                                        case -36: //TC_FNC
                                        case 6:
                                        case 10:
                                        case 0x13:
                                        case 0x16:
                                        case 0x19:
                                        case 0x1A:
                                        case 0x1B:    // motor on relays, GMD, ventilation, fan coil unit, CLC, sun light curve, astro
                                            cent = (byte) Integer.parseInt(toktok.nextToken());
                                            break;
                                        default:
                                            cent = 0;
                                    }
                                    newdev = getDevice(new TTAddress(cent, fstyle, fnumber));        // device link
                                    break;
                                default:
                                    //Colorset
                                    if (line.charAt(0) == 'C') {
                                        // Fields: index;r;g;b. An index outside the colour table
                                        // or a component outside 0 to 255 throws, which ends pass
                                        // two through its catch block.
                                        toktok = new StringTokenizer(line, ";");
                                        toktok.nextToken(); //Cset=
                                        int index = Integer.parseInt(toktok.nextToken());
                                        int r = Integer.parseInt(toktok.nextToken());
                                        int g = Integer.parseInt(toktok.nextToken());
                                        int b = Integer.parseInt(toktok.nextToken());
                                        Globals.mColors[index] = new Color(r, g, b);
                                    }
                            }//End switch line.chartAt(0)
                        } else {
                            endofFile = true;
                            break;
                        } //EndIf
                    } else {
                        newdev = null;
                        newinterf = null;
                    } //EndIf
                } //End While

                // Applied only after the whole pass, so every action 0xF0 set has been counted;
                // the maximum is only raised, never lowered.
                for (Map.Entry<ClcFunction, Short> entry : clcMaxTargets.entrySet()) {
                    if (entry.getKey().getMaxTarget() < entry.getValue()) {
                        entry.getKey().setMaxTarget(entry.getValue());
                    }
                }


                if (!endofFile)
                    TDSMain.cu.log.error("No '" + LOCAL_INI + "' file format(2)");

            } catch (Exception e) {
                // LOG ERROR
                TDSMain.cu.log.error(LOCAL_INI + " could not be read (" + linenr + ") :" + e.getMessage() + " (" + e.getCause() + ")", e);
            }

            if (df != null) {
                df.close();
                inputStream.close();
            }
        } catch (IOException e) {
            // Failures of the readers themselves are caught per pass. These handlers catch what
            // happens outside them, such as closing the streams.
            TDSMain.cu.log.error("IO Error while reading " + LOCAL_INI);
        } catch (Exception e) {
            TDSMain.cu.log.error("Error while reading " + LOCAL_INI);
        }
    }


    public NbtMetaData getNbtMetaData() {
        return (mNbtMetaData);
    }


    /**
     * Decides whether a button goes into devices. Buttons numbered 0x1000 (4096) or higher are
     * stored only when bistable; a non-bistable one numbered 4100 stays only in its interface and
     * is found in pass two through the interface's buttons.
     */
    private boolean AddBtnToDevices(TTDevice newdev) {
        if (newdev.adr.number >= 0x1000) {
            if (!((Button) newdev).mBistable) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when bmp.cfg cannot be opened, and readOleds then stops with a critical log.
     */
    private InputStream getAurusImagesInputStream() {
        if (PCDebug) {
            return getAurusImagesInputStreamFromDebug();
        } else {
            return getAurusImagesInputStreamFromProduction();
        }
    }

    private InputStream getAurusImagesInputStreamFromDebug() {
        return TDSCentrale.class.getClassLoader().getResourceAsStream("active\\aurus\\aurus_bmp\\bmp.cfg");
    }

    private InputStream getAurusImagesInputStreamFromProduction() {
        // A relative path, so it depends on the working directory of the process.
        File file = new File("aurus/aurus_bmp/bmp.cfg");
        if (!file.exists()) {
            TDSMain.cu.log.warn("Aurus image bmp.cfg file not found");
            return null;
        } else {
            try {
                return new FileInputStream("aurus/aurus_bmp/bmp.cfg");
            } catch (Exception ex) {
                log.error("Exception getting AURUS images", ex);
                return null;
            }
        }
    }

    /**
     * readOleds returns at once when this is false, so systems without an aurus folder skip OLED
     * loading.
     */
    private boolean hasAurusConfigs() {
        if (PCDebug) {
            return hasAurusConfigsFromDebug();
        } else {
            return hasAurusConfigsFromProduction();
        }
    }

    private boolean hasAurusConfigsFromDebug() {
        return (TDSCentrale.class.getClassLoader().getResourceAsStream("active\\aurus") != null);
    }

    private boolean hasAurusConfigsFromProduction() {
        File dirs = new File("aurus");

        return dirs.exists();
    }

    private Map<InputStream, String> getAurusConfigs() {
        if (PCDebug) {
            return getAurusConfigsFromDebug();
        } else {
            return getAurusConfigsFromProduction();
        }
    }

    /**
     * Reads the folder resource line by line as a list of subfolder names and skips aurus_bmp. A
     * missing aurus.cfg gives a null key, and a HashMap holds only one null key, so later missing
     * folders replace earlier ones.
     */
    private Map<InputStream, String> getAurusConfigsFromDebug() {
        Map<InputStream, String> result = new HashMap<InputStream, String>();

        TTBufferedReader df = new TTBufferedReader(TDSCentrale.class.getClassLoader().getResourceAsStream("active\\aurus"), false);
        String line;
        try {
            while ((line = df.readLine()) != null) {
                if (!line.equals("aurus_bmp")) {
                    try {
                        result.put(TDSCentrale.class.getClassLoader().getResourceAsStream("active\\aurus\\" + line + "\\aurus.cfg"), line);
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    private Map<InputStream, String> getAurusConfigsFromProduction() {
        Map<InputStream, String> result = new HashMap<InputStream, String>();

        File theDir = new File("aurus");

        // list returns null if aurus is not a directory. The loop then throws, and readOleds
        // catches and logs it.
        for (String subDir : theDir.list()) {
            if (!subDir.equals("aurus_bmp")) {
                try {
                    result.put(new FileInputStream("aurus/" + subDir + "/aurus.cfg"), subDir);
                } catch (Exception ex) {

                }
            }
        }

        return result;
    }


    /**
     * Maps each aurus subfolder to an OLED device and has it read its checksums against those of
     * bmp.cfg. Every opened config stream is closed in the finally block, even when one folder
     * fails.
     */
    private void readOleds() {
        try { // aurus.ini bestaat mogelijks niet voor elk systeem
            if (!hasAurusConfigs()) return;

            TDSMain.cu.log.info("Parsing nbt-file: AURUS-OLED information");
            int[] bmpCheckSums = null;
            InputStream aurusImagesInputStream = getAurusImagesInputStream();
            if (aurusImagesInputStream != null) {
                bmpCheckSums = Oled.readBitmapCheckSums(aurusImagesInputStream);
            }
            if (bmpCheckSums == null) {
                log.critical("Failed to read OLED image sums");
                return;
            }
            Oled oled;
            Map<InputStream, String> aurusConfigs = getAurusConfigs();
            try {
            for (Map.Entry<InputStream, String> aurusConfig : aurusConfigs.entrySet()) {
                // The number is everything after the first five characters of the folder name,
                // packed like message display numbers: bits 12 to 15 the central, bits 0 to 11 the
                // device. A parse failure ends the loop for all remaining folders.
                int number = Integer.parseInt(aurusConfig.getValue().substring(5));
                oled = (Oled) getDevice(new TTAddress((byte) ((number & 0xF000) >> 12), (byte) 0x1E, (short) (number & 0xFFF)));
                // A folder without a matching device at function code 0x1E is skipped.
                if (oled == null) continue;

                oled.readCheckSums(aurusConfig.getKey(), bmpCheckSums);
            }
            } finally {
                for (InputStream configStream : aurusConfigs.keySet()) {
                    if (configStream != null) {
                        try {
                            configStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Error while reading AURUS-OLED configurations");
        }
    }


    private void TransmitServus() {
        ServusTransmitter.transmitServus();
    }


    /**
     * Sets the flag under the instance lock and wakes the input queue. run then leaves its loop
     * after its current message.
     */
    public void setReloadNBT() {
        synchronized (this) {
            reloadNBT = true;
            inputQueue.breakit(); //break out of the mainwhile loop
        }
    }

    public void setServusNBT() {
        synchronized (this) {
            mServusNBT = true;
            inputQueue.breakit(); //break out of the mainwhile loop
        }
    }


    /**
     * All licence calls synchronize on the licence manager, so check-out, check-in and test-day
     * changes never overlap.
     */
    public int CheckOutLicentie(String tds) {
        synchronized (mLicManager) {
            return mLicManager.checkOutLicentie(tds);
        }
    }

    public void checkInLicentie(String tds) {
        // An empty TDS string is ignored and never reaches the licence manager.
        if (!tds.equals("")) {
            synchronized (mLicManager) {
                mLicManager.checkInLicentie(tds);
            }
        }
    }

    public void removeDayFromTestLic(String tds) {
        synchronized (mLicManager) {
            mLicManager.removeDayFromTestLic(tds);
        }
    }

    /**
     * Stops every ethernet interface in test mode whose TDS equals the given one. The stopped
     * interfaces stay in the interfaces table.
     */
    public void closeTestInterfaces(String tds) {
        Interface i;
        //stop the test interfaces in the list
        Enumeration e = this.interfaces.elements();
        while (e.hasMoreElements()) {
            i = (Interface) e.nextElement();
            if (i instanceof EthernetInterface) {
                EthernetInterface ei = (EthernetInterface) i;
                if ((ei.mTestMode) && (ei.mTDS.equals(tds))) {
                    ei.stop();
                }
            }
        }

    }


    /**
     * Returns null when no interface of this central is registered at that address.
     */
    public Interface getInterface(BusAddress address) {
        return (Interface) interfaces.get(address);
    }


    /**
     * A busNumber outside 0 to 5 throws ArrayIndexOutOfBoundsException. An empty slot is logged
     * and a null message is dropped silently.
     */
    public void sendMessageToBus(TDSOutputMessage message, int busNumber) {
        if (busses[busNumber] == null) {
            TDSMain.cu.log.warn("Can't send message to a non existing AUTOBUS. Bus number=" + busNumber);
            return;
        }
        if (message == null) {
            return;
        }

        busses[busNumber].send(message);
    }


    public TTDevice getDevice(byte cen, byte fnc, short nr) {
        return getDevice(new TTAddress(cen, fnc, nr));
    }


    /**
     * Lookup rules: code 14 always returns the main clock, and CLKFNC asks the clock for that
     * line. If nothing is stored, codes 0x67 and 0x06 try each other at the same central, and any
     * other code retries at central 0. Example: (3, 0x67, 12) missing falls back to (3, 0x06, 12).
     * Any exception returns null.
     */
    public TTDevice getDevice(TTAddress adr) {
        TTDevice dev;
        try {
            if (adr.function == 14) {
                return mClock;
            } else if (adr.function == TTDevs.CLKFNC) {
                return (mClock.GetClock(adr));
            } else {
                // This changes the caller's address object, because GUI functions are stored
                // under central 0.
                if (adr.function == TTDevs.GUI) adr.centrale = 0; //gui functions are stored with centrale 0
                dev = (TTDevice) devices.get(adr);
                if (dev == null) {
                    if (adr.function == 0x67) {
                        dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(adr.centrale, (byte) 0x06, adr.number));
                    } else if (adr.function == 0x06) {
                        dev = (TTDevice) TDSMain.cu.devices.get(new TTAddress(adr.centrale, (byte) 0x67, adr.number));
                    } else {
                        dev = (TTDevice) devices.get(new TTAddress((byte) 0, adr.function, adr.number)); //fall back to centrale 0
                    }
                }
                return dev;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers 2 and 3 of code 0x35 map to the service device and the user table; every other code
     * uses getDevice.
     */
    public TTDevice GetCreateDevice(byte cen, byte fnc, short nr) {
        TTDevice dev;
        switch (fnc) {
            case TTDevs.GUI:
                TTDevice actdev;
                // The GUI type always builds a new GuiDev. It is stored only if no entry exists at
                // central 0 with that number, and the new object is returned either way.
                actdev = new GuiDev("GUI DEV " + nr, nr, true, nr);
                // The check is made at central 0, matching where getDevice looks up GUI devices.
                if (!devices.containsKey(new TTAddress((byte) 0, TTDevs.GUI, nr))) {
                    devices.put(actdev.getAddress(), actdev);
                }
                return (actdev);
            case 0x35:
                if (nr == 2) {
                    dev = mService;

                } else if (nr == 3) {
                    dev = userTable;
                } else {
                    dev = getDevice(new TTAddress(cen, fnc, nr));
                }
                break;
            default:
                dev = getDevice(new TTAddress(cen, fnc, nr));
                break;
        }
        return dev;
    }


    /**
     * A live enumeration over the devices table; it reflects later changes and is emptied by a
     * restart.
     */
    public Enumeration getDevices() {
        return devices.elements();
    }


    /**
     * Created lazily under the instance lock. If construction throws, the field stays null, null
     * is returned and the next call tries again.
     */
    public Discovery GetUPnPDiscovery() {
        synchronized (this) {
            if (mUPnPDiscoverer == null) {
                try {
                    String IP = getIP();

                    log.info("Creating Discovery: IP = '" + IP + "'");

                    mUPnPDiscoverer = new Discovery(IP);
                } catch (Exception e) {
                }
            }
        }
        return (mUPnPDiscoverer);
    }


    public String getIP() {
        if (PCDebug || gammaBoard) {
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface ni = networkInterfaces.nextElement();

                    Enumeration<InetAddress> netAdddress = ni.getInetAddresses();
                    InetAddress ia;
                    while (netAdddress.hasMoreElements()) {
                        ia = netAdddress.nextElement();

                        if (!ia.isLinkLocalAddress() && !ia.isLoopbackAddress() && (ia instanceof Inet4Address)) {
                            return (ia.getHostAddress());
                        }
                    }
                }
            } catch (SocketException e) {
                log.error("unable to get current IP " + e.getMessage());
            }
        } else {
            Process p = null;
            try {
                p = Runtime.getRuntime().exec("/jalrovan/system/getip.sh");
                InputStream in = p.getInputStream();
                int length;
                byte[] bytes = new byte[100];
                length = in.read(bytes);
                // the IP starts after the first ':'
                int start;
                for (start = 0; start < length; start++) {
                    if (bytes[start] == ':') //first item
                    {
                        start++;
                        break;
                    }
                }
                // ... and ends at the next space
                int end;
                for (end = start + 1; end < length && bytes[end] != ' '; end++) {
                }
                return (new String(bytes, start, end - start));
            } catch (IOException e) {
                log.error("unable to read getip.sh");
            } finally {
                if (p != null) {
                    try {
                        p.getInputStream().close();
                    } catch (IOException ignore) {
                    }
                    p.destroy();
                }
            }
        }

        return ("0.0.0.0");
    }


    /**
     * Any exception, such as a null argument, yields an empty string instead of failing the log
     * call.
     */
    public static String GetSizeString(Vector vector) {
        String str = "";
        try {
            str = "Size = " + vector.size() + ", Capacity = " + vector.capacity();
        } catch (Exception e) {
        }
        return (str);
    }


    public static String GetSizeString(LinkedList linkedList) {
        String str = "";
        try {
            str = "Size = " + linkedList.size();
        } catch (Exception e) {
        }
        return (str);
    }


    public static String GetSizeString(ArrayList list) {
        String str = "";
        try {
            str = "Size = " + list.size();
        } catch (Exception e) {
        }
        return (str);
    }


    /**
     * Headroom is maximum heap minus used heap, where used is total minus free. Example: max 64
     * MB, total 32 MB, free 8 MB gives used 24 MB and headroom 40 MB. The limited mode logs two
     * values and marks a reboot below 250000 bytes. The full mode logs all queues and threads,
     * runs gc and marks a reboot below 10000000 bytes.
     */
    public void logActiveThreads(Boolean limited) {
        boolean freeSpaceReboot = false;
        long freeSpace = 0l;
        long totalSpace = 0l;
        long freeMemory = 0l;
        long usedSpace = 0l;

        // Get current size of heap in bytes
        totalSpace = Runtime.getRuntime().totalMemory();

        // Get maximum size of heap in bytes. The heap cannot grow beyond this size.
        freeSpace = Runtime.getRuntime().maxMemory();

        // Get amount of free memory within the heap in bytes.
        freeMemory = Runtime.getRuntime().freeMemory();

        //Compute the used space
        usedSpace = totalSpace - freeMemory;

        //free space in heap
        freeSpace -= usedSpace;

        if (limited) {
            log.info("Free Memory = " + (freeSpace));
            log.info("Used Memory = " + (usedSpace));

            //If there is less than 250k memory left, reboot
            if (freeSpace < 250000) freeSpaceReboot = true;
        } else {
            log.info("Max  Memory = " + Runtime.getRuntime().maxMemory());
            log.info("Used Memory = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            log.info("Free Memory = " + (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
            log.info("Allocated Memory = " + Runtime.getRuntime().totalMemory());
            log.info("Available Memory = " + Runtime.getRuntime().freeMemory());
            log.info("Total tds connections: " + GetSizeString(mServerMan.getConnections()));
            log.info("InputQueue: " + TDSMain.cu.inputQueue.GetSizeString());
            log.info("UpdateQueue: " + TDSMain.cu.updateQueue.GetSizeString());
            log.info("LogQueue: " + log.GetSizeString());
            log.info("BackupQueue: " + TDSBackupQueue.GetSizeString());
            log.info("Servermanager(guis): " + GetSizeString(mServerMan.getOutputQ()));

            for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
                log.info("Central " + centralUnit.centralUnitNumber + " dos: " + centralUnit.dos.size());
                log.info("Central " + centralUnit.centralUnitNumber + " clockLines: " + centralUnit.clockLines.size());
                log.info("Central " + centralUnit.centralUnitNumber + " locks: " + centralUnit.locks.size());
                log.info("Central " + centralUnit.centralUnitNumber + " controls: " + centralUnit.controls.size());
                log.info("Central " + centralUnit.centralUnitNumber + " reports: " + centralUnit.reports.size());
                log.info("Central " + centralUnit.centralUnitNumber + " updates: " + centralUnit.updates.size());
            }

            if (CloudConnectionFactory.amqpConnection != null) {
                log.info("AmqpQueue: " + GetSizeString(CloudConnectionFactory.amqpConnection.getAmqpBufferQueue()));
            }

            log.info("CentraleCommunicationManager.doqueue: " + GetSizeString(mCentraleMan.getDoQueue()));
            log.info("CentraleCommunicationManager.lockQueue: " + GetSizeString(mCentraleMan.getLockQueue()));
            log.info("CentraleCommunicationManager.controlQueue: " + GetSizeString(mCentraleMan.getControlQueue()));
            log.info("CentraleCommunicationManager.reportQueue: " + GetSizeString(mCentraleMan.getReportQueue()));
            log.info("CentraleCommunicationManager.aliveQueue: " + GetSizeString(mCentraleMan.getAliveQueue()));
            log.info("CentraleCommunicationManager.updateQueue: " + GetSizeString(mCentraleMan.getUpdateQueue()));
            log.info("CentraleCommunicationManager.chartRequestQueue: " + GetSizeString(mCentraleMan.getChartRequestQueue()));
            log.info("CentraleCommunicationManager.clockLineQueue: " + GetSizeString(mCentraleMan.getClockLineQueue()));
            log.info("CentraleCommunicationManager.clockLineQueue: " + GetSizeString(mCentraleMan.getClockLineQueue()));
            log.info("CentraleCommunicationManager.clockLineQueue: " + GetSizeString(mCentraleMan.getClockLineQueue()));

            log.info("InterfaceSearcher.Interfaces: " + GetSizeString(mInterfSearcher.getInterfaces()));

            log.info("LicentieManager.Licenties: " + GetSizeString(mLicManager.getLicenties()));

            log.info("Relayqueue: " + GetSizeString(relaisqueue.getRelQ()));

            // Ten spare slots absorb threads started between the two calls. If enumerate still
            // fills the array, some threads may be missing, which the log then reports.
            cachedSystemThreadEnumeration = new Thread[Thread.activeCount() + 10];

            int activeCount = Thread.enumerate(cachedSystemThreadEnumeration);

            for (int i = 0; i < activeCount; i++) {
                Thread thread = cachedSystemThreadEnumeration[i];

                if (thread != null) {
                    log.info(" Thread " + i + ": " + thread.getName() + " isAlive= " + thread.isAlive());
                }
            }
            if (activeCount >= cachedSystemThreadEnumeration.length) {
                log.info("Some threads were ommitted, please try again");
            }

            printLocks();

            java.lang.Runtime.getRuntime().gc();

            if (freeSpace < 10000000) freeSpaceReboot = true;
        }

        // Before handing the reboot command to mIOCommands, the reason is appended to power.log
        // and the method waits 2 s.
        if (freeSpaceReboot) {
            System.out.println();
            mParser.startScript("echo \"Reboot due to memory usages\" >> /jalrovan/power.log");
            try {
                Thread.sleep(2000l);
            } catch (Exception e) {

            }

            TDSMain.cu.mIOCommands.doCmd("3R1");
        }

        if (!limited) {
            mSettingWriter.checkLogSize();
        }
    }


    /**
     * The index refers to the thread list of the last full logActiveThreads call. After one
     * interrupt and a 1 s wait, a thread whose interrupt flag is not set is stopped by force. A
     * thread that caught the interrupt and cleared its flag also counts as not interrupted. The
     * list is cleared afterwards, so every kill needs a new listing.
     */
    public void killCachedThread(int threadToKillIndex) {
        Thread threadToKill;

        if (cachedSystemThreadEnumeration == null) {
            log.error("First log active threads");
        } else if (threadToKillIndex >= cachedSystemThreadEnumeration.length) {
            log.error("Index out of bounds (no thread with index " + threadToKillIndex + ")");
        } else {
            threadToKill = cachedSystemThreadEnumeration[threadToKillIndex];

            try {
                log.debug("Interrupting thread " + threadToKillIndex + " (" + threadToKill.getName() + ")");
                threadToKill.interrupt();
            } catch (SecurityException e) {
                log.debug("Couldn't interrupt thread " + threadToKillIndex + ": " + e.getMessage());
                log.debug("Trying other methods");
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (!threadToKill.isInterrupted()) {
                log.debug("Interrupting thread didn't work, trying to forcefully stop thread");
                log.warn("Application might become unstable");
                threadToKill.stop();
            } else {
                log.debug("Thread has been interrupted");
            }
            cachedSystemThreadEnumeration = null;
        }
    }

    /**
     * Maps each thread to the objects it registered through AddJavaLock; printLocks dumps it.
     */
    Hashtable mLocks = new Hashtable();


    /**
     * Each thread only reads and writes the entry under its own key, so the get-then-put needs no
     * lock across threads. The list itself is synchronized because printLocks iterates it from
     * another thread.
     */
    public void AddJavaLock(Object o) {
        Thread t = Thread.currentThread();
        ArrayList vals = (ArrayList) mLocks.get(t);
        if (vals == null) {
            vals = new ArrayList();
            mLocks.put(t, vals);
        }
        synchronized (vals) {
            vals.add(o);
        }
    }


    /**
     * Removes one equal entry and drops the thread's key when its list becomes empty. Releasing an
     * object that was never added does nothing.
     */
    public void ReleaseJavaLock(Object o) {
        Thread t = Thread.currentThread();
        ArrayList vals = (ArrayList) mLocks.get(t);
        if (vals != null) {
            synchronized (vals) {
                vals.remove(o);
                if (vals.size() == 0) {
                    mLocks.remove(t);
                }
            }
        }
    }


    private void printLocks() {
        Enumeration e = mLocks.keys();
        while (e.hasMoreElements()) {
            Thread t = (Thread) e.nextElement();
            String tolog = t.getName() + ": ";
            ArrayList vals = (ArrayList) mLocks.get(t);
            if (vals == null) continue;
            synchronized (vals) {
                Iterator i = vals.iterator();
                while (i.hasNext()) {
                    tolog += i.next().toString() + ", ";
                }
            }
            System.out.println(tolog);
        }
    }

    private static final String PROPERTIES = "cu.properties";

    /**
     * Loaded through openInputStream, so PC debug reads active/cu.properties from the classpath. A
     * read error prints the stack trace and returns empty properties, so every getProperty then
     * returns null.
     */
    private static Properties systemProperties() {
        Properties systemProperties = new Properties();
        try (InputStream propertiesStream = openInputStream(PROPERTIES)) {
            systemProperties.load(propertiesStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return systemProperties;
    }

    public byte getCpu() {
        return cpu;
    }

    /**
     * Uses log, so it may only be called after StartUp has created the logger.
     */
    public void setCpu(byte cpu) {
        this.cpu = cpu;
        this.log.adr.centrale = cpu;  //log information will get the centralunit in his address
        this.centraleList.setThisCentralUnitNumber(cpu);
    }

    /**
     * mailService is created by the 'G' line of local.ini; before that line has been read it is
     * null.
     */
    public void sendMail(MailMessage mailMessage) {
        mailService.scheduleNewMailToSend(mailMessage);
    }

    public void addCentralUnit(Centrale centralUnit) {
        this.centraleList.addCentralUnit(centralUnit);
    }

    public boolean centralUnitExists(byte centralUnitNumber) {
        return centraleList.centralUnitExists(centralUnitNumber);
    }

    public Centrale getCentralUnit(byte centralUnitNumber) {
        return centraleList.getCentralUnit(centralUnitNumber);
    }

    public Centrale[] getCentralUnits() {
        return centraleList.getCentralUnits();
    }

    public byte getCentralUnitCount() {
        return centraleList.getCentralUnitCount();
    }

    public byte[] getCentralUnitNumbers() {
        return centraleList.getCentralUnitNumbers();
    }

    public void clearCentralUnits() {
        centraleList.clearCentralUnits();
    }

    /**
     * Opens fileName through the two-argument form with an empty path prefix.
     */
    public static InputStream openInputStream(String fileName) throws FileNotFoundException {
        return openInputStream("", fileName);
    }

    /**
     * Same lookup as the two-argument openInputStream, but wraps the stream in a reader with the
     * given character set. An unknown charset throws UnsupportedEncodingException.
     */
    public static InputStreamReader openInputStream(String centralUnitPath, String fileName, String charSet) throws FileNotFoundException, UnsupportedEncodingException {
        InputStreamReader inputStream;

        if (TDSMain.cu.PCDebug) {
            // for debugging, nbt files are placed in the resourcces (in subdir "active")
            InputStream resourceStream = TDSCentrale.class.getClassLoader().getResourceAsStream(ACTIVE_NBT + fileName);

            if (resourceStream == null) {
                System.out.println("  CAUTION : For debugging, create an empty " + fileName + " file in the test resources directory (subdirectory 'active') of your Maven project");
                throw new FileNotFoundException("File " + fileName + " could not be found in the test resources directory (subdirectory 'active') of your Maven project");
            }
            inputStream = new InputStreamReader(resourceStream, charSet);
        } else {
            inputStream = new InputStreamReader(new FileInputStream(centralUnitPath + fileName), charSet);
        }

        return inputStream;
    }


    /**
     * In PC debug the name is looked up under active/ on the classpath and a missing resource
     * throws FileNotFoundException. On a unit, path and name are joined as one file path.
     */
    public static InputStream openInputStream(String centralUnitPath, String fileName) throws FileNotFoundException {
        InputStream inputStream;

        if (TDSMain.cu.PCDebug) {
            // for debugging, nbt files are placed in the resourcces (in subdir "active")
            inputStream = TDSCentrale.class.getClassLoader().getResourceAsStream(ACTIVE_NBT + fileName);

            if (inputStream == null) {
                System.out.println("  CAUTION : For debugging, create an empty " + fileName + " file in the test resources directory (subdirectory 'active') of your Maven project");
                throw new FileNotFoundException("File " + fileName + " could not be found in the test resources directory (subdirectory 'active') of your Maven project");
            }
        } else {
            inputStream = new FileInputStream(centralUnitPath + fileName);
        }

        return inputStream;
    }

    /**
     * In PC debug the resource must already exist under active/ so its URL can be turned into a
     * file; on a unit the name is a path relative to the working directory.
     */
    public static OutputStream openOutputStream(String fileName) throws FileNotFoundException {
        File file;

        if (TDSMain.cu.PCDebug) {
            // for debugging, nbt files are placed in the resourcces (in subdir "active")
            URL fileAsUrl = TDSCentrale.class.getClassLoader().getResource(ACTIVE_NBT + fileName);

            try {
                file = new File(fileAsUrl.toURI());
            } catch (URISyntaxException e) {
                System.out.println("  CAUTION : For debugging, create an empty " + fileName + " file in the test resources directory (subdirectory 'active') of your Maven project");
                throw new FileNotFoundException("File " + fileName + " could not be found in the test resources directory (subdirectory 'active') of your Maven project");
            }
        } else {
            file = new File(fileName);
        }

        return new FileOutputStream(file);
    }

}//End TDSCentrale
