/*
 * Runs the controller's life cycle. StartUp builds the long-lived services once: hardware IO
 * queues, logger, clock, service device, user table and network servers. Initialize loads the
 * configuration files into the devices and interfaces tables, programs and starts the interfaces
 * and launches the worker threads. Run then routes each bus input message to the interface
 * registered under its bus address until setReloadNBT or setServusNBT raises a flag, and the next
 * Initialize first stops every thread, device and interface and empties the tables. Devices are
 * keyed by TTAddress and interfaces by BusAddress, and the file readers fill and query them in a
 * fixed order.
 */
package Main;

import be.jalrovan.doip.airco.AircoInterface;
import be.jalrovan.doip.airco.MitsubishiDriver;
import be.jalrovan.doip.audioip.AudioInterface;
import be.jalrovan.doip.audioip.IPAudioDevice;
import be.jalrovan.doip.audioip.IPdeviceLib;
import be.jalrovan.doip.audioip.upnp.Discovery;
import be.jalrovan.doip.devices.AnalogSensor;
import be.jalrovan.doip.devices.AudSource;
import be.jalrovan.doip.devices.AudSourceIP;
import be.jalrovan.doip.devices.AudSourceUncontrolled;
import be.jalrovan.doip.devices.AudZone;
import be.jalrovan.doip.devices.AudZoneIP;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.Card;
import be.jalrovan.doip.devices.Clock;
import be.jalrovan.doip.devices.ClockLine;
import be.jalrovan.doip.devices.Condition;
import be.jalrovan.doip.devices.DimGroup;
import be.jalrovan.doip.devices.Dimmer;
import be.jalrovan.doip.devices.EnergyDevice;
import be.jalrovan.doip.devices.FanDimmer;
import be.jalrovan.doip.devices.FanFnc;
import be.jalrovan.doip.devices.FbButton;
import be.jalrovan.doip.devices.Flag;
import be.jalrovan.doip.devices.GMD;
import be.jalrovan.doip.devices.GlobalMood;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.IfElseFnc;
import be.jalrovan.doip.devices.LMD;
import be.jalrovan.doip.devices.LichtSensor;
import be.jalrovan.doip.devices.Message;
import be.jalrovan.doip.devices.MotionDetector;
import be.jalrovan.doip.devices.Motor;
import be.jalrovan.doip.devices.MotorController;
import be.jalrovan.doip.devices.MotorFnc;
import be.jalrovan.doip.devices.OledButton;
import be.jalrovan.doip.devices.OptFncSet;
import be.jalrovan.doip.devices.ProcesFnc;
import be.jalrovan.doip.devices.PulseSensor;
import be.jalrovan.doip.devices.RGBFnc;
import be.jalrovan.doip.devices.Relay;
import be.jalrovan.doip.devices.SecurityButton;
import be.jalrovan.doip.devices.Sensor;
import be.jalrovan.doip.devices.SerialDevice;
import be.jalrovan.doip.devices.ServiceDev;
import be.jalrovan.doip.devices.StepFunctie;
import be.jalrovan.doip.devices.TLM;
import be.jalrovan.doip.devices.TPBuzzer;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.TTFncSet;
import be.jalrovan.doip.devices.TTLogger;
import be.jalrovan.doip.devices.TempSensor;
import be.jalrovan.doip.devices.TimedFnc;
import be.jalrovan.doip.devices.TransFnc;
import be.jalrovan.doip.devices.VentilationFunction;
import be.jalrovan.doip.devices.VochtSensor;
import be.jalrovan.doip.devices.displays.DisplayBase;
import be.jalrovan.doip.devices.displays.LCD;
import be.jalrovan.doip.devices.displays.Oled;
import be.jalrovan.doip.devices.displays.ServusScreen;
import be.jalrovan.doip.devices.displays.TempDisplay;
import be.jalrovan.doip.devices.displays.TouchScreen;
import be.jalrovan.doip.ethernet.CentraleConnector;
import be.jalrovan.doip.ethernet.CentraleManager;
import be.jalrovan.doip.ethernet.CentraleServer;
import be.jalrovan.doip.ethernet.Server;
import be.jalrovan.doip.ethernet.ServerManager;
import be.jalrovan.doip.exceptions.FunctionSetParseException;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.interfaces.EthernetBusAddress;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceSearcher;
import be.jalrovan.doip.licenties.LicentieManager;
import be.jalrovan.doip.mail.SMTPMailExchanger;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSBus;
import be.jalrovan.doip.queue.TDSIOCommands;
import be.jalrovan.doip.queue.TDSIOQueue;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSInputQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSPCDebugIOQueue;
import be.jalrovan.doip.queue.TDSRelaisQueue;
import be.jalrovan.doip.queue.TDSUpdateQueue;
import be.jalrovan.doip.users.Group;
import be.jalrovan.doip.users.User;
import be.jalrovan.doip.users.UserGroupBase;
import be.jalrovan.doip.users.UserTable;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Methods here often reach shared state through the static TDSMain.cu rather than through this.
 * GetDevice reads the private devices field through it, so TDSMain.cu is of this class, and it has
 * to be set before StartUp runs, because StartUp already reads its DEBUG and log fields.
 */
public class TDSCentrale {
    /**
     * Written as the only line of the run file by writeVersion each time Initialize has finished
     * reading the configuration files.
     */
    public final static String version = "3.4.16";
    /**
     * True only while Initialize is running: it is set on entry and cleared as its last step.
     */
    public boolean mInit = false;
    /**
     * Enables debug-only behaviour in this class: it skips the bus start-up wait in readFile,
     * makes readLocal's first pass print stack traces and gates logActiveThreads. StartUp checks
     * TDSMain.cu.DEBUG instead for its own debug steps.
     */
    public boolean DEBUG = false;
    /**
     * When set, StartUp uses TDSPCDebugIOQueue with fixed type and serial values and creates no
     * relay queue or heartbeat thread. Hardware commands are skipped, and Initialize programs only
     * the interfaces on bus 5.
     */
    public boolean PCDebug = false; //running on a PC, without real centrale hardware
    /**
     * Only ever set to true in this class, by a G line of local.ini whose name field equals DEMO.
     */
    public boolean DEMO = false;
    /**
     * Highest bus number readConfig will store: valid numbers are 0 to 4, matching the five slots
     * of busses and busthreads.
     */
    private int maxAutobus = 4;
    /**
     * This controller's own number, taken from the C line of config.ini. Interfaces and parent
     * links are kept only for entries whose centrale equals it, so readConfig must run before
     * readLocal.
     */
    public byte cpu;
    /**
     * Header lines of the configuration files, kept as read. mSensFileVersion is written by both
     * readSensors and readCards, so it ends up holding the cards.ini value.
     */
    private String mFilename,mProsoftVersion,mFileVersion,mTableVersion, mClockFileVersion, mSensFileVersion;    
    /**
     * Indexed by bus number 0 to 4 and filled by the + lines of config.ini; empty slots stay null.
     * Ethernet interfaces use bus 5, which has no slot here.
     */
    public TDSBus[] busses = new TDSBus[5];
    /**
     * Keyed by TTAddress, so a later put with an equal address replaces the earlier device.
     */
    private Hashtable devices = new Hashtable(); //knows all functions, processed input messages, clocks, sensors, buttons,...
    /**
     * Keyed by BusAddress and holding only interfaces whose centrale equals cpu; Run, Initialize
     * and CloseTestInterfaces walk this table.
     */
    public Hashtable interfaces = new Hashtable(); //knows all interfaces, generates input for interface, processes output data, output messages
    /**
     * Other controllers from the M lines of config.ini, keyed by their Integer number. The table
     * is handed to CentraleManager, and readLocal creates one GMD per entry for each global mood.
     */
    public Hashtable centrales = new Hashtable();
    /**
     * Card entries appended by readCards; only the reload path of Initialize clears the list.
     */
    public ArrayList cards = new ArrayList();
    /**
     * Bus addresses of the interfaces that report a touch screen, rebuilt by readFile after all
     * files are parsed.
     */
    public ArrayList TouchScreens = new ArrayList();
    /**
     * Every audio zone created in readLocal's first pass, whether it is an IP zone or a bus zone.
     */
    public ArrayList AudZones = new ArrayList();
    /**
     * Created once in StartUp. It is also registered in devices and returned by GetCreateDevice
     * for function 53 number 3.
     */
    public UserTable users;
    /**
     * Drained by Run. The reload setters call breakit on it after raising their flag, and Run
     * treats a null pop as nothing to do.
     */
    public TDSInputQueue inputQueue = new TDSInputQueue(); //Messages that will be processed (specific addresses)
    /**
     * Worked by the updater thread, which Initialize starts at minimum priority and which the
     * reload path stops through NeedToStop.
     */
    public TDSUpdateQueue updateQueue = new TDSUpdateQueue();
    
    public TTMaintenance mSettingWriter;     

    /**
     * Built from the SMTP fields of the G line in local.ini and set back to null on reload, so it
     * stays null when that line is missing.
     */
    public SMTPMailExchanger mMailExchanger = null;
    
    /**
     * Run on the backup thread that Initialize starts and that the reload path stops.
     */
    public TDSBackupQueue mBackUp;
    public TDSIOQueue mIOQueue;
    /**
     * Created only on real hardware; readFile sets its mBeep flag and Initialize sends it a
     * command, both guarded by PCDebug.
     */
    public TDSIOCommands mIOCommands;
    
    /**
     * Shared by the two Server instances created in StartUp. Its own thread is started only at the
     * end of Initialize and stopped on reload, while the Server threads run for the whole process.
     */
    public ServerManager mServerMan;
    /**
     * The manager and the CentraleServer are created in StartUp. The manager thread and the
     * CentraleConnector are started by Initialize only when centrales is not empty.
     */
    public CentraleManager mCentraleMan;
    public CentraleServer mCentraleServer;
    public CentraleConnector mCentraleConnector;
    public Server mJalrovanServer;
    public Server mOpenServer;
    /**
     * Created once, stopped and restarted on each reload, and returned by GetDevice for function
     * 14.
     */
    public Clock mClock;
    /**
     * Returned by GetCreateDevice for function 53 number 2. Its delay comes from the G line, and
     * its output from a '-' line of type s that appears without a current device.
     */
    public ServiceDev mService;
    /**
     * Replaced by a new instance on each Initialize.
     */
    public MotorController mMotorController;
    
    /**
     * Run's loop ends as soon as either mReloadNBT or mServusNBT is true. Initialize clears both
     * at its end, and it runs TransmitServus only if one of them was set.
     */
    public boolean mReloadNBT = false;
    public boolean mServusNBT = false;
    /**
     * True until the first Initialize finishes. It selects between the first start, which waits
     * for the buses, and the reload path, which tears everything down.
     */
    public boolean mStarting = true;
    /**
     * Filled from /proc/driver/iocmd in StartUp on hardware; it stays null when that file is
     * missing or lacks the key.
     */
    public String mMacAddress = null;
    public String mSerieNummer = null;
    public String mType = null;
    /**
     * Exists only on hardware, so the reload path null-checks it before emptying it.
     */
    public TDSRelaisQueue relaisqueue;
    
    /**
     * The thread that called StartUp, raised to maximum priority.
     */
    private Thread mainThread; 
    private LicentieManager mLicManager;    
    /**
     * Worker threads kept so the reload path can stop and join them; each is null until it is
     * first started.
     */
    private Thread updater =null,backup=null,ServerManThread = null,JalrovanServerThread,OpenServerThread,CentraleManThread,CentraleThread,CentraleConnectionThread;
    /**
     * One thread per slot of busses, started by readConfig when the bus is created.
     */
    private Thread[] busthreads = new Thread[5];
    
    /**
     * Receives a fresh Vector of the interfaces on each Initialize; its list is set to null when
     * its thread is stopped on reload.
     */
    private InterfaceSearcher mInterfSearcher = new InterfaceSearcher();
    private Thread InterfUpdateThread;
     
    /**
     * Used in two ways. readConfig stores the time in milliseconds at which the buses were
     * created, and readFile then turns it into the remaining wait: 20000 minus the elapsed time.
     */
    private long mBusStartTimeOut = 0;
    /**
     * Created in StartUp before anything else logs through it.
     */
    public TTLogger log;
    
