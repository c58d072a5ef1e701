/*
 * Turns queued output messages into calls on the abstract audio operations that a concrete driver
 * implements. send() keeps only messages whose command byte is 0x0e, drops everything until
 * setActivated() has been called, reads the action from the third data byte and calls the matching
 * abstract method with the message's interface. Device-not-found and any other failure are logged
 * and never passed back to the caller. prepareForByeBye() and prepareStop() both end in close(),
 * so subclasses release their resources there.
 */
package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.audioip.AudioDriver;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.upnp.interfaces.IUPnPDiscoverable;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;
import be.jalrovan.doip.queue.TDSOutputMessage;

/**
 * Adapter die de audiocommando's van een TDSOutputMessage vertaalt naar abstracte acties
 * op een AudioInterfaceIP.
 */
public abstract class AudioDriverAdapter extends AudioDriver implements IUPnPDiscoverable
{
    /**
     * Starts false and is only ever set to true by setActivated(); nothing shown resets it, so
     * activation is one-way.
     */
    private boolean activated = false;

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    AudioDriverAdapter(String host, int port, AudioInterfaceIP mInterface)
    {
        super(host, port, mInterface);
    }

    /**
     * A new IP address is ignored; the host and port passed to the constructor stay in use.
     */
    @Override
    public void updateIpAddress(String ipAddress)
    {
    }

    @Override
    public void prepareForByeBye()
    {
        close();
    }

    @Override
    public String getUUID()
    {
        // Every instance reports the same fixed identifier string.
        return "bogus";
    }

    /**
     * Can run more than once on one instance, since both prepareForByeBye() and prepareStop() call
     * it.
     */
    public abstract void close();

    @Override
    public void prepareStop()
    {
        // Failures of the parent's stop are swallowed so that close() below still runs.
        try
        {
            super.prepareStop();
        }
        catch (Exception e)
        {
            //fouten bij het stoppen worden genegeerd
        }
        close();
    }

    @Override
    public void send(TDSOutputMessage msg)
    {
        // Any other command byte is dropped silently, even after activation.
        if (msg.mCommand != 0x0e)
        {
            return;
        }

        if (!activated)
        {
            //terwijl we niet geactiveerd zijn, dan verbieden we input
            return;
        }

        // mMessageData must hold at least three bytes; this read is outside the try, so a shorter
        // array throws out of send().
        byte action = msg.mMessageData[2];
        // Also outside the try: an interface that is not an AudioInterfaceIP throws
        // ClassCastException to the caller.
        AudioInterfaceIP mInterface = (AudioInterfaceIP) msg.mInterface;
        try
        {
            // An action that matches no case does nothing and logs nothing.
            switch (action)
            {
                case Actions.AUDIOVOL_UP:
                    volumeUp(mInterface);
                    break;
                case Actions.AUDIOVOL_DOWN:
                    volumeDown(mInterface);
                    break;
                case Actions.AUDIOVOL_UPSTART:
                    startContinuousVolumeUp(mInterface);
                    break;
                case Actions.AUDIOVOL_UPSTOP:
                    stopContinuousVolumeUp(mInterface);
                    break;
                case Actions.AUDIOVOL_DOWNSTART:
                    startContinuousVolumeDown(mInterface);
                    break;
                case Actions.AUDIOVOL_DOWNSTOP:
                    stopContinuousVolumeDown(mInterface);
                    break;
                case Actions.AUDIOVOL_SET:
                    // The volume value comes from mInfo, not from the message data bytes.
                    setVolume(mInterface, msg.mInfo);
                    break;
                case Actions.AUDIOMUTE:
                    mute(mInterface);
                    break;
                case Actions.AUDIOKEY0:
                    // Key 0 maps to preset 9, after keys 1 to 9, which map to presets 0 to 8.
                    activatePreset(mInterface, (byte) 9);
                    break;
                case Actions.AUDIOKEY1:
                case Actions.AUDIOKEY2:
                case Actions.AUDIOKEY3:
                case Actions.AUDIOKEY4:
                case Actions.AUDIOKEY5:
                case Actions.AUDIOKEY6:
                case Actions.AUDIOKEY7:
                case Actions.AUDIOKEY8:
                case Actions.AUDIOKEY9:
                    // The preset is the offset from AUDIOKEY1, so AUDIOKEY1 gives preset 0.
                    activatePreset(mInterface, (byte) (action - Actions.AUDIOKEY1));
                    break;
                case Actions.AUDIONEXT:
                    next(mInterface);
                    break;
                case Actions.AUDIOPREV:
                    previous(mInterface);
                    break;
                case Actions.AUDIOOFF:
                    off(mInterface);
                    break;
                case Actions.AUDIOSRC6_VID:
                    activateSource6(mInterface);
                    break;
                case Actions.AUDIOSRC7_SAT:
                    activateSource7(mInterface);
                    break;
                case Actions.AUDIOSRC8_AUX:
                    activateSource8(mInterface);
                    break;
                case Actions.AUDIOSRC1_FM:
                    activateSource1(mInterface);
                    break;
                case Actions.AUDIOSRC2_CD:
                    activateSource2(mInterface);
                    break;
                case Actions.AUDIOSRC3_HDD:
                    activateSource3(mInterface);
                    break;
                case Actions.AUDIOSRC4_MP3:
                    activateSource4(mInterface);
                    break;
                case Actions.AUDIOSRC5_DVD:
                    activateSource5(mInterface);
                    break;
            }
        }
        catch (NoSuchDeviceException nsde)
        {
            // Logged without a stack trace; the command is lost and is not retried.
            TDSMain.cu.log.error("Requested audio player not (yet) found");
        }
        catch (Exception e)
        {
            // Nothing is rethrown, so one failing command does not affect later calls to send().
            TDSMain.cu.log.error("Unexpected error processing audio command", e);
        }
    }

    protected abstract void volumeUp(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void volumeDown(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void startContinuousVolumeUp(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void startContinuousVolumeDown(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void stopContinuousVolumeUp(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void stopContinuousVolumeDown(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void setVolume(AudioInterfaceIP mInterface, int mInfo) throws NoSuchDeviceException;

    protected abstract void mute(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void off(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void on(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void next(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void previous(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource1(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource2(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource3(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource4(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource5(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource6(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource7(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activateSource8(AudioInterfaceIP mInterface) throws NoSuchDeviceException;

    protected abstract void activatePreset(AudioInterfaceIP mInterface, byte preset) throws NoSuchDeviceException;

    @Override
    public void run()
    {
        // Niets te doen
    }

    /**
     * Only after this call does send() pass commands through to the abstract operations.
     */
    public void setActivated()
    {
        this.activated = true;
    }
}
