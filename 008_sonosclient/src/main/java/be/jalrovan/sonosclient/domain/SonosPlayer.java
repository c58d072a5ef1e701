/*
 * Represents one player, known by its rincon URI, and builds the URIs used to queue, stream or
 * group on it. Equality and hashing both use only the rincon URI. merge and finaliseMerge must be
 * called in that order: merge stores a same-named partner, and finaliseMerge keeps the address and
 * URI of whichever of the two owns the given rincon URI. getStreamUri picks line-in or optical
 * input from the display name.
 */
package be.jalrovan.sonosclient.domain;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class SonosPlayer extends AudioPlayer {

    private final String displayName;
    private Address address;
    private String rinconURI;
    /**
     * Set only by merge and cleared by finaliseMerge.
     */
    private SonosPlayer possibleStereoPairPartner;

    public SonosPlayer(String name, String displayName, Address address, String rinconURI) {
        // The address must be non-null here, because its URI is read at once.
        super(name, address.getUri().toString());
        this.displayName = displayName;
        this.address = address;
        this.rinconURI = rinconURI;
    }

    /**
     * A model is recognised by comparing the display name with fixed SonosValue names. A null
     * display name matches none.
     */
    private boolean hasLineIn() {
        return SonosValue.PLAY5.toString().equals(displayName)
                || SonosValue.CONNECT.toString().equals(displayName)
                || SonosValue.CONNECT_AMP.toString().equals(displayName);
    }

    private boolean hasOpticalIn() {
        return SonosValue.PLAYBAR.toString().equals(displayName)
                || SonosValue.PLAYBASE.toString().equals(displayName);
    }

    /**
     * For a rincon URI "R1" this gives "x-rincon-stream:R1".
     */
    private String getLineInStreamUri() {
        return "x-rincon-stream:" + rinconURI;
    }

    private String getOpticalInStreamUri() {
        return "x-sonos-htastream:" + rinconURI + ":spdif";
    }

    /**
     * Can turn false only after setAddress(null), since the constructor needs an address.
     */
    public boolean readyForActivation() {
        return address != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A non-SonosPlayer is passed to the base equality.
        if (!(o instanceof SonosPlayer)) return super.equals(o);

        return rinconURI.equals(((SonosPlayer) o).rinconURI);
    }

    //Important to ensure proper behaviour in Set object!
    @Override
    public int hashCode() {
        // Matches equals, which also uses only the rincon URI. The rincon URI must not be null.
        return rinconURI.hashCode();
    }

    @Override
    protected TheoreticalState.TheoreticalPlayerState getTheoreticalPlayerState() {
        return super.getTheoreticalPlayerState();
    }

    /*
     * Remembers the given player with the same name as a possible stereo pair partner,
     * until finaliseMerge decides which of the two is kept.
     */
    public void merge(AudioPlayer audioPlayer) {
        if (!(audioPlayer instanceof SonosPlayer))
            throw new IllegalArgumentException("Audio player is not of the same brand - cannot merge");

        if (!getName().equals(audioPlayer.getName()))
            throw new IllegalArgumentException("Cannot merge with an audio player that is clearly different");

        this.possibleStereoPairPartner = (SonosPlayer) audioPlayer;
    }

    /*
     * Keeps the address and rincon URI of whichever player of the pair owns the given rincon URI.
     */
    public void finaliseMerge(String rinconURI) {
        // If the URI is our own, the partner is dropped. If it is the partner's, we take the
        // partner's address and URI. If no partner is stored and the URI is not ours, nothing
        // changes.
        if (rinconURI.equals(this.rinconURI)) {
            possibleStereoPairPartner = null;
        } else if (possibleStereoPairPartner != null) {
            if (!rinconURI.equals(possibleStereoPairPartner.rinconURI)) {
                throw new IllegalArgumentException("The given rincon URI belongs to neither player in this stereo pair");
            }
            address = possibleStereoPairPartner.address;
            this.rinconURI = possibleStereoPairPartner.rinconURI;
            possibleStereoPairPartner = null;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getRinconURI() {
        return rinconURI;
    }

    public void setRinconURI(String rinconURI) {
        this.rinconURI = rinconURI;
    }

    public String getQueueUri() {
        // For "R1" this gives "x-rincon-queue:R1#0".
        return "x-rincon-queue:" + rinconURI + "#0";
    }

    /**
     * Line-in is checked first. A model with neither input throws.
     */
    public String getStreamUri() {
        if (hasLineIn()) return getLineInStreamUri();
        if (hasOpticalIn()) return getOpticalInStreamUri();
        throw new UnsupportedOperationException("This device has no AUX input");
    }

    /**
     * For "R1" this gives "x-rincon:R1".
     */
    public String getGroupingRinconUri() {
        return "x-rincon:" + rinconURI;
    }

}
