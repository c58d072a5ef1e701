/*
 * A thread that answers a chart request for one device and one screen. The constructors decode the
 * device, the screen, a height and a period from request bytes in three different layouts. run
 * checks both ends and hands the request to the device's own central unit when that differs from
 * this one. Otherwise it asks the device for chart blocks and sends each block toward the screen,
 * directly or through the screen's central unit. Problems are logged and end the thread rather
 * than being thrown.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.GuiDev;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.queue.BusCommands;
import be.jalrovan.javahelperclasses.UByte;

public class ChartRequestHandler  extends Thread {

    TTDevice mScreen;
    short mHeight;
    /**
     * Period byte passed both to getChartType and to getChartData.
     */
    byte mPeriod;
    TTDevice child;

    /**
     * A 7-byte request reads an address from bytes 0 and 1 plus a short from bytes 2–3, the height
     * from 4–5 and the period from 6. Any other length reads the address from byte 0 plus a short
     * from 1–2, the height from 3–4 and the period from 5. Only the 7-byte form sets the thread
     * name.
     */
    public ChartRequestHandler(TTDevice screen, byte data[]) {
        this.mScreen = screen;
        if (data.length == 7) {
            TTAddress adr = new TTAddress(data[0], data[1], UByte.BytesToShort(data[2], data[3]));
            this.child = TDSMain.cu.getDevice(adr);
            this.mHeight = UByte.BytesToShort(data[4], data[5]);
            this.mPeriod = data[6];
            this.setName("Chart request");
        } else {
            TTAddress adr = new TTAddress(data[0], UByte.BytesToShort(data[1], data[2]));
            this.child = TDSMain.cu.getDevice(adr);
            this.mHeight = UByte.BytesToShort(data[3], data[4]);
            this.mPeriod = data[5];
        }
    }

    /**
     * The address comes from the arguments; from data only bytes 5–6 (height) and 7 (period) are
     * read.
     */
    public ChartRequestHandler(GuiDev dev, byte cen, byte fnc, short ld, byte data[]) {
        mScreen = dev;
        TTAddress adr = new TTAddress(cen, fnc, ld);
        child = TDSMain.cu.getDevice(adr);
        mHeight = UByte.BytesToShort(data[5], data[6]);
        mPeriod = data[7];
    }

    /**
     * The device and screen addresses are read by TTAddress from offsets 0 and 3, the height from
     * bytes 6–7 and the period from byte 8.
     */
    public ChartRequestHandler(byte data[]) {
        TTAddress devAdr = new TTAddress(data, 0);
        TTAddress screenAdr = new TTAddress(data, 3);

        this.child = TDSMain.cu.getDevice(devAdr);
        this.mScreen = TDSMain.cu.getDevice(screenAdr);
        this.mHeight = UByte.BytesToShort(data[6], data[7]);
        this.mPeriod = data[8];
    }

    @Override
    public void run() {
        try {
            if (this.child == null) {
                TDSMain.cu.log.warn("Chart requested for unknown device");
                return;
            }if (this.mScreen == null) {
                TDSMain.cu.log.warn("Chart requested for unknown screen");
                return;
            }if (this.child.adr.centrale != TDSMain.cu.getCpu()){
                TDSMain.cu.getCentralUnit(child.adr.centrale).getChart(this.child.adr, this.mScreen.adr, mHeight, mPeriod);
                return;
            }
            byte mType = child.getChartType(this.mPeriod);
            if(mType == Charts.TYPE_NONE){
		TDSMain.cu.log.warn("Device does not support charts for the given period. Device = " + this.child.adr.getLogString() + ", period = " + this.mPeriod);
				return;
            }
            // A null result, or any null block within it, is skipped without logging.
            byte data[][] = child.getChartData(mPeriod, mHeight);
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != null) {
                        // Each non-null block goes straight to a local screen or a GUI (a GUI's
                        // device is local) as message 34, or through the screen's own central.
                        if (!(mScreen instanceof GuiDev) && mScreen.adr.centrale != TDSMain.cu.getCpu()){
                            TDSMain.cu.getCentralUnit(mScreen.adr.centrale).sendChart(mScreen.adr, data[i]);
                        } else {mScreen.sendMessage(BusCommands.CHARTReport, data[i]);}
                    }
                }
            }
        } catch (Exception e) {
            TDSMain.cu.log.error("Failed to create chart data: " + e);
        }
    }

    /**
     * Logs each block as one debug line of comma-separated byte values, between two separator
     * lines.
     */
    private void PrintChartData(byte data[][]){
        TDSMain.cu.log.debug("--------------------------------------------------------------");
        for(int i = 0; i < data.length; i++){
            String log = "";
				for(int j = 0; j < data[i].length; j++){
					log += data[i][j] + ", ";
				}TDSMain.cu.log.debug(log);
        }TDSMain.cu.log.debug("--------------------------------------------------------------");
    }
}
