/*
 * Turns current-track reports into zone state. For each zone the cache ties to the reporting
 * player, it picks the zone's active source and writes the track text to that source's two
 * feedback lines. The source comes from the driver's mapping of the reported audio source. For a
 * HEOS player whose mapping yields 41, the byte is taken from its group instead, and an unmapped
 * source (-1) falls back to an aux byte built from the track title. Bose players are also powered
 * on and get the source forced, while other players only have it set.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.boseclient.domain.BosePlayer;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;
import be.jalrovan.heosclient.domain.HeosPlayer;

public class TrackInfoListener extends AudioEventListener {
    private final AudioPlayerCache audioPlayerCache;
    private final OpenAudioDriver openAudioDriver;

    public TrackInfoListener(AudioPlayerCache audioPlayerCache, OpenAudioDriver openAudioDriver) {
        super(CurrentTrackDetailsEvent.class);
        this.audioPlayerCache = audioPlayerCache;
        this.openAudioDriver = openAudioDriver;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent) {
        AudioZone[] audioZones = audioPlayerCache.findAudioZones(((CurrentTrackDetailsEvent) audioEvent).getAudioPlayer());
        // A player with no configured zone is logged and skipped.
        if (audioZones.length == 0) {
            TDSMain.cu.log.warn("Cannot update source (audio zone not found) for audio player " + ((CurrentTrackDetailsEvent) audioEvent).getAudioPlayer() + ". Player not configured in PROSOFT");
            return;
        }

        for (AudioZone audioZone : audioZones) {
            activateSourceAndUpdateLineInfo(audioZone, (CurrentTrackDetailsEvent) audioEvent);
        }
    }

    private void activateSourceAndUpdateLineInfo(AudioZone audioZone, CurrentTrackDetailsEvent audioEvent) {
        byte sourceByte = openAudioDriver.getSourceByte(audioEvent.getAudioSource());

        // For a group, the leader zone's last source wins; for a group member, the group's current
        // source is mapped again; a player outside any group keeps 41.
        if (audioEvent.getAudioPlayer() instanceof HeosPlayer && sourceByte == 41) {
            try {
                AudioPlayer possibleGroup = openAudioDriver.findPlayerOrGroup((AudioInterfaceIP) audioZone.getInterface());
                if (OpenAudioDriver.isGroup(possibleGroup)) {
                    AudioPlayer groupLeader = ((AudioGroup) possibleGroup).getLeader();
                    // Only the zone of the group leader is needed
                    sourceByte = audioPlayerCache.findAudioZone(groupLeader).getLastSource();
                } else {
                    AudioGroup theoreticalGroup = possibleGroup.getCurrentGroup();
                    if (theoreticalGroup != null) {
                        // We're a group member
                        sourceByte = openAudioDriver.getSourceByte(((AudioPlayer) theoreticalGroup).getCurrentSource());
                    }
                }
            } catch (NoSuchDeviceException e) {
                // No player or group found: keep the source byte as is
            }
        }

        // Only Bose reports switch the zone on here; for other players the power state is left to
        // the player state events.
        if (audioEvent.getAudioPlayer() instanceof BosePlayer) {
            audioZone.SetPowerState(true);
            if (sourceByte != -1) {
                audioZone.ForceActiveSource(sourceByte);
            } else {
                // Source unknown -> derive an aux source from the track title
                audioZone.ForceActiveSource(OpenAudioDriver.getAuxSourceByte(audioEvent.getAudioTrack().getTitle()));
            }
        }
        else {
            if (sourceByte != -1) {
                audioZone.SetActiveSource(sourceByte);
            } else {
                // Source unknown -> derive an aux source from the track title
                audioZone.SetActiveSource(OpenAudioDriver.getAuxSourceByte(audioEvent.getAudioTrack().getTitle()));
            }
        }

        if (audioZone.GetActiveSource() != null) {
            AudSource activeSource = audioZone.GetActiveSource();
            boolean setLine1ToTitle = !"".equals(audioEvent.getAudioTrack().getTitle()) ||
                    audioEvent.getAudioTrack().getAlbum() == null;
            String line1 = setLine1ToTitle ? audioEvent.getAudioTrack().getTitle() : audioEvent.getAudioTrack().getAlbum();
            boolean setLine2ToArtist = !"".equals(audioEvent.getAudioTrack().getArtist());
            String line2 = setLine2ToArtist ? audioEvent.getAudioTrack().getArtist() : audioEvent.getAudioTrack().getAlbum();
            // if here we have an empty line 1 and line 2, set the source as line 1, and player name as line 2
            if (isEmpty(line1) && isEmpty(line2)) {
                line1 = activeSource.getName();
                line2 = audioEvent.getAudioPlayer().getName();
            }
            activeSource.SetLineInfo(OpenAudioDriver.TEXTUAL_FEEDBACK_LINE1, line1);
            activeSource.SetLineInfo(OpenAudioDriver.TEXTUAL_FEEDBACK_LINE2, line2);
        } else {
            // With no active source there is nowhere to put the text, so neither line is written.
            TDSMain.cu.log.debug("Cannot update track info (no source set) for audio player " + audioEvent.getAudioPlayer());
        }
    }

    private static boolean isEmpty(String text) {
        // Null and whitespace-only text both count as empty.
        return text == null || text.trim().equals("");
    }
}
