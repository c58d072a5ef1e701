/*
 * Entry point that builds the shared TDSCentrale and registers a shutdown hook that stops its
 * servers, driver and buses. It sets debug flags from the operating system name, from a marker
 * file and from command-line arguments. It then calls StartUp once and loops Initialize and run
 * until an exception ends the process's main work.
 */
package be.jalrovan;

import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.file.ConfigurationReader;
import be.jalrovan.doip.queue.TDSBus;
import be.jalrovan.doip.timezone.GregorianCalendar;

import java.io.File;

public class TDSMain {

    /**
     * The one shared instance; other classes, such as TDSException and TTMaintenance, reach it
     * statically, so it must be assigned before any of them run.
     */
    public static TDSCentrale cu;

    /**
     * Private so the class is only used through its static members.
     */
    private TDSMain() {

    }

    public static void main(String[] args) {
        System.out.println("DoIP starting up version " + ApplicationProperties.version);
        cu = new TDSCentrale();


        // Runs when the JVM shuts down. Each server and the driver are null-checked because
        // shutdown can happen before they exist. An exception stops the remaining steps and is
        // printed rather than propagated.
        Runnable shutdownHook = new Runnable() {
            public void run() {
                try {
                    System.out.println("Stopping main doip");
                    if (TDSMain.cu.mJalrovanServer != null)
                        TDSMain.cu.mJalrovanServer.stop();

                    if (TDSMain.cu.mOpenServer != null)
                        TDSMain.cu.mOpenServer.stop();

                    if (TDSMain.cu.mCentraleServer != null)
                        TDSMain.cu.mCentraleServer.stop();

                    if (TDSMain.cu.mTeletaskdDriver != null)
                        TDSMain.cu.mTeletaskdDriver.exit();

                    TDSBus.stopAllBuses();
                } catch (Exception e) {
                    System.out.println(System.currentTimeMillis() + " Exception in shutdownhook");
                    e.printStackTrace();
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownHook));

        // A Windows or macOS name sets PCDebug and DEBUG and clears DEMO; any other OS keeps the
        // TDSCentrale defaults, which the arguments below may still change.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0 || os.indexOf("mac") >= 0) {
            System.out.println("----------------------------------------------");
            System.out.println("Running on PC, switching to PC DEBUG MODE");
            System.out.println("Running on PC, switching to PC DEBUG MODE");
            System.out.println("Running on PC, switching to PC DEBUG MODE");
            System.out.println("----------------------------------------------");

            System.out.println("make sure you start test->java->be.jalrovan.doip.Debug as Main Class !!!!");
            System.out.println("----------------------------------------------");
            cu.PCDebug = true;
            cu.DEBUG = true;
            cu.DEMO = false;
            System.out.println("----------------------------------------------");
            System.out.println("To allow iSGUI/PROSOFT connections, setup a Caddy webserver. See 'Caddyfile' in the root dir for more details!");
            System.out.println("----------------------------------------------");

            System.out.println("----------------------------------------------");
            System.out.println("To connect autobus devices, run autobus-to-ip on a central unit and restart jprosoft with argument -mb <ip-address> (-mb is a shorter alias of -mockbus). To start autobus-to-ip: '/data/jamvm/bin/jamvm -jar /jalrovan/jprosoft/autobus-to-ip-1.0.jar' and to run jprosoft, add a program argument containing the central unit's IP address, e.g.: '-mb 192.168.0.84'");
            System.out.println("----------------------------------------------");


        }

        // Only the existence of this path is checked; its contents are never read.
        String path = "/jalrovan/gamma";
        File file = new File(path);
        if (file.exists()) {
            System.out.println("Running on Gamma board.");
            cu.gammaBoard = true;
        }

        // Arguments are handled left to right, so a later flag overrides an earlier one: "-pcdebug
        // -debug" ends with PCDebug false. Only "-debug" and "-pcdebug" are matched
        // case-insensitively.
        if (args != null && args.length > 0) {
            for (int argCounter = 0; argCounter < args.length; argCounter++) {
                if (args[argCounter].toLowerCase().equals("-debug")) {
                    System.out.println("----------------------------------------------");
                    System.out.println("Starting DEBUG MODE");
                    System.out.println("Starting in DEBUG MODE");
                    System.out.println("Starting in DEBUG MODE");
                    System.out.println("----------------------------------------------");
                    cu.DEBUG = true;
                    cu.PCDebug = false;
                } else if (args[argCounter].toLowerCase().equals("-pcdebug")) {
                    System.out.println("----------------------------------------------");
                    System.out.println("Starting PC-DEBUG MODE");
                    System.out.println("Starting in PC-DEBUG MODE");
                    System.out.println("Starting in PC-DEBUG MODE");
                    System.out.println("----------------------------------------------");
                    cu.DEBUG = true;
                    cu.PCDebug = true;

                } else if (args[argCounter].equals("-limitlogs")) {
                    System.out.println("----------------------------------------------");
                    System.out.println("TDS LOGS WILL NOT BE SHOWN (if running in debug)");
                    System.out.println("TDS LOGS WILL NOT BE SHOWN (if running in debug)");
                    System.out.println("TDS LOGS WILL NOT BE SHOWN (if running in debug)");
                    System.out.println("----------------------------------------------");
                    cu.TDS_LOG_IN_DEBUG = false;
                } else if (args[argCounter].equals("-time")) {
                    argCounter++;
                    int year = Integer.parseInt(args[argCounter]);
                    argCounter++;
                    int month = Integer.parseInt(args[argCounter]);
                    argCounter++;
                    int day = Integer.parseInt(args[argCounter]);
                    argCounter++;
                    int hour = Integer.parseInt(args[argCounter]);
                    argCounter++;
                    int minute = Integer.parseInt(args[argCounter]);
                    GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hour, minute);
                    GregorianCalendar.setStartReference(cal);
                } else if (args[argCounter].equals("-cloud")) {
                    argCounter++;
                    CloudData.setDebugBase(args[argCounter]);
                } else if (args[argCounter].equals("-gw") || args[argCounter].equals("-gateway")) {
                    argCounter++;
                    CloudData.setDebugGateway(args[argCounter]);
                } else if (args[argCounter].equals("-broker")) {
                    argCounter++;
                    CloudData.setDebugBroker(args[argCounter]);
                } else if (args[argCounter].equals("-backend")) {
                    argCounter++;
                    CloudData.setDebugBackend(args[argCounter]);
                } else if (args[argCounter].equals("-mockbus") || args[argCounter].equals("-mb")) {
                    argCounter++;
                    ConfigurationReader.mockbusHost = args[argCounter];
                } else {
                    System.out.println("Unknown argument for jprosoft:" + args[argCounter]);
                }
            }
        }

        // Runs once, after all flags are set, because StartUp and the loop below depend on DEBUG,
        // PCDebug and the other values.
        cu.StartUp();

        try {
            // Each pass beeps, reinitializes, beeps again and runs. When run returns, the loop
            // starts over with Initialize. Only an exception leaves the loop; it is printed, and
            // then the shutdown message follows.
            while (true) {

                cu.mIOCommands.beep(100);
                cu.Initialize();
                cu.mIOCommands.beep(100);
                cu.run();
            }
        } catch (Exception e) {
            System.out.println(System.currentTimeMillis() + " Exception in DoIP");
            e.printStackTrace();
        }
        System.out.println("DoIP shutting down...");
    }

}
