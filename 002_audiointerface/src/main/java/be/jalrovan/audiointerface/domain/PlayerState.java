package be.jalrovan.audiointerface.domain;

/**
 * Player states that pair each requested action with its confirmed outcome, plus LOADING.
 */
public enum PlayerState {

    PLAY_REQUESTED,
    PLAYING_CONFIRMED,

    PAUSE_REQUESTED,
    PAUSED_CONFIRMED,

    STOP_OR_OFF_REQUESTED,
    STOPPED_OR_OFF_CONFIRMED,

    LOADING

}
