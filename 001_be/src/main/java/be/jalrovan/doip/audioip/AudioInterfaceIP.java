/*
 * Ethernet interface for IP-controlled audio equipment. It holds one IPAudioDevice, found by brand
 * and model in the global device list when zones or sources are created. On programming it picks a
 * driver from that device's driver type: Nuvo, the shared open-audio driver or the generic
 * AudioDriver. Zones are created with the class that matches the same driver type, and sendMessage
 * wraps each command in a TDSOutputMessage for the current driver. Programming fails unless a
 * device has been set first.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.audioip.nuvo.NuvoAudioZone;
import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.audioip.openaudio.OpenAudioZone;
import be.jalrovan.doip.constants.Interfaces;
import be.jalrovan.doip.devices.SerialDevice;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudSourceUncontrolled;
import be.jalrovan.doip.devices.audio.AudioSourceIP;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.exceptions.UnknownAudioDriverException;
import be.jalrovan.doip.interfaces.EthernetBusAddress;
import be.jalrovan.doip.interfaces.EthernetInterface;
import be.jalrovan.doip.interfaces.interfacetypes.audio.IAudioInterface;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.util.StringTokenizer;

public class AudioInterfaceIP extends EthernetInterface implements IAudioInterface {

    IPAudioDevice mDev;
    String mIpAdr;
    int mPortnr;

    public AudioInterfaceIP(short istyle, String iname, EthernetBusAddress ba) {
        super(istyle, iname, ba,"TDS15240");
    }

    @Override
    public void setOptions(StringTokenizer toktok) {
        EthernetBusAddress ba =(EthernetBusAddress) this.getAddress();
        // The first token selects the option form: types 0 and 1 carry an IP address and a port,
        // and any other type reads nothing more. A non-numeric type or port throws
        // NumberFormatException.
        int optionType = Integer.parseInt(toktok.nextToken());

        if(optionType == 0 || optionType == 1){
            ba.mIpAdres =toktok.nextToken();
            ba.mPortNr = Integer.parseInt(toktok.nextToken());
        }
    }

    public void SetAVDevice(IPAudioDevice dev) {
        // The first device set is kept; a different device set later is only logged, with devices
        // compared by reference.
        if (mDev == null)
            mDev = dev;
        else if (mDev != dev)
            TDSMain.cu.log.error("AudioInterface: two different devices in one interface!");
    }

    /**
     * Actuall programming of the interface
     */
    @Override
    protected boolean programInterfaceInternal(boolean startup) {
        //try to program the interface
        if (this.style == Interfaces.AUDIO_IP && mDev != null) {
            // The driver chosen here must match the zone classes built in CreateZone for the same
            // driver type.
            switch (mDev.GetDriverType()) {
                case IPconstants.DRIVER_NUVO_NV_PX:
                    mDriver = new NuvoDriver(((EthernetBusAddress) busadr).mIpAdres, ((EthernetBusAddress) busadr).mPortNr, this);
                    break;
                case IPconstants.DRIVER_OPEN_AUDIO_HEOS:
                case IPconstants.DRIVER_OPEN_AUDIO_SONOS:
                case IPconstants.DRIVER_OPEN_AUDIO_BOSE:
                    try {
                        // The open-audio drivers come from a shared instance that registers this
                        // interface. An unknown type is logged, leaves mDriver unchanged and still
                        // returns true.
                        mDriver = OpenAudioDriver.getInstanceAndRegisterAudioInterfaceIP(mDev.GetDriverType(), ((EthernetBusAddress) busadr).mIpAdres, ((EthernetBusAddress) busadr).mIpAdres, ((EthernetBusAddress) busadr).mPortNr, this);
                    } catch (UnknownAudioDriverException ex) {
                        TDSMain.cu.log.error("Unknown driver type " + mDev.GetDriverType());
                    }
                    break;
                default:
                    mDriver = new AudioDriver(((EthernetBusAddress) busadr).mIpAdres, ((EthernetBusAddress) busadr).mPortNr, this);
                    break;
            }
            return (true);
        } else {
            TDSMain.cu.log.critical("Programming Audio IP interface failed");
            return (false);
        }
    }

    @Override
    public void sendMessage(byte cmd, byte info, TTDevice dev, byte[] data, boolean addend) {
        TDSOutputMessage usrcmd = new TDSOutputMessage(this, cmd, info, data);
        // Needs programInterfaceInternal to have set mDriver; dev and addend are not used.
        mDriver.send(usrcmd);
    }

    @Override
    public AudioZone CreateZone(String dname, short number, byte kind, byte param, StringTokenizer tok) {
        // The next two tokens are brand and model. The device must be in the list unless one is
        // set already, because mDev is dereferenced right after.
        String brand = tok.nextToken();
        String type = tok.nextToken();
        AddDevice(brand, type);

        switch (mDev.GetDriverType()) {
            case IPconstants.DRIVER_NUVO_NV_PX:
                return new NuvoAudioZone(busadr.mCentrale, dname, number, kind, param);
            case IPconstants.DRIVER_OPEN_AUDIO_HEOS:
            case IPconstants.DRIVER_OPEN_AUDIO_SONOS:
            case IPconstants.DRIVER_OPEN_AUDIO_BOSE:
                return new OpenAudioZone(busadr.mCentrale, dname, number, kind, param);
            default:
                return new ExtendedAudioZone(busadr.mCentrale, dname, number, kind, param);
        }
    }

    @Override
    public AudSource createSource(String name, short number, byte param, byte outputIndex, boolean controlled, String brand, String type) {
        AudSource source = null;

        // Only output index 0 makes a controlled IP source and registers its device; other indexes
        // give an uncontrolled source and leave mDev unchanged.
        if (outputIndex == 0) {
            source = new AudioSourceIP(this.getAddress().mCentrale, name, number, param, controlled);
            this.AddDevice(brand, type);
        } else {
            source = new AudSourceUncontrolled(this.getAddress().mCentrale, name, number, param, controlled);
        }

        return source;
    }

    @Override
    public SerialDevice createOther(String name, short number, byte param) {
        // This interface makes no other kinds of device.
        return null;
    }


    public void AddDevice(String brand, String type) {
        // Takes the first entry whose brand and model match exactly; no match leaves mDev as it
        // is.
        for (int i = 0; i < TDSCentrale.mIrdb.mIPDeviceList.size(); i++) {
            IPAudioDevice dev = (IPAudioDevice) TDSCentrale.mIrdb.mIPDeviceList.get(i);
            if (dev.brandname.equals(brand) && dev.modelname.equals(type)) {
                this.SetAVDevice(dev);
                break;
            }
        }
    }

}
