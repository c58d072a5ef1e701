/*
 * An audio zone that hands zone linking to an OpenAudioDriver and, on every real power change,
 * tells the active source to add or remove this zone. The driver is injected after construction
 * through setOpenAudioDriver, so it has to be set before linkToZone runs.
 */
package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;

public class OpenAudioZone extends ExtendedAudioZone
{
    private OpenAudioDriver openAudioDriver;

    public OpenAudioZone(byte CentralUnitID, String Name, short DeviceID, byte Owner, byte AmbianceZone)
    {
        super(CentralUnitID, Name, DeviceID, Owner, AmbianceZone);
    }

    /**
     * If the driver has no device for either zone, the NoSuchDeviceException is logged and not
     * rethrown, and the zones stay unlinked.
     */
    @Override
    protected void linkToZone(AudioZone zone) {
        try {
            openAudioDriver.group(this, zone);
        } catch (NoSuchDeviceException e) {
            TDSMain.cu.log.error("Cannot link " + getName() + " to " + zone.getName() + ": " + e.getMessage());
        }
    }

    @Override
    public void SetPowerState (boolean PowerState)
    {
        // A call with the state the zone already has returns at once, so the active source never
        // gets a duplicate add or remove.
        if (mPowerState == PowerState) return;
        mPowerState = PowerState;
        UpdateToestand();
        if (mPowerState)      // AAN ?
            DoOnActiveSource(Actions.AUDIOSRC_ADD_ZONE);
        else
            DoOnActiveSource(Actions.AUDIOSRC_REMOVE_ZONE);
    }

    void setOpenAudioDriver(OpenAudioDriver openAudioDriver)
    {
        this.openAudioDriver = openAudioDriver;
    }
}
