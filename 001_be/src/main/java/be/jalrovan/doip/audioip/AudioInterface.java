package be.jalrovan.doip.audioip;

import Main.TDSMain;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.interfaces.EthernetBusAddress;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.util.StringTokenizer;

/**
 * Represents an audio TCP/IP interface
 * <p>
 * Extension of {@link EthernetInterface} for audio devices over TCP/IP
 *
 */

public class AudioInterface extends EthernetInterface
{

    IPAudioDevice mDev;
    String mIpAdr;
    int mPortnr;

    /**
     * Constructs the interface with an IP address and a port number
     *
     * @param istyle Interface style
     * @param iname  Interface name
     * @param ba     TCP/IP address
     */
    public AudioInterface(int istyle, String iname, EthernetBusAddress ba)
    {
        super(istyle,iname, ba, "TDS15240");
    }


    @Override
    public void SetOptions(StringTokenizer toktok)
    {
        // Option types 0 and 1 both carry an IP address followed by a port number; any other type
        // reads only the type token and leaves the address unchanged.
        EthernetBusAddress ba = (EthernetBusAddress)GetAddress();

        int optionType = Integer.parseInt(toktok.nextToken());
        if(optionType == 0 || optionType == 1) {
            ba.mIpAdres = toktok.nextToken();
            ba.mPortNr = Integer.parseInt(toktok.nextToken());

        }
    }

    /**
     * The first device assigned is kept. Assigning the same device again does nothing, and a
     * different device only logs a warning without replacing it.
     */
    public void SetAVDevice(IPAudioDevice dev)
    {
        if(mDev == null) {
            mDev = dev;
        }
        else if(mDev != dev)
        {
            TDSMain.cu.log.Log(2, "AudioInterface: two different devices in one interface!");
        }
    }


    @Override
    public void ProgramInterface(boolean startup)
    {
        // A driver is only created for style 240 with a device set; otherwise mDriver keeps its
        // previous value, which SendMsg then uses.
        if (style == 240 && mDev != null) {
            switch (mDev.GetDriverType()) {
                case IPconstants.DRIVER_NUVO_NV_PX:
                    mDriver = new NuvoDriver(((EthernetBusAddress) busadr).mIpAdres, ((EthernetBusAddress) busadr).mPortNr, this);
                    break;
                // Unknown driver types fall back to the generic AudioDriver.
                case IPconstants.DRIVER_DEFAULT:
                default:
                    mDriver = new AudioDriver(((EthernetBusAddress) busadr).mIpAdres, ((EthernetBusAddress) busadr).mPortNr, this);
                    break;
            }
        }
        else TDSMain.cu.log.Log(3,"Programming Audio IP interface failed");
    }

    /**
     * Passes a TCP/IP message to the audio driver
     *
     * @param b0       The command byte
     * @param b1       The command info byte
     * @param dev      The destination {@link TTDevice}
     * @param vall     The optional value byte array
     * @param addend
     */
    @Override
    public void SendMsg(byte b0, byte b1, TTDevice dev, byte[] vall, boolean addend)
    {

        // The dev and addend arguments are not used; the message carries only this interface and
        // the bytes.
        TDSOutputMessage usrcmd = new TDSOutputMessage(this, b0, b1, vall);
        mDriver.Send(usrcmd);

    }


    public void ProcessAudioReport(AudioReport report)
    {

    }
}
