/*
 * Runs the client end to end against a player on loopback. Class setup skips unless every
 * interface that is up is loopback. It starts SonosZonePlayer, builds an AudioInterface through
 * AudioSystemFactory with FindAudioSourcesCommand as initial command, and registers one listener
 * that puts every event of six types on a shared queue. It then waits for the first players and
 * sources events and keeps the first player for all tests. Each test clears the queue, executes
 * commands and waits through await for a matching event, dropping the others. Teardown disconnects
 * the interface and stops the player.
 */
package be.jalrovan.sonosclient;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.AudioSystemFactory;
import be.jalrovan.audiointerface.command.FindAudioSourcesCommand;
import be.jalrovan.audiointerface.command.PlayNextCommand;
import be.jalrovan.audiointerface.command.SetMutedCommand;
import be.jalrovan.audiointerface.command.SetPausedCommand;
import be.jalrovan.audiointerface.command.SetPlayingCommand;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import be.jalrovan.sonosclient.domain.source.FavoritesSource;
import be.jalrovan.sonosclient.domain.source.SonosDummyAudioSource;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.sonos.SonosZonePlayer;

import java.lang.reflect.Proxy;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Sonos client as the central unit's Sonos driver builds it, against a stand-in player found by
 * SSDP on loopback. Needs multicast routed on lo (see README).
 * The tests share the player and run in name order: the preset leaves the queue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SonosClientTest {

    /**
     * Static because the one listener registered in discover outlives the test instances.
     */
    private static final LinkedBlockingQueue<AudioEvent> events = new LinkedBlockingQueue<>();
    private static SonosZonePlayer standIn;
    private static AudioInterface audioInterface;
    private static AudioPlayer kitchen;
    private static AudioSourcesEvent sources;

    @BeforeClass
    public static void discover() throws Exception {
        // An assumption failure marks the class as skipped, not failed.
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) // SSDP must not leave the machine
            Assume.assumeTrue("needs the loopback-only network namespace", i.isLoopback() || !i.isUp());
        quietLogger();
        standIn = new SonosZonePlayer("Kitchen", "Play:1");
        standIn.start();
        // The empty array and the initial FindAudioSourcesCommand go to the factory together with
        // the configurer's address and port.
        audioInterface = new AudioSystemFactory().create(new SonosConfigurer("127.0.0.1", 55954), new String[]{}, new FindAudioSourcesCommand()).getAudioInterface();
        audioInterface.registerListener(new AudioEventListener(AudioPlayersEvent.class, AudioSourcesEvent.class, VolumeEvent.class,
                PlayerStateEvent.class, CurrentTrackDetailsEvent.class, ErrorEvent.class) {
            @Override
            public void onAudioEvent(AudioEvent event) {
                events.add(event);
            }
        });
        // Any AudioPlayersEvent matches; its first player is the one every test uses.
        kitchen = await(AudioPlayersEvent.class, e -> true).getAudioPlayers()[0];
        sources = await(AudioSourcesEvent.class, e -> true);
    }

    static void quietLogger() {
        // Proxy logger that answers false for the boolean method and null for the rest.
        // Package-visible so SonosRulesTest reuses it.
        Logger.init((JProsoftLogger) Proxy.newProxyInstance(SonosClientTest.class.getClassLoader(), new Class[]{JProsoftLogger.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    @AfterClass
    public static void disconnect() {
        // The fields are null when discover stopped before setting them, as after a failed
        // assumption.
        if (audioInterface != null)
            audioInterface.disconnect();
        if (standIn != null)
            standIn.stop();
    }

    @Before
    public void forgetEarlierEvents() {
        // Keeps events of an earlier test from satisfying this test's awaits.
        events.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T extends AudioEvent> T await(Class<T> type, Predicate<T> matches) throws InterruptedException {
        // One forty-second deadline covers the whole wait: each poll gets only the time left, and
        // a poll with no time left returns null at once.
        long end = System.currentTimeMillis() + 40000;
        // Events of other types, or that fail the predicate, are taken off the queue and lost.
        for (AudioEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (type.isInstance(e) && matches.test((T) e))
                return (T) e;
        fail("no " + type.getSimpleName());
        // Unreachable after fail, but the compiler needs a return.
        return null;
    }

    @Test
    public void discoveryFindsThePlayerByRoomNameAndItsMusicServices() {
        assertEquals("Kitchen", kitchen.getName());
        assertEquals("127.0.0.1", kitchen.getUri());
        // Two music services are expected, the first of them one that cannot be activated.
        assertEquals(2, sources.getAudioSources().length);
        assertTrue(sources.getAudioSources()[0] instanceof SonosDummyAudioSource);
    }

    @Test
    public void volumeAndMuteComeBackAsVolumeEvents() throws Exception {
        audioInterface.execute(new SetVolumeCommand(kitchen, 33));
        // Waits for the event at volume 33, skipping any earlier volume event.
        assertFalse(await(VolumeEvent.class, e -> e.getVolume() == 33).isMuted());
        audioInterface.execute(new SetMutedCommand(kitchen, true));
        await(VolumeEvent.class, VolumeEvent::isMuted);
    }

    @Test
    public void playThenPauseAreConfirmedByThePlayer() throws Exception {
        audioInterface.execute(new SetPlayingCommand(kitchen));
        await(PlayerStateEvent.class, e -> e.getCurrentState() == PlayerState.PLAYING_CONFIRMED);
        audioInterface.execute(new SetPausedCommand(kitchen));
        await(PlayerStateEvent.class, e -> e.getCurrentState() == PlayerState.PAUSED_CONFIRMED);
    }

    @Test
    public void nextSkipsToTheNextQueuedTrackAndPastTheEndIsAnUpnpError() throws Exception {
        // In name order this runs before play and preset, so neither has touched the queue yet.
        for (String title : new String[]{"Track 2", "Track 3"}) {
            audioInterface.execute(new PlayNextCommand(kitchen));
            assertEquals("Artist", await(CurrentTrackDetailsEvent.class, e -> title.equals(e.getAudioTrack().getTitle())).getAudioTrack().getArtist());
        }
        audioInterface.execute(new PlayNextCommand(kitchen));
        // Skipping past Track 3 comes back as an ErrorEvent whose message is 711.
        assertEquals("711", await(ErrorEvent.class, e -> true).getMessage());
    }

    @Test
    public void presetPlaysTheFavouriteStation() throws Exception {
        // Activates favourite 1 on the kitchen player directly through the singleton source.
        FavoritesSource.getInstance().activate(audioInterface, new FavoriteActivationDetails(kitchen, (byte) 1));
        // Comparing identity against the singleton tells a favourite apart from other sources.
        CurrentTrackDetailsEvent radio = await(CurrentTrackDetailsEvent.class, e -> e.getAudioSource() == FavoritesSource.getInstance());
        assertEquals("Jazz Radio", radio.getAudioTrack().getArtist());
        await(PlayerStateEvent.class, e -> e.getCurrentState() == PlayerState.PLAYING_CONFIRMED);
    }
}
