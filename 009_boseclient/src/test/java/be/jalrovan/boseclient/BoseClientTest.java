/*
 * Integration test. It starts a SoundTouchSpeaker, builds an AudioInterface from BoseConfigurer
 * that also runs FindAudioSourcesCommand and FindGroupZoneInfoCommand, and waits for discovery
 * before any test runs. A listener collects new-player, track-details and volume events into one
 * shared list. Each test polls that list from its own start index, so events left by earlier tests
 * do not satisfy it. All tests share one speaker and one player, so their effects on it
 * accumulate.
 */
package be.jalrovan.boseclient;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.AudioSystemFactory;
import be.jalrovan.audiointerface.command.FindAudioSourcesCommand;
import be.jalrovan.audiointerface.command.FindGroupZoneInfoCommand;
import be.jalrovan.audiointerface.command.PlayNextCommand;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.boseclient.domain.BosePlayer;
import be.jalrovan.boseclient.domain.source.AuxSource;
import be.jalrovan.boseclient.domain.source.FavoritesSource;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.bose.SoundTouchSpeaker;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;

/**
 * Drives a stand-in speaker through the AudioInterface that BoseOpenAudioDriver builds: found by
 * SSDP, commanded over HTTP, changes coming back over the WebSocket.
 */
public class BoseClientTest {

    /**
     * Written from the listener's thread and read by the polling test thread.
     */
    private static final List<AudioEvent> events = new CopyOnWriteArrayList<>();
    private static SoundTouchSpeaker speaker;
    private static AudioInterface audioInterface;
    private static BosePlayer player;

    @BeforeClass
    public static void discoverSpeaker() throws Exception {
        // The logger is a dynamic proxy that answers false to every boolean method and null to
        // everything else, so logging needs no real logger.
        Logger.init((JProsoftLogger) Proxy.newProxyInstance(JProsoftLogger.class.getClassLoader(), new Class[]{JProsoftLogger.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        // AUX is mapped to false, and AUX1 and AUX2 to true; the AUX test below relies on AUX1
        // being chosen over AUX.
        speaker = new SoundTouchSpeaker("Kitchen", "A81B6A536A98", Map.of("AUX", false, "AUX1", true, "AUX2", true));
        audioInterface = new AudioSystemFactory().create(new BoseConfigurer(), new String[]{},
                new FindAudioSourcesCommand(), new FindGroupZoneInfoCommand()).getAudioInterface();
        audioInterface.registerBackPressureHandler(new BoseBackPressureHandler());
        audioInterface.registerListener(new AudioEventListener(NewAudioPlayerEvent.class, CurrentTrackDetailsEvent.class, VolumeEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent event) {
                events.add(event);
            }
        });
        // Blocks for up to about 30 seconds until discovery; every test then uses the player found
        // here.
        player = (BosePlayer) ((NewAudioPlayerEvent) awaitEvent(0, e -> e instanceof NewAudioPlayerEvent)).getAudioPlayer();
    }

    @AfterClass
    public static void stop() throws Exception {
        audioInterface.disconnect();
        speaker.close();
    }

    @Test
    public void discoveredSpeakerIsNamedAndAddressedByItsInfo() {
        assertEquals("Kitchen", player.getName());
        assertEquals("127.0.0.1", player.getUri());
        assertEquals("A81B6A536A98", player.getDeviceID());
    }

    @Test
    public void volumeIsSetAndConfirmedBySpeaker() throws Exception {
        audioInterface.execute(new SetVolumeCommand(player, 35));
        // Waits for the speaker's own VolumeEvent reporting 35 before reading the stub's state, so
        // the assertion does not race the HTTP request.
        awaitEvent(0, e -> e instanceof VolumeEvent && ((VolumeEvent) e).getVolume() == 35);
        assertEquals(35, speaker.getVolume());
    }

    @Test
    public void presetPlaysAndNextTrackComesBackAsNowPlaying() throws Exception {
        int from = events.size();
        // Byte index 2 selects preset 3, because FavoritesSource adds one.
        FavoritesSource.getInstance().activate(audioInterface, new FavoriteActivationDetails(player, (byte) 2));
        // The source must be the FavoritesSource singleton even though the speaker streams from a
        // named service.
        CurrentTrackDetailsEvent preset = (CurrentTrackDetailsEvent) awaitEvent(from, e -> isTrack(e, "Song 1"));
        assertEquals(FavoritesSource.getInstance(), preset.getAudioSource());
        assertEquals("Artist 3", preset.getAudioTrack().getArtist());

        audioInterface.execute(new PlayNextCommand(player));
        // Searching again from the same start index is enough here, because only a "Song 2" track
        // matches.
        awaitEvent(from, e -> isTrack(e, "Song 2"));
        assertEquals("INTERNET_RADIO", speaker.getSource());
    }

    @Test
    public void auxSelectsFirstReadyInputOfThoseTried() throws Exception {
        int from = events.size();
        // AUX is tried first but is not ready, so AUX1 must be the one selected.
        AuxSource.getInstance().activateAuxInput(audioInterface, player, "AUX", "AUX1");
        CurrentTrackDetailsEvent aux = (CurrentTrackDetailsEvent) awaitEvent(from,
                e -> e instanceof CurrentTrackDetailsEvent && ((CurrentTrackDetailsEvent) e).getAudioSource() instanceof AuxSource);
        assertEquals("AUX1", ((AuxSource) aux.getAudioSource()).getSourceID());
        assertEquals("AUX/AUX1", speaker.getSource());
    }

    private static boolean isTrack(AudioEvent event, String title) {
        return event instanceof CurrentTrackDetailsEvent && title.equals(((CurrentTrackDetailsEvent) event).getAudioTrack().getTitle());
    }

    private static AudioEvent awaitEvent(int from, Predicate<AudioEvent> wanted) throws InterruptedException {
        // 300 tries with a 100 ms sleep give about 30 seconds before the AssertionError.
        for (int i = 0; i < 300; i++) {
            // The subList from the start index skips events that arrived before the test began.
            for (AudioEvent event : events.subList(from, events.size())) {
                if (wanted.test(event)) return event;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Expected event did not come");
    }
}
