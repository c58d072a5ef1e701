/*
 * Maps each parameter constant to the literal element or argument name used in player messages,
 * which toString returns, so a constant can go straight into message text or be compared with a
 * parsed node name.
 */
package be.jalrovan.sonosclient.protocol;

public enum SonosParameter {

    INSTANCEID("InstanceID"),
    OBJECTID("ObjectID"),
    SPEED("Speed"),
    CHANNEL("Channel"),
    BROWSE_FLAG("BrowseFlag"),
    FILTER("Filter"),
    STARTING_INDEX("StartingIndex"),
    REQUESTED_COUNT("RequestedCount"),
    SORT_CRITERIA("SortCriteria"),
    CURRENT_URI("CurrentURI"),
    CURRENT_URI_META_DATA("CurrentURIMetaData"),
    DESIRED_MUTE("DesiredMute"),
    DESIRED_VOLUME("DesiredVolume"),
    NEW_PLAY_MODE("NewPlayMode"),

    /**
     * Unlike the other constants, this one keeps its namespace prefix, because it is compared with
     * the root node name of an event document exactly as written.
     */
    PROPERTYSET("e:propertyset"),
    ENQUEUED_URI("EnqueuedURI"),
    ENQUEUED_URI_META_DATA("EnqueuedURIMetaData"),
    DESIRED_FIRST_TRACK_NUMBER_ENQUEUED("DesiredFirstTrackNumberEnqueued"),
    ENQUEUE_AS_NEXT("EnqueueAsNext"),
    PLAYBACK_STORAGE_MEDIUM("PlaybackStorageMedium");

    private String name;

    SonosParameter(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
