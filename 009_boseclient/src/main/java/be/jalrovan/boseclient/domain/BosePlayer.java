package be.jalrovan.boseclient.domain;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.TheoreticalState;

/**
 * A speaker, named as in its /info, addressed by its IP (the uri) and known to other speakers of a
 * zone by its deviceID (the MAC address).
 */
public class BosePlayer extends AudioPlayer {

    private final String deviceID;
    /**
     * Set from the speaker's now-playing source; POWER toggles, so it is only sent to switch off a
     * speaker that is not in standby.
     */
    private boolean standby;

    public BosePlayer(String name, String uri, String deviceID) {
        super(name, uri);
        this.deviceID = deviceID;
    }

    public boolean readyForActivation() {
        return getUri() != null;
    }

    /**
     * Redeclared in this package so BoseGroup can read it on any BosePlayer.
     */
    @Override
    protected TheoreticalState.TheoreticalPlayerState getTheoreticalPlayerState() {
        return super.getTheoreticalPlayerState();
    }

    public String getDeviceID() {
        return deviceID;
    }

    public boolean isStandby() {
        return standby;
    }

    public void setStandby(boolean standby) {
        this.standby = standby;
    }

    @Override
    public String toString() {
        return "BosePlayer{name='" + getName() + "', deviceID=" + deviceID + '}';
    }
}