    public static IPdeviceLib mIrdb = new IPdeviceLib(); //library of IP audio devices
    /**
     * Created lazily by GetUPnPDiscovery and discarded on reload.
     */
    private Discovery mUPnPDiscoverer = null;
  
    
    /**
     * Builds, once and before Initialize, the objects that live for the whole process. These are
     * the logger, clock, service and user table that Initialize registers as devices, the IO
     * queues that feed input, and the listening servers. On hardware it also reads the MAC
     * address, serial number and board type from the driver's proc file.
     */
    public void StartUp()
    {
        if (TDSMain.cu.DEBUG) System.out.println("Entering startup routine");
        if(TDSMain.cu.DEBUG)
        {
            //debug: manual ramp made 5 times slower
            System.out.println("CHANGING MANUAL RAMP");
            System.out.println("CHANGING MANUAL RAMP");
            System.out.println("CHANGING MANUAL RAMP");
            System.out.println("CHANGING MANUAL RAMP");
            System.out.println("CHANGING MANUAL RAMP");
            // Index 16 of both ramp tables is multiplied in place, so the slower ramp lasts for
            // the life of the process.
            Globals.RampSpeeds100steps[16] *= 5;
            Globals.RampSpeeds255steps[16] *= 5;

        }
        mSettingWriter = new TTMaintenance();
        // readLicenses and the licence methods below use this manager. It is created once and only
        // cleared, never replaced, when files are read again.
        mLicManager = new LicentieManager();        
        mainThread = Thread.currentThread();
        mainThread.setPriority(Thread.MAX_PRIORITY);
        
        if (TDSMain.cu.DEBUG) System.out.println("creating backup ram");
        // The backup queue and the clock are created here, but their threads are only started by
        // Initialize.
        mBackUp = new TDSBackupQueue();
        if (TDSMain.cu.DEBUG) System.out.println("creating clock");
        mClock = new Clock();
        if (TDSMain.cu.DEBUG) System.out.println("creating logger");
        // The logger must exist before the hardware branch below logs through TDSMain.cu.log.
        log = new TTLogger();
        if (TDSMain.cu.DEBUG) System.out.println("creating service dev");
        mService = new ServiceDev();
        // The user table is created once; a reload clears it and readUsers refills it.
        users = new UserTable();

        if (!PCDebug)
        {        	
        	TDSMain.cu.log.Log(4, "Jalrovan MICROS+ Start at:" +  mClock.FullDateTime());
        	
        	// The heartbeat command thread starts first, at priority 7, so mIOCommands exists
        	// before readFile sets its beep flag and before Initialize sends its first command.
        	mIOCommands = new TDSIOCommands();
            mIOCommands.myThread = new Thread(mIOCommands,"Heartbeat (set leds, buzzer)");
            mIOCommands.myThread.setPriority(7);
            mIOCommands.myThread.start();
            // get serial nummer and type from kmod driver
            try
            {
                // Each line is split on '=' and only lines with exactly two parts count. For
                // instance 'sn= 42 ' sets mSerieNummer to '42'. Mac values are lower-cased, type
                // is parsed as an integer, and other keys are ignored.
                FileInputStream rx = new FileInputStream("/proc/driver/iocmd");
                BufferedReader buff = new BufferedReader(new InputStreamReader(rx));
                String line;
                StringTokenizer toktok;
                int type = 0;
                while ((line  = buff.readLine()) != null)
                {
                    if (line.length() > 0)
                    {
                        toktok = new StringTokenizer(line,"=");
                        if (toktok.countTokens() == 2)
                        {
                           String test = toktok.nextToken();
                           if (test.compareTo("mac") == 0)
                           {
                           	mMacAddress = toktok.nextToken().toLowerCase();
                           	TDSMain.cu.log.Log(4, " -> Mac-nummer is " +  mMacAddress );                     
                           }
                           else if (test.compareTo("sn") == 0)
                           {
                              mSerieNummer = toktok.nextToken().trim();
                              TDSMain.cu.log.Log(4, " -> Sn-nummer is " +  mSerieNummer );
                           }
                           else if (test.compareTo("type") == 0)
                           {
                        	   type = Integer.parseInt(toktok.nextToken().trim());
                           }
                        }
                    }
                }
                buff.close();
                rx.close();
                // Maps the numeric type to a name. 10200 gives TDS10200, while 10012 or no type
                // line at all (type stays 0) gives TDS10012; any other value leaves mType null.
                if (type == 10200)
                {
                	mType = "TDS10200";
                }
                else if (type == 0 || type == 10012)
                {
                	mType = "TDS10012";
                }

            } catch (java.io.IOException e)
            {
                // A missing or unreadable proc file is only logged; mac, serial and type keep the
                // values they had.
                TDSMain.cu.log.Log(2, "Problem reading iocmd module");
            }

            //start reading input from the hardware itself.
            mIOQueue = new TDSIOQueue();
            // The hardware reader thread runs at priority 3, below the heartbeat thread.
            Thread iothread = new Thread(mIOQueue, "iocmd reader");
            iothread.setPriority(3);
            iothread.start();


            //relaisqueue.emptyqueue() is called on reload
            relaisqueue = new TDSRelaisQueue();
            // Started at default priority. It is not stopped on reload; Initialize only empties
            // its queue.
            Thread relaisthread = new Thread(relaisqueue,"relais delay");
            relaisthread.start();

            
        }
        else
        {        		
            // The PC variant of the IO queue replaces the hardware reader, and the board type and
            // serial number get fixed values because no proc file is read.
            mIOQueue = new TDSPCDebugIOQueue();
            Thread iothread = new Thread(mIOQueue, "iocmd reader");
            iothread.setPriority(3);
            iothread.start();
			mType = "TDS10200";
			mSerieNummer = "141290268";
        }
        
        // Start servers
        mServerMan = new ServerManager();
        // Both servers share mServerMan and listen on ports 55956 and 55957; the boolean passed to
        // them differs.
        mJalrovanServer = new Server(mServerMan, 55956, true);
        mOpenServer = new Server(mServerMan, 55957, false);
        
        // Start server threads
        JalrovanServerThread = new Thread(mJalrovanServer, "JALROVAN server thread");
        // The listening threads start now, but the ServerManager thread that works with them is
        // started only at the end of Initialize.
        JalrovanServerThread.start();

        OpenServerThread = new Thread(mOpenServer, "Open server thread");
        OpenServerThread.start();

        // Start centrale-to-centrale servers
        mCentraleMan = new CentraleManager();
        // Listens on port 55958 from StartUp onward. The matching manager and connector threads
        // depend on the centrales that are read later from config.ini.
        mCentraleServer = new CentraleServer(mCentraleMan, 55958);
        
        // Start server threads
        CentraleThread = new Thread(mCentraleServer,"Centrale Thread");
        CentraleThread.start();
    	        
    }
    
