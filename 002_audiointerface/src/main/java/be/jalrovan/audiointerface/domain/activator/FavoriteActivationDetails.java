/*
 * Asks for one of ten favorite slots on an AudioPlayer, numbered 0x00 through 0x09 inclusive. The
 * constructor stores the player through the parent class, then routes the index through the setter
 * so the range check applies on every path.
 */
package be.jalrovan.audiointerface.domain.activator;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class FavoriteActivationDetails extends PlayerActivationDetails {

    /**
     * Both bounds are inclusive, giving the ten indices 0 to 9.
     */
    private static final byte MINIMAL_FAVORITE_TO_ACTIVATE_INDEX = 0x00;
    private static final byte MAXIMAL_FAVORITE_TO_ACTIVATE_INDEX = 0x09;

    private byte favoriteToActivateIndex;

    public FavoriteActivationDetails(AudioPlayer audioPlayerToActivate, byte favoriteToActivateIndex) {
        super(audioPlayerToActivate);

        setFavoriteToActivateIndex(favoriteToActivateIndex);
    }

    public byte getFavoriteToActivateIndex() {
        return favoriteToActivateIndex;
    }

    void setFavoriteToActivateIndex(byte favoriteToActivateIndex) {
        // Example: an index of 10 fails with "Index out of bounds: 10 (0, 9)". A negative byte
        // such as -1 fails the lower bound. The check runs only when assertions are enabled,
        // otherwise any byte is stored.
        assert MINIMAL_FAVORITE_TO_ACTIVATE_INDEX <= favoriteToActivateIndex && favoriteToActivateIndex <= MAXIMAL_FAVORITE_TO_ACTIVATE_INDEX :
                "Index out of bounds: " + favoriteToActivateIndex + " (" + MINIMAL_FAVORITE_TO_ACTIVATE_INDEX + ", " + MAXIMAL_FAVORITE_TO_ACTIVATE_INDEX + ")";

        this.favoriteToActivateIndex = favoriteToActivateIndex;
    }
}
