/*
 * Drives tunable white outputs along a daylight colour temperature curve. If the plotter reports
 * itself initialized, functions are expected and the device is not a proxy, initialize starts a
 * worker thread. The worker samples the plotter's Kelvin, pushes it to registered function sets
 * through command 0x07 and reports to parents. State -1 means following the curve; in any other
 * state the worker sleeps until interrupted. The state is shared with other central units as four
 * bytes: error, state, Kelvin high and low.
 */
package be.jalrovan.doip.devices.ctc;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.ctc.sinuscurve.SinusCurvePlotter;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SunLightCurveFunction extends TTDevice implements Runnable {
    private ArrayList<TTFncSet> tunableWhiteFunctions = new ArrayList<TTFncSet>();
    private Thread runner;
    private PlotterInterface plotter;
    /**
     * Passed as kelvinDifference to the plotter's getNextTimeFrame.
     */
    private short plotDifferenceInKelvin = 200;
    /**
     * Acts as a lower bound on the sleep between samples: a plotter answer of 30 s still sleeps
     * 120 s.
     */
    private int maximumPlotFrequencyInSeconds = 120;
    /**
     * Stays 0 until the first sample or a remote report, which is why addFncSet skips pushing a
     * colour at 0.
     */
    private short currentColorTemperatureInKelvin = 0;
    private boolean isRunning = false;


    public static final int CTC_STATE_MESSAGE_BYTE_COUNT = 4;

    public SunLightCurveFunction(String dname, short dnbr, byte cen, String curveType, int expectedTunableWhiteFunctions) {
        super(dname, new TTAddress(cen, TTDevs.CTC, dnbr));
        // Starts in state -1 so the worker samples on its first pass. Without expected function
        // sets isRunning stays false and initialize never starts the thread.
        setState((byte) (-1));
        setError((byte) 0);
        // Throws RuntimeException for any curve type other than sin.
        setPlotter(curveType);
        if (expectedTunableWhiteFunctions > 0) {
            isRunning = true;
        }
    }

    @Override
    public boolean deviceDo(int command, byte action, byte level, byte option, byte[] data) {
        // First check if we have to send this command to another central unit
        if (this.transferDoToOtherCentralUnit(command, action, level, option, data)) {
            return true;
        }

        // Check if the command is in the function set
        if (command == 0x07) {
            // dont't allow to change the temperature when the function is toggled
            if (toestand != -1) {
                // Every periodic sample also passes through here, so outputs change only while the
                // state is -1.
                return false;
            }
            for (TTFncSet tcFunction : tunableWhiteFunctions) {
                // Send the current color temperature to the output
                byte[] color = UByte.ShortToByteArray(currentColorTemperatureInKelvin);
                // The Kelvin value travels as the two bytes from UByte.ShortToByteArray followed
                // by the fixed byte 0xfe.
                byte[] params = new byte[]{color[0], color[1], (byte) 0xfe};
                TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + tcFunction.mOutp.adr.getLogString() +
                        ";" + 0x07 + ";" + (byte) 0xe6 + ";" + 0 + ";" + 0 + ";" + params[0] + ";" + params[1] + ";" + params[2]);
                tcFunction.mOutp.deviceDo(0x07, Actions.SET_TC_COLOR, (byte) 0x00, (byte) 0x00, params);
            }
            // We updated the color temperature
            updateParents((short) 1);
            return true;
        } else if (command == 0xff) {
            toestand = -1;
            if (runner != null) {
                // Interrupting ends the worker's indefinite sleep so it samples and pushes the
                // curve at once.
                runner.interrupt();
            }
            updateParents((short) 1);
        } else if (command == 0x00) {
            toestand = 0;
            updateParents((short) 1);
        } else if (command == 0x01) {
            // Toggle: any state other than -1 switches to following the curve through 0xff,
            // otherwise to 0.
            if (toestand != -1) {
                return this.deviceDo(0xff, Actions.SET_TC_COLOR, (byte) 0x00, (byte) 0x00);
            } else {
                return this.deviceDo(0x00, Actions.SET_TC_COLOR, (byte) 0x00, (byte) 0x00);
            }
        }
        return false;
    }

    @Override
    public boolean addFncSet(TTFncSet fs, char type) {
        tunableWhiteFunctions.add(fs);
        // Immediately adapt the content of the output
        if (currentColorTemperatureInKelvin > 0) {
            byte[] color = UByte.ShortToByteArray(currentColorTemperatureInKelvin);
            fs.mOutp.deviceDo(0x07, Actions.SET_TC_COLOR, (byte) 0x00, (byte) 0x00, new byte[]{color[0], color[1], (byte) 0xfe});
        }
        return false;
    }

    @Override
    public void setOptions(StringTokenizer options) {
        String type = options.nextToken();
        // Only option type c is used; its remaining tokens go to the plotter and other types are
        // ignored.
        if (type.equals("c")) {
            plotter.addConfiguration(options);
        }
    }

    @Override
    public void initialize(boolean starting) {
        // Start thread for calculating the color for the interval
        if ((plotter.isInitialized())) {
            if (isRunning) {
                if (!isProxy()) {
                    runner = new Thread(this, "Human centric lighting " + getName());
                    runner.start();
                }
            }
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // Should be in the on position
                if (getState() != -1) {
                    // Any state other than -1 parks the thread until 0xff or stop interrupts it.
                    Thread.sleep(Long.MAX_VALUE);
                }
                int nextPlotTime = plotColorTemperature();
                if (nextPlotTime < maximumPlotFrequencyInSeconds) {
                    nextPlotTime = maximumPlotFrequencyInSeconds;
                }
                // An interrupt during this sleep, such as from 0xff, lands in the first catch and
                // the loop samples again at once.
                Thread.sleep(nextPlotTime * 1000);
            } catch (InterruptedException ignored) {
                // Woken up to re-evaluate the state
            } catch (Exception ex) {
                TDSMain.cu.log.error("Unable to plot next kelvin for sunlight curve " + getName(), ex);
                try {
                    // After any other failure, waits 300 s before trying again.
                    Thread.sleep(300 * 1000);
                } catch (InterruptedException ignored) {
                    // Woken up to re-evaluate the state
                }
            }
        }
    }

    /**
     * Samples the plotter and pushes to outputs only when following the curve. Returns element 0
     * of the next time frame as the seconds to sleep.
     */
    private int plotColorTemperature() {
        currentColorTemperatureInKelvin = plotter.getTemperatureColorInKelvin();
        // Update function if the state is on
        deviceDo(0x07, Actions.SET_TC_COLOR, (byte) 0x0, (byte) 0x0);
        // Recalculate the time
        int nextPlotSement = plotter.getNextTimeFrame(this.currentColorTemperatureInKelvin, plotDifferenceInKelvin)[0];
        // Update the parents
        updateParents((short) 1);
        return nextPlotSement;
    }

    private void setPlotter(String curveType) {
        if (curveType.equals("sin")) {
            plotter = new SinusCurvePlotter();
        } else {
            throw new RuntimeException("Unsupported curve type " + curveType);
        }
    }

    public void setPlotDifferenceInKelvin(short plotDifferenceInKelvin) {
        this.plotDifferenceInKelvin = plotDifferenceInKelvin;
    }

    public void setMaximumPlotFrequencyInSeconds(int maximumPlotFrequencyInSeconds) {
        this.maximumPlotFrequencyInSeconds = maximumPlotFrequencyInSeconds;
    }

    @Override
    public void stop() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        // In state 0 the thread sleeps indefinitely and needs an interrupt to see isRunning false.
        // Otherwise the interrupt also ends its current sleep, whichever kind it enters.
        if (toestand == 0) {
            if (runner != null) {
                runner.interrupt();
            }
        } else {
            // Leaving state -1 also makes any 0x07 call made while the thread winds down return
            // without touching outputs.
            toestand = 0;
            if (runner != null) {
                runner.interrupt();
            }
        }
    }

    @Override
    public byte[] getCCTOutputReport(byte info) {
        // Layout: type 16, central, function, number high and low, error, state, Kelvin high and
        // low; 2700 K becomes 0x0A, 0x8C.
        byte[] mess = new byte[5 + CTC_STATE_MESSAGE_BYTE_COUNT];  // Message is 9 bytes long
        mess[0] = 16; //Type message
        mess[1] = adr.centrale;
        mess[2] = adr.function;
        mess[3] = (byte) ((adr.number & 0xff00) >> 8);
        mess[4] = (byte) (adr.number & 0xff);
        mess[5] = getError();
        mess[6] = getState();
        mess[7] = (byte) (currentColorTemperatureInKelvin >> 8);
        mess[8] = (byte) (currentColorTemperatureInKelvin & 0xff);
        return mess;
    }

    @Override
    protected void updateCentralUnits() {
        // Only the central unit that owns this address broadcasts its state; others return.
        if (adr.centrale != TDSMain.cu.getCpu()) {
            return;
        }
        for (Centrale centralUnit : TDSMain.cu.getCentralUnits()) {
            centralUnit.report(adr);
        }
    }

    @Override
    public byte[] getEthernetReport() {
        // Four bytes, matching CTC_STATE_MESSAGE_BYTE_COUNT and the order procesEthernetMessage
        // reads back.
        return new byte[]{getError(), getState(),
                (byte) (currentColorTemperatureInKelvin >> 8), (byte) (currentColorTemperatureInKelvin & 0xff)};
    }

    @Override
    public int procesEthernetMessage(byte[] buff, int start, byte report) {
        // Flags for updateParents: 128 when Kelvin or state changed, plus 0x100 for an error
        // change, so all three together give 0x180.
        short toupdate = 0;
        short upToDateKelvin = UByte.BytesToShort(buff[start + 2], buff[start + 3]);
        if (this.currentColorTemperatureInKelvin != upToDateKelvin) {
            this.currentColorTemperatureInKelvin = upToDateKelvin;
            toupdate = 128;
        }
        if (getState() != buff[start + 1]) {
            setState(buff[start + 1]);
            toupdate = 128;
        }
        if (getError() != buff[start]) {
            setError(buff[start]);
            toupdate |= 0x100;
        }
        if (toupdate != 0) {
            updateParents(toupdate);
        }
        // Returns the offset just past this device's four bytes so the caller can keep parsing the
        // buffer.
        return start + CTC_STATE_MESSAGE_BYTE_COUNT;
    }

    @Override
    public String getFormattedState() {
        // Example output while following the curve at 2700 K: -1;2700.
        return toestand + ";" + currentColorTemperatureInKelvin;
    }
}