    /**
     * Loads or reloads the whole configuration. On a reload it first stops and joins the worker
     * threads, halts and stops every device and interface, and empties the tables. It then
     * registers the fixed devices, reads the files, syncs the buses, and starts the clock,
     * service, updater and backup threads. Finally it reprograms and starts every interface and
     * launches the server manager and the interface searcher. The flags are cleared last so that
     * Run can loop again.
     */
    public void Initialize()
    {
        mInit = true;
        if (!PCDebug)
        {
            // Sends the fixed command string 3T0 to the command thread before anything else; this
            // is skipped in PC debug mode.
            TDSMain.cu.mIOCommands.DoCmd("3T0");
        }    	
        else System.out.println("OPGELET PC DEBUG, werkt niet op een echte centrale");
        
        // Everything in this block undoes a previous Initialize. On the first start it is skipped
        // because mStarting is still true.
        if (!mStarting) // Shutdown to reload NBTS
        {
            TDSMain.cu.log.Log(4, "Jalrovan DoIP shutting down before reboot at " + mClock.FullDateTime());
            // Clock and service threads stop first. Both are also in devices, so their Stop is
            // called again in the device loop below.
            mClock.Stop();
            mService.Stop();
            // Stop all threads
            
            if (ServerManThread != null && ServerManThread.isAlive())
    	    {
    	        // Each worker is stopped the same way: set its NeedToStop flag, interrupt it, and
    	        // join it with a timeout. If it is still alive afterwards, this is logged and the
    	        // reload goes on.
    	        try
    	        {            
                    mServerMan.NeedToStop = true;
    	            ServerManThread.interrupt();
                    // The timeout grows with the number of open connections, 15000 ms each, so
                    // three connections allow 45000 ms. With no connections the argument is 0, and
                    // Thread.join(0) waits without a time limit.
                    ServerManThread.join(15000 * mServerMan.mConnections.size());
    	            if (ServerManThread.isAlive()) TDSMain.cu.log.Log(3, "Server isn't stopped");
    	        }
    	        catch (Exception ee) {log.Log(3,"Problem to stop server thread");}
    	    }
            
            if (CentraleConnectionThread != null && CentraleConnectionThread.isAlive())
    	    {
    	        try
    	        {            
    	            mCentraleConnector.NeedToStop = true; 
    	            CentraleConnectionThread.interrupt();
                    CentraleConnectionThread.join(3000);
    	            if (CentraleConnectionThread.isAlive()) log.Log(3, "Centrale Connection Thread isn't stopped");            
    	            mCentraleConnector = null; //help garbage collector
    	        }
    	        catch (Exception ee) {log.Log(3, "Problem to stop Connection Thread");}
    	    }
    	    // The manager thread gets a fixed 10000 ms and the connector 3000 ms; the updater,
    	    // backup and interface searcher get 2000 ms each.
    	    if (CentraleManThread != null && CentraleManThread.isAlive())
    	    {
    	        try
    	        {            
    	            mCentraleMan.NeedToStop = true;
    	            CentraleManThread.interrupt();
                    CentraleManThread.join(10000);
    	            if (CentraleManThread.isAlive()) log.Log(3, "Centrale Server isn't stopped");
    	        }
    	        catch (Exception ee) {log.Log(3, "Problem to stop centrale server thread");}
    	    }
    	    if (updater != null && updater.isAlive())
    	    {
    	        try
    	        {            
    	            updateQueue.NeedToStop = true;
    	            updater.interrupt();
                    updater.join(2000);
    	            if (updater.isAlive()) TDSMain.cu.log.Log(3, "Updater isn't stopped");
    	        }
    	        catch (Exception ee) {TDSMain.cu.log.Log(3, "Problem to stop update thread");}
    	    }
    	    if (backup != null && backup.isAlive())
    	    {
    	        try
    	        {            
    	            mBackUp.NeedToStop = true;
    	            backup.interrupt();
                    backup.join(2000);
    	            if (backup.isAlive()) TDSMain.cu.log.Log(3, "Backup isn't stopped");
    	        }
    	        catch (Exception ee) {TDSMain.cu.log.Log(3, "Problem to stop backup thread");}
    	    }

    	    if (InterfUpdateThread != null && InterfUpdateThread.isAlive())
    	    {
    	        try
    	        {            
                    mInterfSearcher.mNeedToStop = true;
                    InterfUpdateThread.interrupt();
                    InterfUpdateThread.join(2000);
                    if (InterfUpdateThread.isAlive()) TDSMain.cu.log.Log(3, "Interface updater isn't stopped");
                    // The searcher's interface list is dropped here and rebuilt from the new table
                    // at the end of Initialize.
                    mInterfSearcher.mInterfaces = null;
    	        }
    	        catch (Exception ee) {TDSMain.cu.log.Log(3, "Problem to stop Interface updater thread");}
    	    }
            {
            	// Interfaces are stopped in two phases: PrepareStop on each one now, before any
            	// device is halted, and EnsureStopped after every device has been stopped.
            	Enumeration e = interfaces.elements();
            	while (e.hasMoreElements())
            	{
            		Interface tdsInterf = (Interface)e.nextElement();
            		tdsInterf.PrepareStop();
            	}
            }
            // The UPnP discoverer is stopped and forgotten; GetUPnPDiscovery builds a new one on
            // demand.
            if (mUPnPDiscoverer != null)
            {
                mUPnPDiscoverer.Stop();
                mUPnPDiscoverer = null;
            }
            //Start with halting all process functions
            {
	            // Every process function is flagged with mHalt before any device's Stop is called.
	            Enumeration e = devices.elements();
	            while (e.hasMoreElements())
	            {
	            	TTDevice dev = (TTDevice)e.nextElement();
	            	if (dev instanceof ProcesFnc)
	            	{
	            		((ProcesFnc)dev).mHalt = true;
	            	}
	            }
            }
            //Stopping the devices
            {
	            Enumeration e = devices.elements();
	            while (e.hasMoreElements())
	            {
	                TTDevice dev = (TTDevice) e.nextElement();
                    
                    // Every entry is stopped, including mClock, mService and users, which were
                    // registered in devices.
                    dev.Stop();
	            }
            }
            {
                Enumeration e = interfaces.elements();
                        
                while (e.hasMoreElements())
                {
                    Interface tdsInterf = (Interface)e.nextElement();
                    tdsInterf.EnsureStopped();
                }
            }
            // All bus queues, slot 0 included, are cleared. The buses themselves and their threads
            // keep running across reloads.
            for (int i=0;i<busses.length;i++)
            {
                if (busses[i] != null)                
                    busses[i].ClearQueue();
            }
            // The tables are emptied so readFile starts from nothing. centrales is not cleared
            // here, so its entries are replaced by key when config.ini is read again.
            AudZones.clear();
            devices.clear();
            interfaces.clear();
            cards.clear();
            users.clear();
            if(relaisqueue != null)
            	relaisqueue.emptyqueue();
            // Clearing the global function set keeps a stale one from being activated after
            // loading when the new local.ini defines none.
            Globals.mFncSet = null;
            
            mMailExchanger = null;
            System.gc();       	
        	
            TDSMain.cu.log.Log(4, "Jalrovan DoIP shut down before reboot at " +  mClock.FullDateTime() );
        }
        // A new motor controller is created on every Initialize.
        mMotorController = new MotorController();
        // The clock, service and user table are registered before any file is read. They share the
        // table with the configured devices and are stopped with them on the next reload.
        devices.put(mClock.GetAddress(),mClock);
        devices.put(mService.GetAddress(),mService);
        devices.put(users.GetAddress(),users);
        
        readFile();
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(0,"FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        
        writeVersion();
        // Screen files are transferred next, but only when Run ended because of one of the two
        // flags; on a first start both flags are normally still false.
        System.gc(); // to free unused data
        // transmit servus file
        if (mServusNBT || mReloadNBT) TransmitServus();
        if (!PCDebug) //Without connection to a real centrale
        {
        	//Send sync cmd to all buses
            TDSOutputMessage m = new TDSOutputMessage(null, (byte) 5, (byte)0);
            byte[] sendbfr = m.CreateMsg();
            // A group 5 message without an interface is built once and sent directly to buses 1 to
            // 4. Slot 0 is left out because the loop starts at 1.
            for (int i = 1; i < this.busses.length; i++)
            {
                if (busses[i] != null) busses[i].DirectSend(sendbfr);
            }
        }
        
        // Clocks are recalculated before the clock thread starts.
        mClock.RecalClocks();        
        mClock.Start(); //Thread
        mService.Start(); //Thread
        updater = new Thread(updateQueue, "updater");
        updater.start();
        // Both threads inherit the calling thread's priority and run at it until it is lowered
        // right after start.
        updater.setPriority(Thread.MIN_PRIORITY);
        backup = new Thread(mBackUp, "backup");
        backup.start();
        backup.setPriority(Thread.MIN_PRIORITY);
        // The manager always receives the freshly read table. Its thread and the connector are
        // started only when at least one other controller is configured, and NeedToStop is reset
        // because a reload had set it.
        mCentraleMan.mCentrales = centrales;
        if (centrales.size() > 0) 
        {
            mCentraleMan.NeedToStop = false;
            CentraleManThread = new Thread(mCentraleMan,"Centrale Manager Thread");
            CentraleManThread.start();
        	mCentraleConnector = new CentraleConnector(centrales, mCentraleMan);
        	CentraleConnectionThread = new Thread(mCentraleConnector,"Centrale Connection Thread");
        	CentraleConnectionThread.start();        
        }
        
        for(int i=0;i<busses.length;i++)
        {
            if (busses[i] != null) busses[i].WaitUntilEmpty(); //Wait until all messages are send to the modules
        }
        // Input that arrived during loading and syncing is discarded before the interfaces are
        // reprogrammed.
        inputQueue.ClearQueue();
        // Reprogram all interfaces
        try 
        {
        	Enumeration e = interfaces.elements();
        	while (e.hasMoreElements())
        	{
        		Interface tdsdev = (Interface) e.nextElement();
        		// In PC debug mode only interfaces on bus 5 are programmed.
        		if (PCDebug)
        	    {
                    if (tdsdev.GetAddress().bus == 5) tdsdev.ProgramInterface(true);
        	    }
        	    else
        	    {
                    tdsdev.ProgramInterface(true);
        	    }
        	}
            // A single 200 ms pause follows once all interfaces are programmed. An exception from
            // any ProgramInterface call skips the remaining interfaces and is only printed.
            Thread.sleep(200); //Gives the interfaces time to process the message
        }
        catch (Exception e) {e.printStackTrace();}

        // Globals.mFncSet comes from a '-' line of type a that appears while no device is selected
        // in local.ini. Once the interfaces are programmed, it is logged and activated with 255.
        if (Globals.mFncSet != null)
    	{
            TDSMain.cu.log.Log(5, "A;0,0,0;" + Globals.mFncSet.mOutp.GetAddress().GetLogString());
            Globals.mFncSet.Activate(255);       	
    	}

        //Initialize the devices of these function types
        {
            Enumeration e = devices.elements();
            while (e.hasMoreElements())
            {
                TTDevice dev = (TTDevice) e.nextElement();
                // Only devices whose function code is one of these twelve values are initialized
                // here. Each call is guarded, so one failing device does not stop the rest.
                switch(dev.GetAddress().fnc)
                {
                case 1:
                case 2:
            	case 3:
                case 9:
                case 15:
                case 20:
                case 30:
                case 31:
                case 51:
                case 53:
                case 54:
                case 103:
                    try
                    {
                        dev.Initialize();
                    }
                    catch (Exception eeeeeeeee) {eeeeeeeee.printStackTrace();}
                }
            }
        }
        // After another 200 ms pause every interface is started.
        try {Thread.sleep(200);} catch (Exception e) {}
        {
	        Enumeration e = interfaces.elements();
	        while (e.hasMoreElements())
	        {
	            Interface tdsdev = (Interface)e.nextElement();
	            tdsdev.Start();
	        }
        }
        //Create the Server Managers ServerManager thread        
    	ServerManThread = new Thread(mServerMan, "ServerManager Thread");
    	// A new ServerManager thread is created on each Initialize, because the reload path
    	// stopped the previous one.
    	ServerManThread.start();
    	// The searcher works on a snapshot Vector of the interfaces, sized to the table, not on
    	// the table itself.
    	mInterfSearcher.mInterfaces = new Vector(interfaces.size());
    	Enumeration i = interfaces.elements();
    	while (i.hasMoreElements()) mInterfSearcher.mInterfaces.add(i.nextElement());
        InterfUpdateThread = new Thread(mInterfSearcher, "Interface searcher");
        InterfUpdateThread.start();
        if (mStarting) TDSMain.cu.log.Log(4, "Jalrovan Micros+ running");
        else TDSMain.cu.log.Log(4, "Jalrovan Micros+ running again");

        // Clearing the flags last lets Run's loop run again after this Initialize.
        mStarting = false;
        mServusNBT = false;
        mReloadNBT = false;
        mInit = false;
    }

    /**
     * Blocks on inputQueue and dispatches messages until mReloadNBT or mServusNBT becomes true,
     * then returns to its caller.
     */
    public void Run()
    {
        TDSInputMessage m;
        while(!mReloadNBT && !mServusNBT)
        {
            m = inputQueue.pop();
            if (m != null)
            {
                // Group 24 messages whose first data byte is at most 8 are treated as coming from
                // address 0 on bus 0 of this controller. data[0] is a signed byte, so values 128
                // to 255 read as negative and also pass: 0xF0 is -16.
                if (m.group == 24 && m.data[0] <= 8)
                {
                    m.busaddress = new BusAddress((byte)0,(byte)0,cpu);
                }

                if(m.busaddress != null)
                {
                    // Messages from a bus address with no registered interface are logged, with
                    // the address shown unsigned, and dropped.
                    if(!interfaces.containsKey(m.busaddress))
                        TDSMain.cu.log.Log(1, "Interface not defined in nbt: " + UByte.ByteToShort(m.busaddress.address) + " (bus = " + m.busaddress.bus + ")");
                    else
                    {
                        Interface intf = (Interface)interfaces.get(m.busaddress);
                        if (intf != null) intf.ProcessInput(m);
                    }
                }
                else
                {
                    log.Log(1, "Received Message from invalid busaddress");
                }
            }
        }
    }

    /**
     * Overwrites the run file with the version string and a newline. A failure is logged only when
     * not in PC debug mode.
     */
    private void writeVersion()
    {
        try
        {
            FileOutputStream fo = new FileOutputStream("/jalrovan/jprosoft/jprosoft.run");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fo));
            bw.write(version);
            bw.newLine();
            bw.flush();
            bw.close();
            fo.close();
        }
        catch (Exception e)
        {
            if(!PCDebug)
                TDSMain.cu.log.Log(2, "Unable to create version file");
        }
    }

    /**
     * Reads every configuration file in dependency order. First come licences, then config.ini
     * (cpu, buses, other controllers), then the IP audio library that readLocal needs when linking
     * audio interfaces, then local.ini, which creates the interfaces and devices. After that come
     * the clock, sensor, card, speed, user and display files, which look devices up. On the first
     * start it then waits for the buses to finish starting and clears the queues.
     */
    private void readFile()
    {
        // The error counter starts from zero for every load.
        log.mErrorCnt = 0;
        if(!PCDebug)
            mIOCommands.mBeep = true;
        TDSMain.cu.log.Log(4,"DoIP Loading nbt files ...");

        try
        {
            readLicenses();
            readConfig();
            mIrdb.readIrdb();
    	    readLocal();
            readClocks();
            readSensors();
            readCards();
            readMitsubishi();
            readUsers();
            readOleds();
            // Touch screen addresses are collected only after local.ini has created the
            // interfaces.
            TouchScreens.clear();
        	{
            	Enumeration num = interfaces.elements();
            	while (num.hasMoreElements())
            	{
            		Interface intf = (Interface)num.nextElement();
            		if (intf.GetTouchScreen() != null)
            		{
            			TouchScreens.add(intf.GetAddress());
            		}
            	}
        	}
            for(int i=0;i<TDSCentrale.this.busses.length;i++)
            {
                if (TDSCentrale.this.busses[i] != null) TDSCentrale.this.busses[i].ClearInterfaceInfo();
            }
            if(mStarting)
            {
                // readConfig left the bus creation time here, so this computes the wait still
                // needed to reach 20000 ms: if loading took 6000 ms, the wait is 14000 ms. There
                // is no wait when the result is not between 0 and 20000, for instance when
                // config.ini was never parsed and the value was still 0, or in DEBUG mode.
                mBusStartTimeOut = 20000 - (System.currentTimeMillis() - mBusStartTimeOut);
                if (mBusStartTimeOut > 0 && mBusStartTimeOut < 20000 && !DEBUG)
                {
                    TDSMain.cu.log.Log(1, "BUS: Waiting " + mBusStartTimeOut + " milliseconds for busses to start");
                    Thread.sleep(mBusStartTimeOut);
                }
                else
                {
                    TDSMain.cu.log.Log(0, "BUS: System can start now");
                }
            }
            // Bus queues 1 to 4 and the input queue are cleared after the wait, dropping traffic
            // that arrived during loading.
            for (int i=1;i<busses.length;i++)
            {
                if (busses[i] != null)
                    busses[i].ClearQueue();
            }
            inputQueue.ClearQueue();

        }
        catch (Exception e)
        {
            // Each reader handles its own errors, so this mainly catches an interrupted wait. Any
            // step after the failing one is skipped.
            TDSMain.cu.log.Log(2, "Problem reading file: " + e.getMessage());
        }
        TDSMain.cu.log.Log(4,"Finished reading files");
    }

    /**
     * Clears the licence manager and reads its counter file, then adds one licence per L line of
     * the optional lics.ini. Those lines have the form 'L;code;signature'. Without the file, the
     * manager keeps only what it read from its counter file.
     */
    private void readLicenses()
    {
    	try {
	        mLicManager.ClearLicenties();
	        mLicManager.ReadCounterFile();
	        boolean endofFile;
	        File f = null;
			FileInputStream fr = null;
	        TTBufferedReader df = null;
			endofFile = false;
	        f = new File("lics.ini");
	        if(f.exists())
	        {
	            try
	            {
                    endofFile = false;
					fr = new FileInputStream("lics.ini");
					df = new TTBufferedReader(fr, false);
	                String nline = df.readLine();
                    // The file is expected to open and close with a TTHIF line. A wrong first line
                    // is logged but parsing continues; an empty file makes readLine return null,
                    // which fails here and is caught below.
                    if (nline.equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: " + "lics.ini" + " ...");
                    else                        TDSMain.cu.log.Log(2,"No nbt-file: " + "lics.ini" + "!");
	                while ( (nline = df.readLine()) != null)
	                {
	                    if (nline.length() > 0)
	                    {                        
                            // The closing TTHIF line ends the loop. Without it, the licences read
                            // so far stay and only a format error is logged.
                            if(nline.equals("TTHIF"))
                            {
                                endofFile = true;
                                break;
                            }
	                        char c = nline.charAt(0);
	                        switch (c)
	                        {
                            default:
                                break;
                            case 'L':
	                            String liccode, signature;
	                            StringTokenizer toktok = new StringTokenizer(nline,";");
	                            // The leading L token is skipped. A line with fewer than three
	                            // fields throws and ends the whole file at the handler below.
	                            toktok.nextToken();
	                            
	                            liccode = toktok.nextToken();
	                            signature = toktok.nextToken();
	                            mLicManager.AddLicentie(liccode,signature);
	                            break;
	                        }
	                    }
	                }
	                if (!endofFile) TDSMain.cu.log.Log(2, "No lics.ini file format");				
	            }
	            catch (Exception e)
	            {
					TDSMain.cu.log.Log(2, "lics.ini could not be read");				
				}
                if(df != null)
                {
					df.close();
					fr.close();
                }
	        }
    	} catch (IOException e) {
			TDSMain.cu.log.Log(2, "Error while reading lics.ini");
		}
    }
    
    //Reading of the config.ini file.
    private void readConfig()
	{
		// Parses config.ini, which must start with TTCIF, into cpu, centrales and busses. Lines
		// are space separated: C sets this controller's number, M adds another controller, and +
		// creates and starts a bus. Other lines are ignored, and this file has no closing marker.
		try {
			FileInputStream fr = null;
	        TTBufferedReader df = null;
			try
			{
				fr = new FileInputStream("config.ini");
				df = new TTBufferedReader(fr, false);
		        String nline = df.readLine();
                if (nline == null) TDSMain.cu.log.Log(2,"Empty config file: 'config.ini'");
                else if (nline.equals("TTCIF"))
                {
					TDSMain.cu.log.Log(4,"Parsing centrale-config-file 'config.ini' ...");
		            while ( (nline = df.readLine()) != null)
		            {
                        if ((nline.length() > 0) && (nline.charAt(0) == 'C'))   //CPU
	                	{
	                        // A C line has four tokens; for example 'C 2 a b' sets cpu to 2. The
	                        // last two tokens are read and discarded, so a shorter line throws and
	                        // ends the file at the RuntimeException handler.
	                        StringTokenizer toktok = new StringTokenizer(nline," ");
	                        toktok.nextToken(); //C
	                        cpu = (byte)Integer.parseInt(toktok.nextToken()); 
							TDSMain.cu.log.Log(4, " -> Centrale-nummer is " +  cpu);
	                        toktok.nextToken();
	                        toktok.nextToken();
	                	}
	                    else if ((nline.length() > 0) && (nline.charAt(0) == 'M')) //Other central units
	                	{
	                		try
	                		{
	                			// An M line needs six tokens: 'M number mac serial ip port'. A bad
	                			// or short line is logged and only that controller is skipped; a
	                			// repeated number replaces the earlier entry.
	                			StringTokenizer toktok = new StringTokenizer(nline," ");
	                			toktok.nextToken();
	                			int nr = Integer.parseInt(toktok.nextToken());
	                			String mac = toktok.nextToken();
	                			String sn = toktok.nextToken();
	                			String ipa = toktok.nextToken();
	                			int port = Integer.parseInt(toktok.nextToken());
	                			centrales.put(new Integer(nr), new Centrale(nr,mac,sn,ipa,port));
	                		}
	                		catch (Exception ce)
	                		{
	                			TDSMain.cu.log.Log(2,"Failed to read IP info for other central unit.");
	                		}
	                	}                			
	                    else if ((nline.length() > 0) && (nline.charAt(0) == '+')) // new bus
	                	{
	                        StringTokenizer toktok = new StringTokenizer(nline," ");
	                        // A + line needs at least four tokens, '+ number type name', and may
	                        // add a fifth token with the baud rate.
	                        if (toktok.countTokens() > 3)
	                        {
	                        	toktok.nextToken(); //'+'
	                        	int busno = Integer.parseInt(toktok.nextToken());
	                        	String bustype = toktok.nextToken();
	                        	String busname = toktok.nextToken();
	                            // A bus whose slot already holds one, as on a reload, where busses
	                            // is never emptied, is left as it is and its line is ignored.
	                            if(busno < 0 || busno > maxAutobus || TDSCentrale.this.busses[busno] == null)
	                            {
									TDSMain.cu.log.Log(4, " -> Adding " + bustype + " " +  busno + " " + busname );
									// Pauses of 100 ms before creating the bus and 200 ms after
									// starting its thread space out the start of successive buses.
									Thread.sleep(100);
	                            	TDSBus abus = new TDSBus(busname,(byte)busno);
		                            if((busno >= 0) && (busno <= maxAutobus))
		                            {
		                            	TDSCentrale.this.busses[busno] = abus;
		                            	TDSCentrale.this.busthreads[busno] = new Thread(abus, "busthread"+ busno);
		                            	TDSCentrale.this.busthreads[busno].start();
		                            }
									Thread.sleep(200);
	                            	if (toktok.hasMoreTokens())
	                        		{
	                        			// The baud rate is set only after the bus thread has
	                        			// started.
	                        			abus.SetBaudRate(Integer.parseInt(toktok.nextToken()));
	                        		}
	                            }
	                        }
	                	}
		            }	
	                // The time stamp is taken after all lines are read, and only when the header
	                // matched; readFile uses it to compute the start-up wait.
	                mBusStartTimeOut = System.currentTimeMillis();
	                TDSMain.cu.log.Log(0,"AUTOBUSSEN gestart");
                }
                else    TDSMain.cu.log.Log(2,"Parsing centrale-config-file 'config.ini' Wrong FORMAT!");

            }catch (RuntimeException e) {TDSMain.cu.log.Log(2, "config.ini could not be read");}
            if(df != null)
            {
			    df.close();
			    fr.close();
            }
		} catch (Exception e) {
			
			TDSMain.cu.log.Log(2, "Error while reading config.ini");
		}
		
    }

    //Reads the local.ini file. File contains information about the devices on the local. This file is generated by the GUI
    private void readLocal()
    {
        int linenr;
        String line =null;
        try
        {
            FileInputStream fr = null;
	        TTBufferedReader df = null;
	        boolean endofFile = false;
	        linenr = 0;
	        try
	        {
                fr = new FileInputStream("local.ini");
                linenr++;
                df = new TTBufferedReader(fr, true);

                line = df.readLine();
                // A wrong first line is logged, but the remaining header lines are still consumed
                // and parsing goes on.
                if (line.trim().equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: " + "local.ini" + " ...");
                else                            TDSMain.cu.log.Log(2,"No nbt-file: " + "local.ini" + "!");

                mFilename = df.readLine();
                linenr++;
                TDSMain.cu.log.Log(4,"Parsing nbt-file: file = " + mFilename);
                
				mProsoftVersion =  df.readLine();
				linenr++;
				mFileVersion =  df.readLine();
				linenr++;
				mTableVersion =  df.readLine();
				linenr++;
				// The sixth header line is read and ignored.
				df.readLine();
				linenr++;
	            //first pass: create interfaces, devices and functions
	            TTDevice newdev = null;
	            Interface newinterf = null;
	            while ( (line = df.readLine()) != null)
	            {
                    linenr++;
                    if (line.length() > 0)
                    {
                        if(line.trim().equals("TTHIF"))
                        {
                            endofFile = true;
                            break;
                        }
                        switch(line.charAt(0))
                        {
                        case 'I':
                            {
                                byte icent,ibus, iaddress;
                                StringTokenizer toktok = new StringTokenizer(line,";");
                                toktok.nextToken(); //'I'
                                int itype = Integer.parseInt(toktok.nextToken());
                                String iname = toktok.nextToken();
                                icent = (byte)Integer.parseInt(toktok.nextToken());
                                ibus = (byte)Integer.parseInt(toktok.nextToken());
                                if (itype == 240)
                                {
                                    ibus = 5;
                                }
                                iaddress = (byte)Integer.parseInt(toktok.nextToken());
                                newdev = null;
                                BusAddress ba = null;
                                // Bus 5 interfaces get an EthernetBusAddress and a class chosen by
                                // type: 45 and 49 build an AircoInterface, 240 an AudioInterface.
                                // Any other type gives no interface, so the + lines that follow
                                // are rejected as unexpected.
                                if (ibus == 5)
                                {
                                    ba = new EthernetBusAddress(ibus,iaddress,icent);
                                    switch(itype)
                                    {
                                    case 45:
                                    case 49:
                                        newinterf = new AircoInterface(itype,iname,(EthernetBusAddress)ba);
                                        break;
                                    case 240:
                                        newinterf = new AudioInterface(itype,iname,(EthernetBusAddress)ba);
                                        break;
                                    default:
                                        newinterf = null;
                                        TDSMain.cu.log.Log(2,"Unknown interface on Ethernet");
                                        break;
                                    }
                                }
                                else
                                {
                                    ba = new BusAddress(ibus,iaddress,icent);
                                    newinterf = new Interface(itype,iname,ba);
                                }
                                // Only interfaces of this controller are stored. An interface of
                                // another controller still becomes newinterf, so its devices are
                                // created and registered below under that controller's number.
                                if (icent == TDSCentrale.this.cpu && newinterf != null) interfaces.put(newinterf.GetAddress(), newinterf);
                                break;
                            }
                        case 'F':
                            {
                                // An F line, 'F;style;number;name[;extra]', ends any interface
                                // block. The style selects the class, and some styles read a
                                // centrale number, a flag or a message type from the extra tokens.
                                newinterf = null;

                                byte fstyle,cent;
                                short fnumber;
                                StringTokenizer toktok = new StringTokenizer(line,";");
                                toktok.nextToken();
                                fstyle = (byte)Integer.parseInt(toktok.nextToken());
                                fnumber = (short)Integer.parseInt(toktok.nextToken());
                                String fname = toktok.nextToken();
                                switch(fstyle)
                                {
                                case 3:
                                    newdev = new ProcesFnc(fname,fnumber);
                                    break;
                                case 4:
                                    newdev = new IfElseFnc(fname,fnumber);
                                    break;
                                case 60:
                                    newdev = new Condition(fname,fnumber);
                                    break;
                                case 5:
                                    newdev = new TimedFnc(fname,fnumber);
                                    break;
                                case 19:
                                    cent = (byte)Integer.parseInt(toktok.nextToken());
                                    newdev = new VentilationFunction(fname,fnumber,cent);
                                    break;
                                case 13:
                                    newdev = new DimGroup(fname,fnumber);
                                    break;
                                case 118:
                                    newdev = new StepFunctie(fname,fnumber,Boolean.parseBoolean(toktok.nextToken()));
                                    break;
                                case 8:
                                    newdev = new LMD(fname,fnumber,Boolean.parseBoolean(toktok.nextToken()));
                                    break;
                                case 9:
                                    newdev = new TLM(fname,fnumber,Boolean.parseBoolean(toktok.nextToken()));
                                    break;
                                case 12:
                                    newdev = new MotionDetector(fname,fnumber);
                                    break;
                                case 10:
                                    cent = (byte)Integer.parseInt(toktok.nextToken());
                                    boolean glob = Boolean.parseBoolean(toktok.nextToken());
                                    // A global mood becomes a GlobalMood on centrale 0 plus one
                                    // GMD per controller, numbered fnumber + 1000. Each GMD is a
                                    // child of the GlobalMood and a member of its function sets.
                                    // With fnumber 5, cpu 1 and other controllers 2 and 3, GMDs
                                    // numbered 1005 are registered on centrales 1, 2 and 3.
                                    if (glob)
                                    {
                                        newdev = new GlobalMood(fname,fnumber,(byte)0);
                                        GMD gm = new GMD(fname + ", GMD " + TDSCentrale.this.cpu,(short)(fnumber + 1000),TDSCentrale.this.cpu);
                                        devices.put(gm.GetAddress(), gm);
                                        gm.AddParent(newdev);
                                        newdev.AddFncSet(new TTFncSet(gm,(byte)-1,(byte)-1));
                                        Enumeration ee = centrales.elements();
                                        while (ee.hasMoreElements())
                                        {
                                            Centrale centr = (Centrale)ee.nextElement();
                                            gm = new GMD(fname + ", GMD " + centr.mNr,(short)(fnumber + 1000),(byte)centr.mNr);
                                            devices.put(gm.GetAddress(), gm);
                                            gm.AddParent(newdev);
                                            newdev.AddFncSet(new TTFncSet(gm,(byte)-1,(byte)-1));
                                        }
                                    }
                                    else
                                    {
                                        // A mood that is not global is a single GMD on the
                                        // centrale given in the line.
                                        newdev = new GMD(fname,fnumber,cent);
                                    }
                                    break;
                                case 15:
                                    cent = (byte)Integer.parseInt(toktok.nextToken());
                                     newdev = new Flag(fname,fnumber,cent);
                                     break;
                                case 54:
                                	// Message lines give the message type before the centrale,
                                	// unlike the other styles that carry a centrale.
                                	byte messType = Byte.parseByte(toktok.nextToken());
                                    cent = (byte)Integer.parseInt(toktok.nextToken());
                                    newdev = new Message(fname,cent,fnumber,messType); 
                                     break;
                                case -39:
                                	cent = (byte)Integer.parseInt(toktok.nextToken());
                                    newdev = new RGBFnc(fname,fnumber,cent);
                                	break;
                                case 21:
                                	cent = (byte)Integer.parseInt(toktok.nextToken());
                                	newdev = new EnergyDevice(cent,fname,fnumber);
                                    break;
                                case 11:
                                    newdev = new TransFnc(fname,fnumber);
                                    break;
                                case 6:
                                	cent = (byte)Integer.parseInt(toktok.nextToken());
                                    // The motor function number is cut to its low byte, so 300
                                    // becomes 44.
                                    newdev = new MotorFnc(fname,(short)(fnumber & 0xFF),cent);
                                    break;
                                case 7:
                                	newdev = new FanFnc(fname,fnumber);
                                    break;
                                default:
                                    log.Log(2, "Unknown function type: " + fstyle);
                                    break;
                                }
                                if (newdev != null) devices.put(newdev.GetAddress(), newdev);
                                break;
                            }
                        // A + line, 'index;style;number;name;...', adds a device to slot index of
                        // the current interface. If the number or name is missing, the error is
                        // logged and number 0 and an empty name are used.
                        case '+':
                            {
                                byte iindex, dstyle;
                                short dnumber=0;
                                if (newinterf == null)
                                {
                                    TDSMain.cu.log.Log(2, "local.ini: unexpected add line(" + linenr + ") : " + line);
                                    break;
                                }
                                String dname;
                                StringTokenizer toktok = new StringTokenizer(line,";");
                                toktok.nextToken(); //'+'
                                iindex = (byte)Integer.parseInt(toktok.nextToken());
                                dstyle = (byte)Integer.parseInt(toktok.nextToken());
                                dname = "";
                                try
                                {
                                    dnumber = (short)Integer.parseInt(toktok.nextToken());
                                    dname = toktok.nextToken();
                                }
                                catch (Exception err) {TDSMain.cu.log.Log(2, "Problem reading(1) local.ini (" + err.getMessage() + ") line (" + linenr +") : " + line);}
                                byte param;
                                switch(dstyle)
                                {
                                case 1:
                                    newdev = new Relay(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    break;
                                case 2:
                                {
                                	// A fan-dim setting of 0 gives a plain Dimmer; any other value
                                	// gives a FanDimmer that carries that setting.
                                	byte fanDimSetting = Byte.parseByte(toktok.nextToken());
                                	if(fanDimSetting == 0)
                                	{
                                		newdev = new Dimmer(newinterf.GetAddress().mCentrale,dname,dnumber,iindex);
                                	}
                                	else
                                	{
                                		newdev = new FanDimmer(newinterf.GetAddress().mCentrale,dname,dnumber,iindex,fanDimSetting);
                                	}
                                    break;
                                }
                                case -127:
                                    // Serial devices get index + 1 as their parameter and a number
                                    // cut to its low byte.
                                    param = (byte)(iindex+1);
                                    newdev = new SerialDevice(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFF),param);
                                    break;
                                case -41:
                                    // Screens, LCDs and displays are expected to carry the
                                    // interface address's hash as their number. A mismatch is
                                    // logged, but the device is still created.
                                    if (dnumber != newinterf.GetAddress().hashCode()) TDSMain.cu.log.Log(2, "Local.ini: GUI/SCREEN with wrong address");
                                    newdev = new ServusScreen(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    break;
                                case 20:
                                {
                                    // Sensors read a type and an optional chart index, which
                                    // defaults to 0, and keep only the low 12 bits of their
                                    // number, so 0x1234 becomes 0x234. The type picks the class: 2
                                    // VochtSensor, 3 to 5 LichtSensor, 1, 6, 101, 104 and 105
                                    // TempSensor, 7 and 102 AnalogSensor, 8 and 9 PulseSensor.
                                    byte type = (byte)Integer.parseInt(toktok.nextToken());
                                    byte chartIndex = 0;
                                    if (toktok.hasMoreTokens()) chartIndex = (byte)Integer.parseInt(toktok.nextToken());
                                    switch (type)
                                    {
                                    case 2:
                                        newdev = new VochtSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFFF), chartIndex);
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        newdev = new LichtSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFFF),type, chartIndex);
                                        break;
                                    case 6:
                                    case 101:
                                    case 104:
                                    case 105:
                                        newdev = new TempSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFFF),type,iindex, chartIndex);
                                        break;
                                    case 1:
                                        newdev = new TempSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFFF),type,iindex, chartIndex);
                                        break;
                                    case 7:
                                    case 102:
                                        newdev = new AnalogSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFFF),type, chartIndex);
                                        break;
                                    case 8:
                                    case 9:
                                        newdev = new PulseSensor(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFFF),type, chartIndex);
                                        break;
                                    default:
                                    	log.Log(2, "Sensor " + iindex + " on interf " + newinterf.name + ": Type unknow!");
                                    	break;
                                    }
                                    break;
                                }
                                case 52:
                                {
                                    // Buttons read four flags, skip two tokens, then read an
                                    // optional feedback flag that defaults to true when the token
                                    // is missing. With feedback, the interface is marked
                                    // hasFeedBack, and style 48 interfaces get an OledButton while
                                    // others get an FbButton. Without feedback a plain Button is
                                    // made.
                                    boolean key = Boolean.parseBoolean(toktok.nextToken());
                                    boolean rem = Boolean.parseBoolean(toktok.nextToken());
                                    boolean bis = Boolean.parseBoolean(toktok.nextToken());
                                    boolean inv = Boolean.parseBoolean(toktok.nextToken());
                                    toktok.nextToken();
                                    toktok.nextToken();
                                    boolean fbb;
                                    try
                                    {
                                        fbb = Boolean.parseBoolean(toktok.nextToken());
                                    }
                                    catch (Exception fbbe) {fbb = true;}
                                    if (fbb)
                                    {
                                        newinterf.hasFeedBack = true;
                                        if (newinterf.style == 48)
                                            newdev = new OledButton(newinterf.GetAddress().mCentrale,dname,dnumber,key,rem,bis,inv);
                                        else
		                                    newdev = new FbButton(newinterf.GetAddress().mCentrale,dname,dnumber,key,rem,bis,inv);
                                    }
		                            else newdev = new Button(newinterf.GetAddress().mCentrale,dname,dnumber,key,rem,bis,inv);

                                    break;
                                }
                                case 61:
                                {
                                    boolean bis = Boolean.parseBoolean(toktok.nextToken());
                                    boolean inv = Boolean.parseBoolean(toktok.nextToken());
                                    // Security buttons carry a zone number and a zone name after
                                    // their two flags.
                                    short znnr = Short.parseShort(toktok.nextToken());
                                    String znnm = toktok.nextToken();
                                    newdev = new SecurityButton(newinterf.GetAddress().mCentrale,dname,dnumber,bis,inv,znnr,znnm);
                                    break;
                                }
                                case 103:
                                {
                                    // Motors read a pulse time and a run time and also receive
                                    // their slot index.
                                    byte pulsetime = (byte)Integer.parseInt(toktok.nextToken());
                                    short runtime = Short.parseShort(toktok.nextToken());
                                    newdev = new Motor(newinterf.GetAddress().mCentrale,dname,dnumber,pulsetime,runtime,iindex);
                                    break;
                                }
                                case 18:
                                    if (dnumber != newinterf.GetAddress().hashCode()) TDSMain.cu.log.Log(2, "Local.ini: GUI/SCREEN with wrong address");
                                    newdev = new TouchScreen(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    break;
                                case 30:
                                    if (dnumber != newinterf.GetAddress().hashCode()) TDSMain.cu.log.Log(2, "Local.ini: LCD with wrong address");
                                    newdev = new LCD(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    break;
                                case 16:
                                    if (dnumber != newinterf.GetAddress().hashCode()) TDSMain.cu.log.Log(2, "Local.ini: OLED with wrong address");
                                    // For this device style, style 48 interfaces get an Oled and
                                    // style 54 interfaces a TempDisplay.
                                    if (newinterf.style == 48)
                                        newdev = new Oled(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    else if (newinterf.style == 54)
                                        newdev = new TempDisplay(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    break;
                                case 51:
                                    newdev = new TPBuzzer(newinterf.GetAddress().mCentrale,dname,dnumber);
                                    break;
                                case 31:
                                {
                                    // Audio zones read a kind and a parameter. On a style 240
                                    // interface, two more tokens, brand and model, pick the IP
                                    // device from the library. Every zone of either kind is also
                                    // added to AudZones.
                                    byte kind = (byte)Integer.parseInt(toktok.nextToken());
                                    param = (byte)Integer.parseInt(toktok.nextToken());
                                    if (newinterf.style == 240)//audio over ethernet
                                    {
                                        newdev = new AudZoneIP(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFF),kind,param);
                                        AddDeviceToAudioInterface((AudioInterface)newinterf, toktok.nextToken(), toktok.nextToken());
                                    }
                                    else newdev = new AudZone(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFF),kind,param);
                                    AudZones.add(newdev);
                                    break;
                                }
                                case 119:
                                {
                                    // Audio sources read brand, model, index and a controlled
                                    // flag, and use slot index + 1 as their parameter. On style
                                    // 240 interfaces, only index 0 gives an AudSourceIP linked to
                                    // the library device; any other index gives an
                                    // AudSourceUncontrolled.
                                    String brand = toktok.nextToken();
                                    String avtype = toktok.nextToken();
                                    byte index = Byte.parseByte(toktok.nextToken());
                                    boolean controlled = Boolean.parseBoolean(toktok.nextToken());
                                    param = (byte)(iindex+1);
                                    if (newinterf.style == 240)//audio over ethernet
                                    {
                                        if(index == 0)
                                        {
                                            newdev = new AudSourceIP(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFF), param,controlled);
                                            AddDeviceToAudioInterface((AudioInterface)newinterf, brand,avtype);
                                        }
                                        else
                                        {
                                            newdev = new AudSourceUncontrolled(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFF), param,controlled);
                                        }
                                    }
                                    else newdev = new AudSource(newinterf.GetAddress().mCentrale,dname,(short)(dnumber & 0xFF), param,controlled);
                                    break;
                                }
                                default:
                                    break;
                                }

                                if (newdev != null)
                                {
                                    // Parent links to the interface are made only for this
                                    // controller's interfaces.
                                    if (newinterf.GetAddress().mCentrale == TDSCentrale.this.cpu)
                                        newdev.AddParent(newinterf);
                                    // Buttons (style 52) enter the devices table only when
                                    // AddBtnToDevices agrees. Every device is still stored in its
                                    // interface slot, which the second pass uses to find buttons
                                    // left out of the table.
                                    if (dstyle != 52 || AddBtnToDevices(newdev))
                                        devices.put(newdev.GetAddress(), newdev);
                                    newinterf.SetDevice(iindex, newdev);
                                }
                                break;
                            }
                        default :
                            break;
                        }
                    }
                    else
                    {
                        newdev = null;
                        newinterf = null;
                    }
	            }	            
	            if (!endofFile) TDSMain.cu.log.Log(2, "No 'local.ini' file format");
                endofFile = false;
	        }catch (Exception e) {TDSMain.cu.log.Log(2, "Local.ini kon niet gelezen worden (" + linenr + "): " + line); if (TDSCentrale.this.DEBUG) e.printStackTrace();}
           	if(df != null)
           	{
           		df.close();
           		fr.close();
           	}
            System.gc();
            linenr = 0;
            try
	        {
                // The second pass reopens the file and skips the same six header lines.
                fr = new FileInputStream("local.ini");
                df = new TTBufferedReader(fr, true);
                line = df.readLine(); //TTHIF
                linenr++;

                line = df.readLine(); //file name
                linenr++;
                TDSMain.cu.log.Log(4,"Parsing nbt-file(2): file = " + mFilename);
                
				line =  df.readLine(); //prosoft version
				linenr++;
				line =  df.readLine(); //file version
				linenr++;
				line =  df.readLine(); //table version
				linenr++;
				line = df.readLine();
				linenr++;
	            //second pass: link function sets, options and settings to the created devices

	            TTDevice newdev = null;
	            // newdev is the device that the following o and - lines apply to; newinterf is the
	            // interface for + and o lines.
	            Interface newinterf = null;
	            while ( (line = df.readLine()) != null)
	            {
                    linenr++;
                    if (line.length() > 0)
                    {
                        if(line.equals("TTHIF"))
                        {
                            endofFile = true;
                            break;
                        }

                        switch(line.charAt(0))
                        {
                        case '+':
                        {
                            // In this pass a + line only selects an existing device. The number is
                            // masked exactly as in the first pass: low byte for styles -127, 31
                            // and 119, low 12 bits for style 20.
                            if (newinterf == null)
                            {
                                TDSMain.cu.log.Log(2, "local.ini: unexpected add line : " + line);
                                break;
                            }
                            StringTokenizer toktok = new StringTokenizer(line,";");
                            toktok.nextToken(); //'+'
                            byte iindex = (byte)Integer.parseInt(toktok.nextToken());
                            byte ostyle = (byte)Integer.parseInt(toktok.nextToken());
                            short onumber = 0;
                            try
                            {
                                onumber = (short)Integer.parseInt(toktok.nextToken());
                                toktok.nextToken();
                            }
                            catch (Exception e) {TDSMain.cu.log.Log(2, "Problem reading local.ini (" + e.getMessage() + ") line: " + line);}
                            switch (ostyle)
                            {
                            case -127:
                            case 31:
                            case 119:
                                onumber &= 0xFF;
                                break;
                            case 20:
                                onumber &= 0xFFF;
                                break;
                            default:
                                break;
                            }
                            // Buttons numbered above 4095 may be absent from devices (see
                            // AddBtnToDevices), so they are taken from the interface's button
                            // slot. Button 5000 in slot 3 is found under mButtons key 3.
                            if (ostyle == 52 && onumber > 4095)
                                newdev = (TTDevice)newinterf.mButtons.get(new Byte(iindex));
                            else
                                newdev = GetDevice(new TTAddress(newinterf.GetAddress().mCentrale,ostyle,onumber));
                            // A device that cannot be found is logged only for this controller's
                            // interfaces.
                            if (newdev == null && newinterf.GetAddress().mCentrale == cpu)
                                TDSMain.cu.log.Log(2, "local.ini Device don't exist at line : " + line + "hash=" + new TTAddress(newinterf.GetAddress().mCentrale,ostyle,onumber).hashCode());
                            break;
                        }
                        // The G line holds the global settings as positional tokens. The order
                        // here must match the file exactly, and several fields are read and
                        // ignored.
                        case 'G':
                        {
                            newdev = null;
                            StringTokenizer toktok = new StringTokenizer(line,";");
                            toktok.nextToken();
                            Globals.Verwarming = (byte) Integer.parseInt(toktok.nextToken());
                            Globals.Koeling = (byte) Integer.parseInt(toktok.nextToken());
                            // Both deltas are stored at five times the file value, so 4 becomes
                            // 20.
                            Globals.AnalogDelta = (short)(Integer.parseInt(toktok.nextToken()) * 5);
                            Globals.DeltaHeatCool = (short)(Integer.parseInt(toktok.nextToken()) * 5);
                            int VriesTempOldTDS = Integer.parseInt(toktok.nextToken());
                            // The file value is shifted by 466 and then scaled by 5: 0 gives 2330
                            // and -466 gives 0.
                            Globals.VriesTemp = (short)((VriesTempOldTDS + 466)*5);
                            Globals.HysHum = (byte) Integer.parseInt(toktok.nextToken());

                            Globals.HysLux = (byte) Integer.parseInt(toktok.nextToken());
                            Globals.OuptWait = (byte) Integer.parseInt(toktok.nextToken());
                            Globals.DlaLong = (byte) Integer.parseInt(toktok.nextToken());

                            Globals.FadeIn = (byte) Integer.parseInt(toktok.nextToken());
                            Globals.FadeOut = (byte) Integer.parseInt(toktok.nextToken());
                            boolean[] workdays = new boolean[7];

                            // Seven work-day flags follow; each is true only for the value 1.
                            for(int i = 0; i<7; i++)
                            {
                            	if(Integer.parseInt(toktok.nextToken()) == 1)
                            		workdays[i] = true;
                            	else
                            		workdays[i] = false;
					 		}
                            
                            mClock.mWorkDays = workdays;
                            Globals.AutoZomerTijd = Boolean.parseBoolean(toktok.nextToken());
                            String name = toktok.nextToken();
                            // A G line named DEMO switches DEMO on; nothing in this class switches
                            // it off again.
                            if (name.equals("DEMO"))
                            {
                            	TDSMain.cu.log.Log(4,"Running in DEMO Mode");
                            	DEMO = true;
                            }
                            toktok.nextToken();
                            toktok.nextToken();
                            toktok.nextToken();
                            toktok.nextToken();
                            toktok.nextToken();
                            // Six zeros are appended so the first six characters always exist.
                            // Each character is turned into its digit value, so '12' gives 1, 2,
                            // 0, 0, 0, 0; non-digit characters give values outside 0 to 9.
                            String IdCode = toktok.nextToken() + "000000"; //IdCode
                            Globals.IdCode[0] = (byte)(IdCode.charAt(0) - '0');
                            Globals.IdCode[1] = (byte)(IdCode.charAt(1) - '0');
                            Globals.IdCode[2] = (byte)(IdCode.charAt(2) - '0');
                            Globals.IdCode[3] = (byte)(IdCode.charAt(3) - '0');
                            Globals.IdCode[4] = (byte)(IdCode.charAt(4) - '0');
                            Globals.IdCode[5] = (byte)(IdCode.charAt(5) - '0');
                            mService.SetDelay(Integer.parseInt(toktok.nextToken()));
                            Globals.PcTime = Boolean.parseBoolean(toktok.nextToken());
							toktok.nextToken();
							Globals.BlinkOnError = Boolean.parseBoolean(toktok.nextToken());
							
							String smtpstr = toktok.nextToken();
							int smtpprt = Integer.parseInt(toktok.nextToken());
							String sendermail = toktok.nextToken();
							String sendername = toktok.nextToken();
							// A new mail exchanger is built from the server, port, sender address
							// and sender name tokens, replacing any earlier one.
							mMailExchanger = new SMTPMailExchanger(smtpstr,smtpprt,sendermail,sendername);

							// Logging is switched on or off from the file, and three tokens are
							// then skipped before the automatic sensor flag.
							log.EnableLogging = Boolean.parseBoolean(toktok.nextToken());
							toktok.nextToken();
							toktok.nextToken();
							toktok.nextToken();
							Globals.AutoSensorON = Boolean.parseBoolean(toktok.nextToken());
							break;
                        }
                        case 'I':
                        {
                            StringTokenizer toktok = new StringTokenizer(line,";");
                            toktok.nextToken(); //'I'
                            int itype = Integer.parseInt(toktok.nextToken());
                            toktok.nextToken();
                            byte icent = (byte)Integer.parseInt(toktok.nextToken());
                            byte ibus = (byte)Integer.parseInt(toktok.nextToken());
                            if (itype == 240)
                            {
                                ibus = 5;
                            }
                            byte iaddress = (byte)Integer.parseInt(toktok.nextToken());
                            if (icent == cpu)
                                newinterf = (Interface)interfaces.get(new BusAddress(ibus,iaddress,icent));
                            else
                                newinterf = new Interface(0,"",new BusAddress(ibus,iaddress,icent));
                            newdev = null;
                            break;
                        }
                        // A C line, 'C;index;r;g;b', sets a colour in Globals.mColors. An index
                        // outside the array, or a component outside 0 to 255 (which Color
                        // rejects), throws and ends the second pass.
                        case 'C':
                        {
                            StringTokenizer toktok = new StringTokenizer(line,";");
                            toktok.nextToken();
	                        int index1 = Integer.parseInt(toktok.nextToken());
	                        int r = Integer.parseInt(toktok.nextToken());
	                        int g = Integer.parseInt(toktok.nextToken());
	                        int b = Integer.parseInt(toktok.nextToken());
	                        Globals.mColors[index1] = new Color(r,g,b);
                            break;
                        }
                        // F lines select a function device. Only styles -39, 6, 10 and 19 carry a
                        // centrale in the line; the others are looked up on centrale 0. A global
                        // mood, created on centrale 0, is still found because GetDevice retries
                        // centrale 0 when the exact address misses.
                        case 'F': //functions
                        {
                        	newinterf = null;
                        	
                            byte fstyle,cent = 0;
                            short fnumber;
                            StringTokenizer toktok = new StringTokenizer(line,";");
                            toktok.nextToken();
                            fstyle = (byte)Integer.parseInt(toktok.nextToken());
                            fnumber = (short)Integer.parseInt(toktok.nextToken());
                            toktok.nextToken();
                            switch(fstyle)
                            {
                            case -39:
                            case 6:
                            case 10:
                            case 19:
                                cent = (byte) Integer.parseInt(toktok.nextToken());
                                break;
                            default:
                                break;
                            }
                            newdev = GetDevice(new TTAddress(cent,fstyle,fnumber));
                            break;
                        }
                        // An o line sets options of the current device, chosen by its function
                        // code. With no current device, it goes to the current interface unless
                        // that interface is a style 0 placeholder. Errors are logged per line.
                        case 'o':// device options
                            try
                            {
								if (newdev != null)
								{
		                            StringTokenizer toktok = new StringTokenizer(line,";");
		                            toktok.nextToken();
		                            switch (newdev.GetAddress().fnc)
		                            {
		                                case 3:
		                                    ((ProcesFnc)newdev).SetMode(Integer.parseInt(toktok.nextToken()));
		                                    ((ProcesFnc)newdev).SetOffAct(Integer.parseInt(toktok.nextToken()));
		                                    break;
		                                case 6:
		                                    ((MotorFnc)newdev).SetDla(Short.parseShort(toktok.nextToken()));
		                                    break;
		                                // After two skipped tokens, every remaining token is a
		                                // delay added in order.
		                                case 9:
		                                {
		                                	toktok.nextToken();
		                            		toktok.nextToken();
		                            		int temp = toktok.countTokens();
		                            		for (int i = 0; i < temp; i++)
		                            		{
		                            			((TLM)newdev).AddDla(Integer.parseInt(toktok.nextToken()));
		                            		}
		                                	break;
		                                }
		                                // Messages read a first and a second text. For e-mail
		                                // messages, '#' in the second text becomes CR LF and every
		                                // remaining token is a recipient. Otherwise all tokens but
		                                // the last are display keys, and the last is the beep
		                                // count.
		                                case 54:
		                                {
		                                	Message mesg = (Message)newdev;
		                                	mesg.SetText(toktok.nextToken(), 1);
		                                	if(mesg.mMessageType == Message.EMAIL)
		                                	{
		                                		mesg.SetText(toktok.nextToken().replaceAll("#", "\r\n"), 2);
		                                		int temp = toktok.countTokens();
		                                		for (int i = 0; i< temp; i++)
		                                		{
		                                			mesg.AddMailRecipient(toktok.nextToken());
		                                		}
		                                		break;
		                                	}
		                                	mesg.SetText(toktok.nextToken(), 2);
		                                	int temp = toktok.countTokens();
		                                	for (int i = 0; i < temp - 1; i++) //last value is the beep count
		                            		{
		                                		int nr = Integer.parseInt(toktok.nextToken());
		                                		if (nr != 0)
		                                		{
		                                			// A key whose bits 8 to 11 are below 5 names a local
		                                			// display: bits 12 to 15 give the centrale and the
		                                			// low 12 bits the number under function 30. Key
		                                			// 0x1203 gives centrale 1, number 0x203, and is
		                                			// linked only when cpu is 1. A key with a larger
		                                			// middle value, such as 0x1503, is passed to AddGui.
		                                			if (((nr & 0xF00) >> 8) < 5)
		                                			{
		                                				byte cen = (byte)((nr & 0xF000) >> 12);
		                                				short nmr = (short)(nr & 0xFFF);
		                                				if (cen == TDSCentrale.this.cpu)
		                                				{
		                                					DisplayBase lc = null;
		                                					try {lc = (DisplayBase)GetDevice(new TTAddress(cen,(byte)30,nmr));}
		                                					catch (Exception e) {}
		                                					if (lc != null)
		                                        			{
		                                						((Message)newdev).AddLcd(lc);
		                                        			}
		                                        			else TDSMain.cu.log.Log(2, "Local.ini kan LCD niet vinden, cen = " + cen + ", fnc = " + 30 + ", nr = " + nmr + ", key = " + nr+ ", Message = " + newdev.name);
		                                				}
		                                			}
		                                			else mesg.AddGui(nr);
		                                		}
		                            		}
		                                	((Message)newdev).SetBeeps(Integer.parseInt(toktok.nextToken()));
		                                	break;
		                                }
		                                case 60:
		                                {
		                                	// Every token is a logic value, passed together with
		                                	// its position counted from 0.
		                                	int teller = toktok.countTokens();
		                                	for(int i = 0; i < teller; i++)
		                                	{
		                                		int l = Integer.parseInt(toktok.nextToken());
		                                		((Condition)newdev).AddLogic(l,i);
		                                	}
		                                	break;
		                                }
		                                default:
		                            		// Other function codes receive the rest of the line
		                            		// through their own SetOptions.
		                            		newdev.SetOptions(toktok);
		                            		break;
		                            	case 7:
		                            		((FanFnc)newdev).SetSetting(Integer.parseInt(toktok.nextToken()));
		                            		((FanFnc)newdev).SetDla(Integer.parseInt(toktok.nextToken()));
		                            		break;
		                            	// Sensor options depend on the kind of sensor. Sensors
		                            	// passing the first check read heating action, cooling
		                            	// action and compensation. Type 6 reads system and zone,
		                            	// 101 the external properties, and 104 a system value and
		                            	// then the external properties. Type 7 reads signal,
		                            	// decimals, unit, minimum and maximum, and type 8 the
		                            	// pulse settings; any other type is only logged.
		                            	case 20:
		                            	{
		                            		Sensor sens = (Sensor)newdev;
		                            		if (sens.IsJalrovanTempSensor())
		                            		{
		                            			sens.mHAction = (byte)Integer.parseInt(toktok.nextToken());
		                            			sens.mCAction = (byte)Integer.parseInt(toktok.nextToken());
		                            			sens.mCompensation = (byte)Integer.parseInt(toktok.nextToken());
		                            		}
		                            		else if (sens.mType == 6)
		                            		{
		                            			sens.mSystem = (byte)Integer.parseInt(toktok.nextToken());
		                            			sens.mZone = (byte)Integer.parseInt(toktok.nextToken());
		                            		}
		                            		else if (sens.mType == 101) 
			                                	ReadExternalSensorProperties((TempSensor)sens, toktok);
		                            		else if (sens.mType == 104) 
		                                	{
		                            			sens.mSystem = (byte)Integer.parseInt(toktok.nextToken());
			                                	ReadExternalSensorProperties((TempSensor)sens, toktok);
			                                }
		                            		else if (sens.mType == 7)
		                            		{
		                            			AnalogSensor asens = (AnalogSensor)sens;
		                            			asens.mSignal = (byte)Integer.parseInt(toktok.nextToken());
		                            			asens.mDecimals = (byte)Integer.parseInt(toktok.nextToken());
		                            			asens.mUnit = toktok.nextToken();
		                            			asens.mMin = Float.parseFloat(toktok.nextToken());
		                            			asens.mMax = Float.parseFloat(toktok.nextToken());
		                            		}
		                            		else if (sens.mType == 8)
		                            		{
		                            			PulseSensor psens = (PulseSensor)sens;
		                            			psens.mPulsePerUnit = Integer.parseInt(toktok.nextToken());
		                            			psens.mDecimals = Byte.parseByte(toktok.nextToken());
		                            			psens.mUnit = toktok.nextToken();
		                            			psens.mRtUnit = toktok.nextToken();
		                            			psens.mShowRealTime = Boolean.parseBoolean(toktok.nextToken());
		                            			psens.mRtUnitsPerUnit = Integer.parseInt(toktok.nextToken());
		                            			psens.mTimeBase = Byte.parseByte(toktok.nextToken());
		                            		}
		                            		else
		                            		{
		                            			TDSMain.cu.log.Log(2, "Local.ini: Sensor type wrong for zone= " + sens.mZone);
		                            		}
		                            		break;
		                            	}
		                            	// Up to eight 'key;add' pairs fill the zone's inputs. Key
		                            	// bits 8 to 11 give the centrale and the low byte the
		                            	// source number under style 119, so 0x205 is source 5 on
		                            	// centrale 2. A bad pair is skipped silently and leaves
		                            	// that input unchanged.
		                            	case 31:
		                            	{
		                            		AudZone az = (AudZone)newdev;
		                            		int nr;
		                            		for (int i = 0; i <8; i++)
		                            		{
		                            			try
		                            			{
			                            			nr = Integer.parseInt(toktok.nextToken());
			                            			boolean add = Boolean.parseBoolean(toktok.nextToken());
			                            			if (add)
			                            			{
			                            				AudSource tmpaudsrc = ((AudSource)GetDevice(new TTAddress((byte)((nr & 0xF00) >> 8),(byte)119,(short)(nr & 0xFF))));
			                            				az.mInputs[i] = tmpaudsrc;
			                            				if (tmpaudsrc == null) log.Log(2, "AudSource " + nr + " not found");
			                            			}
		                            			}
		                            			catch (Exception e) {}
		                            		}
		                            		break;
		                            	}
		                        	}
								}
								else if (newinterf != null && newinterf.style != 0)
                                {
                                    StringTokenizer toktok = new StringTokenizer(line, ";");
                                    toktok.nextToken();
                                    newinterf.SetOptions(toktok);
                                }
                            }
                            catch(Exception e)
                            {
                                TDSMain.cu.log.Log(2, "Local.ini problem in 'o' line: " + line + " Error=" + e.getMessage() + " (" +  e.getCause() + ")");
                            }
                            break;
                        // A - line attaches a function set to the current device, tagged by the
                        // type character in its second field. The rest of the line is parsed by
                        // TTFncSet.CreateFncSet.
                        case '-':
                        {
                            StringTokenizer toktok = new StringTokenizer(line,";");
                            toktok.nextToken();
                            char type = toktok.nextToken().charAt(0);
                            TTFncSet fs = null;
                            try
                            {
                                fs = TTFncSet.CreateFncSet(toktok);
                            }
                            catch (FunctionSetParseException e)
                            {
                                // On a parse error, a temperature sensor keeps the partly built
                                // set carried by the exception; other devices drop it.
                                if (newdev instanceof TempSensor)
                                {
                                    fs = e.FncSet;
                                }
                                else
                                {
                                	//errors on function 30 of other centrales are not logged
                                	if (!(e.Fnc == 30 && e.Cen != cpu)) TDSMain.cu.log.Log(2,"local.ini unexpected Device at line : " + line);
                                }

                            }
                            if (fs != null)
                            {
                                if (newdev != null)
                                {
                                    // When the device accepts the set, the set's output device
                                    // gets a back link to this device and the set.
                                    if( newdev.AddFncSet(fs,type) )
                                    {
                                        if (fs.mOutp != null) fs.mOutp.AddParent(newdev,fs);
                                    }
                                    // a button acting on a sensor with action 92 is registered as window at that sensor
                                    try
                                    {
                                    	if(fs.mOutp.adr.fnc == 20 && fs.mAct == 92)
                                    	{
                                    		((Sensor)fs.mOutp).AddWindow((Button) newdev);
                                    	}
                                    } catch (Exception e)
                                    {
                                    	log.Log(2,"Local.ini = unable to add window to sensor");
                                    }
                                }
                                else
                                {
                                    // Outside any device block, type a sets the global function
                                    // set that Initialize activates, and type s sets the service
                                    // output.
                                    if (type == 'a') Globals.mFncSet = fs;
                                    else if (type == 's') mService.mOutp = fs;
                                }
                            }
                            break;
                        }
                        default :
                            break;
                        }
                    }
                    else
                    {
                        newdev = null;
                        newinterf = null;
                    }
	            }
	            if (!endofFile) TDSMain.cu.log.Log(2, "No 'local.ini' file format(2)");
	        }catch (Exception e) {TDSMain.cu.log.Log(2, "Local.ini could not be read (" + linenr + ") :" + e.getMessage() + " (" +  e.getCause() + ")"); e.printStackTrace(); }

            if(df != null)
            {
                df.close();
                fr.close();
            }
        }catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading local.ini");}
    }

     /**
      * Reads nine tokens in fixed order: zone, speed count, auto speed, the four Allow flags, auto
      * mode and step size. If any token is missing or malformed, fields read before it keep their
      * new values, auto mode is forced to true and step size to 10, and the sensor name is logged.
      */
     private void ReadExternalSensorProperties(TempSensor sens, StringTokenizer toktok)
     {
    	 if (sens == null) return;
    	 try
    	 {
	    	 sens.mZone = (byte)Integer.parseInt(toktok.nextToken());
	         sens.mSpeedCount = (byte)Integer.parseInt(toktok.nextToken());
	         sens.mExternalAutoSpeed = Boolean.parseBoolean(toktok.nextToken());
	         sens.AllowHeating = Boolean.parseBoolean(toktok.nextToken());
	         sens.AllowCooling = Boolean.parseBoolean(toktok.nextToken());
	         sens.AllowVentilation = Boolean.parseBoolean(toktok.nextToken());
	         sens.AllowDry = Boolean.parseBoolean(toktok.nextToken());
	         sens.mExternalAutoMode = Boolean.parseBoolean(toktok.nextToken());
	         sens.mStepSize = (byte)Integer.parseInt(toktok.nextToken());
    	 }
    	 catch (Exception e)
    	 {
    		 sens.mExternalAutoMode = true;
    		 sens.mStepSize = 10;
    		 log.Log(2,"Error while reading external sensor properties for: " + sens.name);
    	 }
     }
     
     /**
      * Decides whether a style 52 button goes into devices: numbers below 4096 always do, higher
      * ones only when the button is bistable. A non-bistable button numbered 5000 is reachable
      * only through its interface slot.
      */
     private boolean AddBtnToDevices(TTDevice newdev)
     {
         if (newdev.adr.number < 4096)
         {
             return true;
         }
         if (((Button)newdev).mBistable) return true;
         return false;
     }

     /**
      * Gives the audio interface the first library device whose brand and model both match
      * exactly; with no match, the interface is left unchanged.
      */
     private void AddDeviceToAudioInterface(AudioInterface ai, String brand, String type)
     {
         for (int i =0;i<mIrdb.mIPDeviceList.size();i++)
         {
            IPAudioDevice dev = (IPAudioDevice)mIrdb.mIPDeviceList.get(i);
            if (dev.brandname.equals(brand) && dev.modelname.equals(type))
            {
                ai.SetAVDevice(dev);
                break;
            }
         }
     }

    /**
     * Reads clocks.ini into clock lines on mClock. After the TTHIF header and a version line, each
     * K line gives the clock's centrale and number and a start as 'd/m/y h:m'. It then gives list
     * and repeat values and a target device (fnc, centrale, number) with action, level and option.
     * Days, a flag and a name may follow.
     */
    private void readClocks()
    {
        try
        {
			FileInputStream fr = null;
	        TTBufferedReader df = null;
	        String nline;
	        boolean endofFile;
	        try
	        {
	            endofFile = false;
				fr = new FileInputStream("clocks.ini");
				df = new TTBufferedReader(fr, true);
	            nline = df.readLine();
                if (nline.equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: " + "clocks.ini" + " ...");
                else
                {
                    TDSMain.cu.log.Log(2,"No clock-file: " + "clocks.ini" + "! ");
                    TDSMain.cu.log.Log(2,"No clock-file: " + "read: " + nline );
                }
				mClockFileVersion = df.readLine();
	            while ( (nline = df.readLine()) != null)
	            {
                    // Errors are caught per line, so one bad line does not stop the rest.
                    try
                    {
                        if (nline.length() > 0)
                        {
                            if(nline.equals("TTHIF"))
                            {
                                endofFile = true;
                                break;
                            }
                            char c = nline.charAt(0);
                            switch (c)
                            {
                            case 'K':
                                byte lijst, repC, repI, fnc, cen, act, lvl, opt, centr;
                                short ld,nr;
                                StringTokenizer toktok = new StringTokenizer(nline,";");
                                toktok.nextToken();
                                centr = (byte)Integer.parseInt(toktok.nextToken());
                                nr = Short.parseShort(toktok.nextToken());
                                String datestring = toktok.nextToken();
                                try
                                {
                                    StringTokenizer dtTok = new StringTokenizer(datestring," ");
                                    StringTokenizer dTok = new StringTokenizer(dtTok.nextToken(),"/");
                                    int day = Integer.parseInt(dTok.nextToken());
                                    int month = Integer.parseInt(dTok.nextToken());
                                    int year = Integer.parseInt(dTok.nextToken());
                                    StringTokenizer tTok = new StringTokenizer(dtTok.nextToken(),":");
                                    int hour = Integer.parseInt(tTok.nextToken(":"));
                                    int minute = Integer.parseInt(tTok.nextToken(":"));
                                    lijst = (byte)Integer.parseInt(toktok.nextToken());
                                    repC = (byte)Integer.parseInt(toktok.nextToken());
	                                repI = (byte)Integer.parseInt(toktok.nextToken());
	                                fnc = (byte)Integer.parseInt(toktok.nextToken());
	                                cen = (byte)Integer.parseInt(toktok.nextToken());
	                                ld = (short) Integer.parseInt(toktok.nextToken());
	                                act = (byte)Integer.parseInt(toktok.nextToken());
	                                lvl = (byte)Integer.parseInt(toktok.nextToken());
	                                opt = (byte)Integer.parseInt(toktok.nextToken());
  									
  									// Lines that end after the option field keep these defaults.
  									byte days = 127; 	//all days on by default
  									boolean uc = false;
  									String name = "";
  									if(toktok.hasMoreTokens())
									{
										days = Byte.parseByte(toktok.nextToken());
									}
									if(toktok.hasMoreTokens())
									{
									    uc = Boolean.parseBoolean(toktok.nextToken());
									}
									if(toktok.hasMoreTokens())
									{
										name = toktok.nextToken();
									}
                                    try
                                    {
                                        // A clock line whose device is not found is logged and
                                        // skipped; the break only leaves the switch for this line.
                                        TTDevice clkdev = GetDevice(new TTAddress(cen,fnc,ld));
                                        
                                        if (clkdev == null)
                                        {
                                        	log.Log(1, "Clock: device is not available => fnc=" + fnc + " ld=" + ld + " act=" + act + " lvl=" + lvl + " opt=" + opt);
                                        	break;
                                        }
                                        OptFncSet fs = new OptFncSet(clkdev,act,lvl,opt);
                                        ClockLine lijn = new ClockLine(year,month,day,hour,minute,lijst,repC,repI,fs,centr,nr,days,uc,name);
                                        mClock.AddClockLine(lijn);
                                    }
                                    catch (Exception e) {TDSMain.cu.log.Log(2, "Unexpected device in Clockline device: " + fnc + " " + ld);}
                                }
                                catch(Exception e) {TDSMain.cu.log.Log(2,"Can not parse: " + datestring + " error=" + e.getMessage());}
                                break;
                            default :
                                break;
                            }
                        }
                    } catch (Exception e) {TDSMain.cu.log.Log(2, "Failed to read clock line: " + nline);}
	            }
	            if (!endofFile) TDSMain.cu.log.Log(2, "No clock.ini file format");
	        }catch (RuntimeException e) {TDSMain.cu.log.Log(2, "clocks.ini could not be read");}
           	if(df != null)
           	{
           		df.close();
           		fr.close();
           	}
        } catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading clocks.ini");}
    }

    /**
     * Applies set points from sensors.ini to the sensors created by readLocal. An S line starts
     * with a key whose bits 12 to 15 are the centrale and whose low 12 bits are the number under
     * function 20. Key 0x2034 means sensor 0x034 on centrale 2. Temperature sensors then read day,
     * standby, night and night-cool values, and other sensors read day and night.
     */
    private void readSensors()
    {
        try
        {
			FileInputStream fr = null;
	        TTBufferedReader df = null;
	        String nline;
	        boolean endofFile;
	        try
	        {
	            endofFile = false;
				fr = new FileInputStream("sensors.ini");
				df = new TTBufferedReader(fr, false);
	            nline = df.readLine();
				if (nline.equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: " + "sensors.ini" + " ...");
				else                    TDSMain.cu.log.Log(2,"No nbt-file: " + "sensors.ini" + "!");
	        	mSensFileVersion = df.readLine();
	            while ( (nline = df.readLine()) != null)
	            {
	                if (nline.length() > 0)
	                {
	                    if(nline.equals("TTHIF"))
	                    {
	                        endofFile = true;
	                        break;
	                    }
	                	
	                    char c = nline.charAt(0);
	                    switch (c)
	                    {
	                    case 'S':

	                        StringTokenizer toktok = new StringTokenizer(nline,";");
	                        toktok.nextToken();
	                        int val = Integer.parseInt(toktok.nextToken());
	                        short dnumber = (short)(val & 0xFFF);
	                        byte cen = (byte)((val & 0xF000) >> 12);
	                        try
	                        {
								// A missing sensor, or a device that is not a Sensor, throws here
								// and is logged with the key's parts.
								Sensor sens = ((Sensor)GetDevice(new TTAddress(cen,(byte)20,dnumber)));
								if(sens.IsTempSensor())
								{
									sens.mDay = Short.parseShort(toktok.nextToken());
									sens.mStandby = (byte)Integer.parseInt(toktok.nextToken());
									sens.mNight = Short.parseShort(toktok.nextToken());
									sens.mNightCool = Short.parseShort(toktok.nextToken());
								}
								else
								{
									sens.mDay = Short.parseShort(toktok.nextToken());
									sens.mNight = Short.parseShort(toktok.nextToken());
								}
	                        }
	                        catch (Exception e) {TDSMain.cu.log.Log(2, "Unexpected Sensor: cen = " + cen + ", nr = " + dnumber);}
	                        break;
	                    default :
	                        break;
	                    }
	                }
	            }
	            if (!endofFile) TDSMain.cu.log.Log(2, "No sensor.ini file format");
	        }catch (RuntimeException e) {TDSMain.cu.log.Log(2, "sensors.ini could not be read");}
            if(df != null)
            {
               	df.close();
               	fr.close();
            }
        } catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading sensors.ini");}
    }

    /**
     * Appends one Card per C line of cards.ini, in the form
     * 'C;number;reader;centrale;bus;input;name'. The list is not cleared here; on reload,
     * Initialize clears it first.
     */
    private void readCards()
    {
        try
        {
            FileInputStream fr = null;
	        TTBufferedReader df = null;
            String nline;
            boolean endofFile;
	        try
	        {
	            endofFile = false;
				fr = new FileInputStream("cards.ini");
				df = new TTBufferedReader(fr, true);
	            nline = df.readLine();
				if (nline.equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: " + "cards.ini" + " ...");
				else                    TDSMain.cu.log.Log(2,"No nbt-file: " + "cards.ini" + "!");
	        	// The second line lands in mSensFileVersion, replacing the value readSensors
	        	// stored.
	        	mSensFileVersion = df.readLine();
	            while ( (nline = df.readLine()) != null)
	            {
	                if (nline.length() > 0)
	                {
	                    if(nline.equals("TTHIF"))
	                    {
	                        endofFile = true;
	                        break;
	                    }
	                	
	                    switch (nline.charAt(0))
	                    {
	                    case 'C':
	                        StringTokenizer toktok = new StringTokenizer(nline,";");
	                        toktok.nextToken();
	                        int dnumber = Integer.parseInt(toktok.nextToken());
	                        byte reader = (byte)Integer.parseInt(toktok.nextToken());
	                        byte cen = (byte)Integer.parseInt(toktok.nextToken());
	                        byte bus = (byte) Integer.parseInt(toktok.nextToken());
	                        byte input = (byte) Integer.parseInt(toktok.nextToken());
	                        String name = toktok.nextToken();
	                        Card c = new Card(dnumber, reader, cen, bus, input, name);
	                        cards.add(c);
	                        break;
	                    default :
	                        break;
	                    }
	                }
	            }
	            if (!endofFile) TDSMain.cu.log.Log(2, "No card.ini file format");
	        }
	        catch (Exception e)
	        {
	            // Any error, including a short C line, ends the file here; cards already added
	            // stay.
	            TDSMain.cu.log.Log(2, "cards.ini could not be found");
	        }
            if(df != null)
            {
	           	df.close();
	           	fr.close();
            }
        } catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading cards.ini");}
    }

    /**
     * Reads an optional speed file. Each line of the form 's;code;value' with code 97, 98 or 99
     * sets the driver class's static SPEEDLOW, SPEEDMED or SPEEDHIGH string. Because these are
     * static, values persist across reloads unless a new file overrides them.
     */
    private void readMitsubishi()
    {
        try
        {
            FileInputStream fr = null;
	        TTBufferedReader df = null;
	        String nline;
	        boolean endofFile;
	        try
	        {
                // A missing file is skipped without any log message.
                File mistuf = new File("mitsubishi.ini");
                if (mistuf.exists())
                {
    	            endofFile = false;
    				fr = new FileInputStream(mistuf);
    				df = new TTBufferedReader(fr, false);
    	            nline = df.readLine();
    				if (nline.equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: misubishi.ini ...");
    				else                    TDSMain.cu.log.Log(2,"No nbt-file: mitsubishi.ini!");
    	            while ( (nline = df.readLine()) != null)
    	            {
	                    if (nline.length() > 0)
	                    {
	                        if(nline.equals("TTHIF"))
	                        {
	                            endofFile = true;
	                            break;
	                        }
	                    	
	                        char c = nline.charAt(0);
	                        switch (c)
	                        {
	                        case 's':
	                            StringTokenizer toktok = new StringTokenizer(nline,";");
	                            toktok.nextToken();
	                            int tt = Integer.parseInt(toktok.nextToken());
	                            String mistu = toktok.nextToken();
	                            switch (tt)
	                            {
	                            case 97:
	                                MitsubishiDriver.SPEEDLOW = mistu;
	                                break;
	                            case 98:
	                            	MitsubishiDriver.SPEEDMED = mistu;
	                                break;
	                                
	                            case 99:
	                                MitsubishiDriver.SPEEDHIGH = mistu;
	                                break;
	                            default :
	                                break;
	                            }
	                            break;
	                            
	                        	
	                        default :
	                            break;
	                        }
	                    }
    	            }
    	            if (!endofFile) TDSMain.cu.log.Log(2, "No mitsubishi.ini file format");
                }
            }
            catch (Exception e) {TDSMain.cu.log.Log(2, "mitsubishi.ini could not be read");}
           	if(df != null)
           	{
           		df.close();
           		fr.close();
           	}
        } catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading mitsubishi.ini");}
    }

    /**
     * Fills the user table from users.ini. g lines add groups with id, name and hash, u lines add
     * users, and e lines add an e-mail address to the table itself. Any other line goes to the
     * most recent group or user through ProcessNbtLine; before the first g or u line, such lines
     * are ignored.
     */
    private void readUsers()
    {
        try
        {
			FileInputStream fr = null;
            TTBufferedReader df = null;
            String nline;
            boolean endofFile;
            try
            {
                endofFile = false;
                fr = new FileInputStream("users.ini");
                df = new TTBufferedReader(fr, true);
                nline = df.readLine();
                if (nline.equals("TTHIF")) TDSMain.cu.log.Log(4,"Parsing nbt-file: " + "users.ini" + " ...");
                else                    TDSMain.cu.log.Log(2,"No nbt-file: " + "users.ini" + "!");
                UserGroupBase currentUser = null;
                while ( (nline = df.readLine()) != null)
                {
                    if (nline.length() > 0)
                    {
                        if(nline.equals("TTHIF"))
                        {
                            endofFile = true;
                            break;
                        }
                        StringTokenizer toktok = new StringTokenizer(nline,";");
                        String type = toktok.nextToken();
                        switch (type.charAt(0))
                        {
                        case 'g':
                        {
                        	short id = Short.parseShort(toktok.nextToken());
                        	String name = toktok.nextToken();
                        	String hash = toktok.nextToken();
                        	Group g = new Group(id, name, hash);
                        	users.AddGroup(g);
                        	currentUser = g;
                            break;
                        }
                        case 'u':
                            short id = Short.parseShort(toktok.nextToken());
                            String name = toktok.nextToken();
                            User u = new User(id, name);
                            users.AddUser(u);
                            currentUser = u;
                            break;
                        case 'e':
                        	users.AddEmail(toktok.nextToken());
                        	break;
                        default :
                        	if (currentUser != null)
                        	{
                        		currentUser.ProcessNbtLine(type.charAt(0),toktok);
                        	}
                            break;
                        }
                    }
                }
                if (!endofFile) TDSMain.cu.log.Log(2, "No user.ini file format");
            }
            catch (Exception e)
            {
                // Any error, including an empty file, ends reading; groups and users already added
                // stay.
                TDSMain.cu.log.Log(2, "users.ini could not be found");
                e.printStackTrace();
            }

            if(df != null)
            {
                df.close();
                fr.close();
            }
        } catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading users.ini");}
    }

    /**
     * Loads display image checksums from a directory of per-display folders. A first loop reads
     * the shared bitmap list's s line into sums, where sums[k] belongs to picture k + 1. A second
     * loop treats every other entry as a display folder whose name after the fifth character is
     * its key, and copies page, image and total checksums from its file into the matching Oled.
     */
    private void readOleds()
    {
        try
        {
			FileInputStream fr = null;
            TTBufferedReader df = null;

            
            File dirs = new File("aurus");
        	if(dirs.exists())
        	{
        		TDSMain.cu.log.Log(4,"Parsing nbt-file: AURUS-OLED information");
        	 	// File.list gives the entry names in no guaranteed order, so the bitmap sums are
        	 	// read in a separate loop before any display folder.
        	 	String [] aurusDirs = dirs.list(); //entries of the aurus directory
                int [] sums = null;
        	 	for(int i = 0; i<aurusDirs.length; i++)
        	 	{ 
        	 		try
        	 		{
        	 		    if(aurusDirs[i].equals("aurus_bmp"))
        	 		    {
        	 		    	//read bmp file
        	 		    	fr = new FileInputStream("aurus/aurus_bmp/bmp.cfg");
        	 		    	df = new TTBufferedReader(fr, false);
        	 		        String line;
        	 		        StringTokenizer toktok;
        	 		        //load line
        	 		        while ((line = df.readLine()) != null)
        	 		        {
        	 		            if (line.length() > 0)
        	 		            {
        	 		                toktok = new StringTokenizer(line,";");
        	 		                toktok.nextToken();
        	 		                switch (line.charAt(0))
        	 		                {
        	 		                case 's':
        	 		                	// The s line's token count sets the number of pictures; a
        	 		                	// later s line replaces the array.
        	 		                	sums = new int[toktok.countTokens()]; //amount of pictures
			                            for(int j = 0; j< sums.length;j++)
			                            {
			                            	sums[j] = Integer.parseInt(toktok.nextToken());
			                            }
        	 		                	break;
        	 		                default:
        	 		                	break;
        	 		                }
        	 		            }
        	 		        }
        	 		        df.close();
        	 		        fr.close();
        	 		    }
        	 		    
        	 		}catch(Exception e){TDSMain.cu.log.Log(2,"Failed to read aurus_bmp/bmp.cfg");}
        	 	}
        	 	
        	 	for(int i = 0; i<aurusDirs.length; i++)
        	 	{ 
        	 		if(!aurusDirs[i].equals("aurus_bmp"))
        	 		{
        	 			try
	        	 		{
	        	 		    // The folder key is parsed as a decimal number, of which bits 12 to 15
	        	 		    // are the centrale and the low 12 bits the number under function 30.
	        	 		    // The suffix 4660 (0x1234) means display 0x234 on centrale 1. A name
	        	 		    // that does not parse, or a function 30 device that is not an Oled,
	        	 		    // throws a RuntimeException that is caught below.
	        	 		    int nr = Integer.parseInt(aurusDirs[i].substring(5));
	        	 		    //get device from adres in name
	        	 		    Oled oled = (Oled)GetDevice(new TTAddress((byte)((nr & 0xF000) >> 12),(byte)30,(short)(nr & 0xFFF)));
	        	 		    // A display that is not found is logged with the key split into bus,
	        	 		    // bits 8 to 11, and address, the low byte.
	        	 		    if(oled != null)
	        	 		    {
		        	 		    fr = new FileInputStream("aurus/" + aurusDirs[i] + "/aurus.cfg");
		        	 		    df = new TTBufferedReader(fr, false);
		        	 		    
		        	 		    String line;
		        	 		    StringTokenizer toktok;
		        	 		    //load line
		        	 		    while ((line = df.readLine()) != null)
		        	 		    {
		        	 		        if (line.length() > 0)
		        	 		        {
		        	 		            toktok = new StringTokenizer(line,";");
		        	 		            toktok.nextToken();
		        	 		            switch (line.charAt(0))
		        	 		            {
		                                case 'p':
		                                	oled.mPageCount = (byte)Integer.parseInt(toktok.nextToken());
		                                	
		                                	// At most eight page sums are read after the page
		                                	// count; any that are missing keep their old values.
		                                	for(int j = 0; j<8; j++)
		                                	{
		                                		if(toktok.hasMoreTokens())
		                                		oled.mPageSums[j] = Integer.parseInt(toktok.nextToken());
		                                	}
		                                	
		                                	break;
		                                    
		        	 		            	case 'i':
				                        	// Each image number n takes its checksum from sums[n -
				                        	// 1]. Without a bitmap list, sums is null and this
				                        	// folder fails.
				                        	oled.mImgNumbers = new short[toktok.countTokens()];
				                        	oled.mImgSums = new int[toktok.countTokens()];
				                        	for(int j = 0; j< oled.mImgNumbers.length;j++)
				                            {
				                        		oled.mImgNumbers[j] = Short.parseShort(toktok.nextToken());
				                            	oled.mImgSums[j] = sums[oled.mImgNumbers[j] - 1];
				                            }
		        	 		            		break;
		        	 		            	case 's':		        	 		            	

		        	 		            		// The total sum is required; the text sum is
		        	 		            		// optional.
		        	 		            		oled.mTotalSum = Integer.parseInt(toktok.nextToken());
		        	 		            		if(toktok.hasMoreTokens())
		        	 		            		oled.mTextSum = Integer.parseInt(toktok.nextToken());
		        	 		            		break;
		        	 		            default:
		        	 		            	break;
		        	 		            }
		        	 		        }
		        	 		    }
		        	 		    
		        	 		    df.close();
		        	 		    fr.close();
	        	 		    }
	        	 		    else
	        	 		    	TDSMain.cu.log.Log(2,"AURUS OLED configuration found for non existent AURUS OLED, bus = " + ((nr & 0xF00) >> 8) + ", address = " + (nr & 0xFF));

	        	 		}catch(RuntimeException eee){TDSMain.cu.log.Log(2,"Failed to read configuration for AURUS: " + aurusDirs[i]); try {if (fr != null) fr.close();} catch (IOException ioe) {}}
        	 		}
        	 	}
        	}
        } catch (Exception e) {TDSMain.cu.log.Log(2, "Error while reading AURUS-OLED configurations");}
    }

    /**
     * Sends every pending screen file in /temp to its screen over the bus, then deletes it. A file
     * qualifies when its name contains '.ini' and the expected prefix, and the screen number is
     * read from the name. Two group 24 messages go onto the screen's bus, then a group 18 message
     * to the screen, and the file follows in framed chunks. Progress and errors go to a per-screen
     * log in a subdirectory of /temp, and a final log holds 'end'.
     */
    private void TransmitServus()
    {
        // Error codes written to the log; 0 means success.
        int NO_ERROR = 0;
    	int SCREEN_NOT_DEFINED = 3;     //screen number given not in system
    	int COULD_NOT_READ_FILE = 4;    //file could not be read
    	int NO_SCREEN_CONNECTED = 5;    //screen could not be accessed
        int COULD_NOT_TRANSMIT = 6;     //transmission failed in the middle of the transmission
    	
    	int error,nr = 0;
    	int percentage, len, bytesSend, seq, c,i;
    	byte[] bfr,sendbfr;
    	TDSOutputMessage m;    	
    	File f = new File("/temp");
    	String[] filenames = f.list();
    	// Without a /temp directory, the method returns at once and writes no end marker.
    	if (filenames == null) return;    	
    	try {Thread.sleep(1000);} catch (InterruptedException e1) {}    	
    	File serfile;
    	FileInputStream servusfile = null;
    	error = 0;
    	Interface servus = null;
    	nr = 0;
   	    String name = "";
    	for (i = 0; i < filenames.length; i++)
    	{
    		error = 0;
    		if ((filenames[i].contains(".ini")) && (filenames[i].contains("servus")))
    		{
    			name="";
    			nr=0;
    			try
    			{
    				// The number is the part of the name before the first dot, after its first six
    				// characters: six prefix characters, then 1283, then .ini give 1283. An
    				// unparsable number leaves nr at 0, and the file is then deleted without a
    				// transfer or an error log.
    				StringTokenizer tok = new StringTokenizer(filenames[i],".");
    				name = tok.nextToken();
    				nr = Integer.parseInt(name.substring(6));
    			}
    			catch (NumberFormatException e) {TDSMain.cu.log.Log(1, "Could not get address from servus file name: " + filenames[i]);}
    			if(nr != 0)
    			{   
                    File directory = new File("/temp/servussen");
                    if(!directory.exists()) directory.mkdir();
                    
    				// The number is turned into a BusAddress to find the interface; an unknown
    				// address is logged and recorded as error 3.
    				servus = (Interface)interfaces.get(new BusAddress(nr));
    				if (servus == null)
    				{
    					log.Log(1, " Servus not defined on adres " + nr);
    					error= SCREEN_NOT_DEFINED;
    				}
    				else
    				{
                        // The group 24 message has no target interface. It is sent twice on the
                        // screen's bus and followed by a one-second pause.
                        m = new TDSOutputMessage(null, (byte)24, (byte)0);
                        sendbfr = m.CreateMsg();
                        TDSBus servAB = busses[servus.GetAddress().bus];
                        servAB.DirectSend(sendbfr);
                        servAB.DirectSend(sendbfr);
                        try {Thread.sleep(1000);} catch (Exception eeee) {}

                        m = new TDSOutputMessage(servus, (byte)18, (byte)0);
                        sendbfr = m.CreateMsg();
                        // The result of sending the group 18 message decides whether the transfer
                        // starts.
                        error = servAB.DirectSend(sendbfr);                           
                        try
                        {
                            // The log is rewritten, not appended, each time, so it always holds
                            // only the latest state; here that is 'log;bus;address;1;'.
                            FileWriter servuslog = new FileWriter("/temp/servussen/" + name + ".log",false);
                            servuslog.write("log"+";"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+1+";");
                            servuslog.flush();
                            servuslog.close();
                        }
                        catch (IOException ioe) {}
                        try {Thread.sleep(800);} catch (Exception eeee) {}
                        // Style 33 interfaces get an extra 800 ms pause before the data is sent.
                        if (servus.style == 33)
                        {
                            try {Thread.sleep(800);} catch (Exception eeee) {}
                        }

                        int downloadlength = 0;
                        bytesSend = 0;
                        percentage = 0;
                        if(error == NO_ERROR)
                        {
                            servusfile = null;
                            try
                            {
                                servusfile = new FileInputStream("/temp/" + filenames[i]);
                                // available() is taken as the file length for the percentage. A
                                // failure to open the file sets error 4, and the loop is skipped.
                                downloadlength = servusfile.available();
                            }
                            catch (Exception e) {log.Log(2, " SERVUS Download file " + filenames[i] + " error " + e.getMessage() + " on " + servus.name); error= COULD_NOT_READ_FILE;}

                            bfr = new byte[255];                                
                            len = 0;
                            seq = 1;
                            
                            while(error == NO_ERROR)
                            {
                                try
                                {
                                    len = servusfile.read(bfr);
                                    if (len < 0) len = 0;
                                }
                                catch (Exception e) {len = 0; error = COULD_NOT_READ_FILE; log.Log(2, " SERVUS Download read error " + e.getMessage() + " on " + servus.name); break;}
                                // Each frame is -2, sequence, length, up to 255 data bytes, 0 and
                                // a checksum byte. The checksum adds sequence, length and the
                                // signed data bytes and keeps the low byte: sequence 1, length 2
                                // and data 3 and 4 give 10.
                                sendbfr = new byte[len+5];
                                sendbfr[0] = -2;
                                c = seq;
                                sendbfr[1] = (byte)seq;
                                c+= len;
                                sendbfr[2] = (byte)len;
                                for (int j = 0; j < len; j++)
                                {
                                    c += bfr[j];
                                    sendbfr[3+j] = bfr[j];
                                }					
                                sendbfr[len+3] = 0;
                                sendbfr[len+4] = (byte)c;
                                error = servAB.DirectSend(sendbfr);
                                // A failed send on the first chunk means no screen answered (error
                                // 5); a failure later on means the transfer broke off (error 6).
                                if (error != 0)
                                {                                    	
                                    if (bytesSend != 0) //it's not the first time we can send
                                    {
                                        error = COULD_NOT_TRANSMIT;
                                    }
                                    else //could not send screen(not connected)
                                    {
                                        error = NO_SCREEN_CONNECTED;
                                    }
                                    break;
                                }
                                
                                // A chunk shorter than 255 bytes is the last one, so a file of
                                // exactly 510 bytes ends with an empty frame. Completion is logged
                                // as 100.
                                if(len < 255)
                                {
                                   try
                                    {
            				            FileWriter servuslog = new FileWriter("/temp/servussen/" + name + ".log",false);
                        			    servuslog.write("log"+";"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+100+";");
                                      	servuslog.flush();
                                        servuslog.close();
                                    }
                                    catch (IOException ioe) {}
                                    break;
                                }
                                else
                                {
                                    bytesSend+=len;
                                    // Progress is logged only when the whole-number percentage
                                    // rises: after 510 of 1000 bytes it is 51.
                                    if(bytesSend * 100 / downloadlength > percentage) 
                                    {                       
                                        try
                                        {
                                            FileWriter servuslog = new FileWriter("/temp/servussen/" + name + ".log",false);
                                            percentage = bytesSend * 100 / downloadlength;
                                            servuslog.write("log"+";"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+percentage+";");
                                            servuslog.flush();
                                            servuslog.close();
                                        }
                                        catch (IOException ioe) {}
                                    }
                                }
                                // The sequence wraps through the byte cast: after 127 it becomes
                                // -128.
                                seq = (byte)(seq + 1);
                            }
                        }
    				}
                    if (servusfile != null) try {servusfile.close();} catch (IOException eee) {}
    			}
                // The file is deleted whatever the outcome, and a 1500 ms pause follows.
                serfile = new File("/temp/"+filenames[i]);
                serfile.delete();
                try {Thread.sleep(1500);} catch (Exception eeee) {}
                
                // On error the log is overwritten with 'error;bus;address;code;'. When no
                // interface was found, the BusAddress built from the number supplies bus and
                // address.
                if(error != NO_ERROR) //log error
                {
                	try
                	{
                        FileWriter servuslog = new FileWriter("/temp/servussen/" + name + ".log",false);
                        if(servus != null)
                        servuslog.write("error"+";"+servus.GetAddress().bus+";"+servus.GetAddress().address+";"+error+";");
                        else
                        {
                            BusAddress ba = new BusAddress(nr);
                        	servuslog.write("error"+";"+ba.bus+";"+ba.address+";"+error+";");
                        }                            
                        
                        servuslog.flush();
                        servuslog.close();
                    }
                    catch (IOException ioe) 
                    {
                        TDSMain.cu.log.Log(1, "Problem writing end to servus.log");
                    }
                }
    		}
    	}
    	
    	try
    	{
            // The closing marker goes to a log named after 0x0500, which is 1280.
            int adr = 0x0500;
            FileWriter servuslog = new FileWriter("/temp/servussen/servus" + adr + ".log",false);
            servuslog.write("end");
            servuslog.flush();
            servuslog.close();
    	}
        catch (IOException ioe) {}
    }

    /**
     * Requests a reload. The flag is set under this object's lock, and the input queue is broken
     * so that a blocked Run sees the flag on its next check.
     */
    public void setReloadNBT()
    {
        synchronized (this)
        {
            mReloadNBT = true;
            inputQueue.breakit();
        }
    }
    
    /**
     * Same as setReloadNBT, but the flag it sets also makes the next Initialize run
     * TransmitServus.
     */
    public void setServusNBT()
    {
    	synchronized(this)
    	{
    		mServusNBT = true;
    		inputQueue.breakit();
    	}
    }
    
    /**
     * Licence calls are serialized on the manager object; the result is whatever the manager
     * returns.
     */
    public int CheckOutLicentie(String tds)
    {
    	synchronized (mLicManager)
    	{
    		return mLicManager.CheckOutLicentie(tds);
    	}
    }

    /**
     * An empty code is ignored; a null code throws at equals.
     */
    public void CheckInLicentie(String tds)
    {
        if (!tds.equals(""))
        {
            synchronized (mLicManager)
            {
                mLicManager.CheckInLicentie(tds);
            }
        }
    }
    
    public void RemoveDayFromTestLic(String tds)
    {
    	synchronized(mLicManager)
    	{
    		mLicManager.RemoveDayFromTestLic(tds);
    	}
    }
    
    /**
     * Stops every Ethernet interface that is in test mode and whose mTDS equals the given code;
     * other interfaces are left untouched.
     */
    public void CloseTestInterfaces(String tds)
    {
    	Interface i;
    	EthernetInterface ei;
    	Enumeration e = interfaces.elements();
    	while (e.hasMoreElements())
    	{
    		i = (Interface)e.nextElement();
    		if (i instanceof EthernetInterface)
    		{
    			ei = (EthernetInterface)i;
    			if (ei.mTestMode && ei.mTDS.equals(tds))
    			{
    				ei.Stop();
    			}
    		}
    	}
    }
    public Interface GetInterface(BusAddress address)
    {    	
        return (Interface)interfaces.get(address);    	
    }

    public TTDevice GetDevice(byte cen, byte fnc,short nr)
    {
        return (TTDevice)GetDevice(new TTAddress(cen,fnc,nr));
    }

    /**
     * Resolves an address to a device, with special cases. Function 14 is the clock itself, 69 a
     * clock looked up by mClock, and -40 is forced to centrale 0, which changes the caller's
     * TTAddress. On a miss, function 103 retries as function 6 on the same centrale and others
     * retry centrale 0: (1,103,7) becomes (1,6,7), (2,30,5) becomes (0,30,5). Any exception yields
     * null.
     */
    public TTDevice GetDevice(TTAddress adr)
    {
        try
        {
        if (adr.fnc == 14)
        {
        	return mClock;            
        }
        if (adr.fnc == 69)
        {
        	return mClock.GetClock(adr);
        }
        	
        if(adr.fnc == -40) adr.centrale = 0;
        TTDevice dev = (TTDevice)devices.get(adr);
        if (dev == null)
        {
            if (adr.fnc == 103)
            {
                dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(adr.centrale,(byte)6,adr.number));
            }
            else
            {
                dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0,adr.fnc,adr.number));
            }
        }
        return dev;
        }catch (Exception e){}
        return null;
    }

    /**
     * Like GetDevice, but it creates GUI devices. For -40 a new GuiDev is built on every call and
     * stored only if no entry exists under centrale 0; the new object is returned either way.
     * Function 53 numbers 2 and 3 return the service and the user table, and everything else falls
     * through to GetDevice.
     */
    public TTDevice GetCreateDevice(byte cen, byte fnc, short nr)
    {
        switch(fnc)
        {
        case -40: //GUI setting
        {
        		TTDevice actdev = new GuiDev("GUI DEV " + nr ,(short)nr, true, nr);
                if (!devices.containsKey(new TTAddress((byte) 0, (byte) -40, (short) nr))) devices.put(actdev.GetAddress(),actdev);
                return actdev;
        }
            
        case 53:
            if ((nr == 2))
                return mService;
            if (nr ==3) return users;
            //otherwise go and find the device
        }
        return GetDevice(new TTAddress(cen,fnc,nr));
    }

    /**
     * Enumerates the live table, which a reload clears.
     */
    public Enumeration GetDevices()
    {
        return devices.elements();
    }

    /**
     * Creates the UPnP discoverer on first use, under this object's lock. On hardware the address
     * comes from a script's output: the text after the first ':' up to the next space, within the
     * first 100 bytes. Any failure, such as output without a ':', is swallowed and null is
     * returned, so the next call tries again.
     */
    public Discovery GetUPnPDiscovery()
    {
        synchronized(this)
        {
            if (mUPnPDiscoverer == null) try
            {
                if (PCDebug) mUPnPDiscoverer = new Discovery("192.168.0.25");
                else
                {
                     
                    Process p = Runtime.getRuntime().exec("/jalrovan/system/getip.sh");
                    InputStream in = p.getInputStream();                    
                    byte[] bytes = new byte[100];
                    int length = in.read(bytes);

                    int start=0;
                    int end=0;
                    // start ends just past the first ':', or at length if there is none.
                    for (; start<length;start++)
                    {
                        if (bytes[start] == (byte)':')
                        {
                            start++;
                            break;
                        }
                    }
                    // end starts one past start, so the extracted text is at least one byte long.
                    for (end=start+1; end<length;end++)
                    {
                        if (bytes[end] == (byte)' ')
                        {
                            break;
                        }
                    }
                    String IP = new String(bytes,start,end-start);
                    log.Log(4,"Creating Discovery: IP = '" + IP + "'");
                    mUPnPDiscoverer = new Discovery(IP);
                }
            }
            catch (Exception e) {}
        }
    	return mUPnPDiscoverer;
    }

    /**
     * Works only in DEBUG mode: it logs the name of each live thread that fits in the array, then
     * prints the recorded locks.
     */
    public void logActiveThreads()
    {
    	if (!DEBUG) return;
    	Thread[] tarray = new Thread[Thread.activeCount()];
    	int count = Thread.enumerate(tarray);
    	for (int i=0;i<count;i++)
    	{
    		log.Log(0," Thread " + i + " name = " + tarray[i].getName());
    	}
    	PrintLocks();
    }
                
    /**
     * Per-thread list of the objects registered through AddJavaLock, kept for PrintLocks.
     */
    Hashtable mLocks = new Hashtable();
    
    /**
     * Adds o to the calling thread's list, creating the list on first use; the same object may be
     * added more than once.
     */
    public void AddJavaLock(Object o)
    {
    	Thread t = Thread.currentThread();
    	ArrayList vals = (ArrayList)mLocks.get(t);
    	if (vals == null) 
    	{
    		vals = new ArrayList();
    		mLocks.put(t,vals);
    	}
    	vals.add(o);
    }
    
    /**
     * Removes one occurrence of o from the calling thread's list and drops the thread's entry once
     * the list is empty; threads without an entry are ignored.
     */
    public void ReleaseJavaLock(Object o)
    {
    	Thread t = Thread.currentThread();
    	ArrayList vals = (ArrayList)mLocks.get(t);
    	if (vals != null) 
    	{
    		vals.remove(o);
    		if (vals.size() == 0) 
    		{
    			mLocks.remove(t);
    		}
    	}
    }
    
    /**
     * Prints each thread that has recorded locks, with the toString of each lock, to standard
     * output rather than to the log.
     */
    public void PrintLocks()
    {
    	Thread t;
    	String tolog;
    	ArrayList vals;
        
    	Enumeration e = mLocks.keys();
        
    	while (e.hasMoreElements())
        {
            t = (Thread)e.nextElement();
            tolog = t.getName() + ": ";
            vals = (ArrayList)mLocks.get(t);
        	Iterator i = vals.iterator();
        	while (i.hasNext())
    		{
        		tolog += i.next().toString() + ", ";
    		}
        	System.out.println(tolog);
        }
    }

}
