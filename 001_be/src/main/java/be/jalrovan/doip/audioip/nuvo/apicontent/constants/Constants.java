/*
 * Shared string constants for talking to the Nuvo API: item ids looked up among a response's
 * children, action and load ids, group names, and path prefixes under "/stable/" that request URLs
 * are built from. The path constants end in a slash so an id can be appended directly, as the
 * derived URLs at the end do.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface Constants {
    String NuvoAvInfoId = "info";
    String NuvoAvExtraInfoId = "extraInfo";

    /**
     * These two end in a slash, unlike the other ids, so they serve as prefixes with something
     * appended after them.
     */
    String NuvoAvNowPlayingId = "nowPlaying/";
    String NuvoAvUpNextId = "upNext/";
    String NuvoAvStateId = "state";
    String NuvoAvStatusId = "status";
    String NuvoAvRepeatModeId = "repeatMode";
    String NuvoAvShuffleId = "shuffle";
    String NuvoAvTrackIndexId = "trackIndex";
    String NuvoAvTimeId = "time";
    String NuvoAvBufferLevelId = "bufferLevel";
    String NuvoAvMatchingAvIdsId = "matchingAvIds";
    String NuvoAvVolumeId = "volume";

    String NuvoAvPauseId = "pause";
    String NuvoAvStopId = "stop";
    String NuvoAvPlayId = "play";
    String NuvoAvNextId = "next";
    String NuvoAvPreviousId = "previous";
    String NuvoAvLikeId = "like";
    String NuvoAvDislikeId = "dislike";

    String NuvoAvLoadId = "load";
    String NuvoAvLoadItemId = "loadItem";
    String NuvoAvLoadNextId = "loadNext";
    String NuvoAvLoadLastId = "loadLast";

    String NuvoNewGroup = "newGroup";
    String NuvoNoGroup = "";

    String NuvoStableAvUrl = "/stable/av/";
    String NuvoStableGroupUrl = "/stable/grouping/";
    String NuvoStableAvsUrl = "/stable/avs/";
    String NuvoStableGavUrl = "/stable/gav/";
    String NuvoStableGavsUrl = "/stable/gavs/";
    String NuvoStableContextAvUrl = "/stable/contextAv/";
    String NuvoStableMusicUrl = "/stable/music/";
    String NuvoStableLibraryUrl = "/stable/library/";
    String NuvoStableDeezerUrl = "/stable/deezer/";
    String NuvoStablePandoraUrl = "/stable/pandora/";
    String NuvoStableTuneInUrl = "/stable/tuneIn/";
    String NuvoStableRhapsodyUrl = "/stable/rhapsody/";
    String NuvoStableNapsterUrl = "/stable/napster/";
    String NuvoStableSiriusUrl = "/stable/sirius/";
    String NuvoStableLineInUrl = "/stable/lineIn/";
    String NuvoStableBluetoothUrl = "/stable/bluetooth/";

    /**
     * Built by appending an action id to the av path, e.g. "/stable/av/" + "next" gives
     * "/stable/av/next"; the other three follow the same pattern.
     */
    String NuvoStableNextUrl = NuvoStableAvUrl + NuvoAvNextId;
    String NuvoStablePrevUrl = NuvoStableAvUrl + NuvoAvPreviousId;
    String NuvoStablePlayUrl = NuvoStableAvUrl + NuvoAvPlayId;
    String NuvoStablePauseUrl = NuvoStableAvUrl + NuvoAvPauseId;
}
