/*
 * Runs the HEOS jobs end to end through AudioInterface against a HeosSpeaker on loopback, with one
 * speaker, one interface and one player shared by every test. Discovery builds the interface from
 * HeosConfigurer through AudioSystemFactory, and a listener puts events of four types into a
 * static queue. Each test executes commands, waits through next for the event that confirms them,
 * then checks what the speaker recorded. Events left over from earlier tests stay in the queue,
 * and next discards them until a match arrives, so tests wait for specific values rather than the
 * next event.
 */
package be.jalrovan.heosclient;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.AudioSystemFactory;
import be.jalrovan.audiointerface.command.FindAudioCollectionsCommand;
import be.jalrovan.audiointerface.command.FindAudioSourcesCommand;
import be.jalrovan.audiointerface.command.PlayNextCommand;
import be.jalrovan.audiointerface.command.SetPausedCommand;
import be.jalrovan.audiointerface.command.SetPlayingCommand;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.audiointerface.util.queue.scheduled.SetVolumeCommandFilter;
import be.jalrovan.heosclient.domain.source.AuxInputSource;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.heos.HeosSpeaker;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.*;

/**
 * The HEOS jobs through AudioInterface, built from HeosConfigurer as the central unit's driver does,
 * against the HEOS speaker stand-in found by SSDP on loopback.
 */
public class HeosAudioSystemTest {
    private static final BlockingQueue<AudioEvent> events = new LinkedBlockingQueue<>();
    private static HeosSpeaker speaker;
    private static AudioInterface audio;
    private static AudioPlayer player;

    @BeforeClass
    public static void discover() throws Exception {
        // A logger proxy whose boolean methods return false and whose other methods return null,
        // so logging does nothing.
        Logger.init((JProsoftLogger) Proxy.newProxyInstance(JProsoftLogger.class.getClassLoader(),
                new Class[]{JProsoftLogger.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        speaker = new HeosSpeaker("Kitchen");
        audio = new AudioSystemFactory().create(new HeosConfigurer(), new String[]{}, new FindAudioSourcesCommand()).getAudioInterface();
        // Only these four event types reach the queue.
        audio.registerListener(new AudioEventListener(NewAudioPlayerEvent.class, VolumeEvent.class, PlayerStateEvent.class,
                CurrentTrackDetailsEvent.class) {
            public void onAudioEvent(AudioEvent event) {
                events.add(event);
            }
        });
        // Blocks until the first player is found; every test then commands that player.
        player = next(NewAudioPlayerEvent.class, e -> true).getAudioPlayer();
    }

    @AfterClass
    public static void close() throws Exception {
        audio.disconnect();
        speaker.close();
    }

    /**
     * Waits up to 40 s per polled event and drops any event of another type or that fails the
     * match. A poll that times out ends the wait with an AssertionError naming the type.
     */
    private static <T extends AudioEvent> T next(Class<T> type, Predicate<T> match) throws InterruptedException {
        for (AudioEvent e; (e = events.poll(40, TimeUnit.SECONDS)) != null; )
            if (type.isInstance(e) && match.test(type.cast(e))) return type.cast(e);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void discoveryFindsTheSpeakerByRoomNameAtTheAddressReached() {
        assertEquals("Kitchen", player.getName());
        assertEquals("127.0.0.1", player.getUri());
        // Discovery asked the speaker to send change events, which the later tests rely on to
        // confirm commands.
        assertTrue(speaker.commands.contains("system/register_for_change_events?enable=on"));
    }

    @Test
    public void volumeReachesTheSpeakerAndComesBack() throws Exception {
        audio.execute(new SetVolumeCommand(player, 33));
        // The event carries the same AudioPlayer object found at discovery.
        assertSame(player, next(VolumeEvent.class, e -> e.getVolume() == 33).getAudioPlayer());
        assertEquals(33, speaker.volume);
    }

    @Test
    public void volumeStepsQueuedWhileSuspendedAddUpOnceWhenTheQueueIsCleaned() throws Exception {
        audio.execute(new SetVolumeCommand(player, 30));
        // The base of 30 must be confirmed before the steps, so they add to it.
        next(VolumeEvent.class, e -> e.getVolume() == 30);
        audio.activateLowMessageRate(0);
        audio.activateLowMessageRate(1000); // a second request within the interval suspends the processor
        audio.execute(new SetVolumeCommand(player, 2, true));
        audio.execute(new SetVolumeCommand(player, 3, true));
        audio.activateLowMessageRate(1000); // suspends again and cleans the queue
        // 30 + 2 + 3 = 35: the two queued steps are merged and applied once each.
        next(VolumeEvent.class, e -> e.getVolume() == 35);
        assertEquals(35, speaker.volume);
    }

    @Test
    public void aVolumeChangeIsNotMergedIntoOneThatAlreadyRan() throws Exception {
        // This command has already run and been confirmed at 31.
        SetVolumeCommand ran = new SetVolumeCommand(player, 31);
        audio.execute(ran);
        next(VolumeEvent.class, e -> e.getVolume() == 31);
        SetVolumeCommand step = new SetVolumeCommand(player, 3, true);
        // Even listed before the step, a command that already ran must not take the step's value,
        // so the step is kept.
        assertFalse(new SetVolumeCommandFilter().isObsolete(step, Arrays.asList(ran, step).listIterator()));
    }

    @Test
    public void aBrowseOfAnUnknownSourceIsCancelledAndTheNextCommandRunsAtOnce() throws Exception {
        // A source named Nowhere with no id, which the speaker does not know.
        FindAudioCollectionsCommand browse = new FindAudioCollectionsCommand(player, new AuxInputSource.ChildSource("Nowhere", null));
        audio.execute(browse);
        audio.execute(new SetVolumeCommand(player, 27));
        long start = System.currentTimeMillis();
        next(VolumeEvent.class, e -> e.getVolume() == 27);
        assertTrue(System.currentTimeMillis() - start < 10000); // not after the 15 s wait for a stuck lookup
        // The browse ends cancelled instead of holding up the volume command.
        assertTrue(browse.isCancelled());
    }

    @Test
    public void playAndPauseReachTheSpeakerAndComeBack() throws Exception {
        audio.execute(new SetPlayingCommand(player));
        // The playing state is confirmed by the speaker, not just requested.
        next(PlayerStateEvent.class, e -> e.getCurrentState() == PlayerState.PLAYING_CONFIRMED);
        audio.execute(new SetPausedCommand(player));
        next(PlayerStateEvent.class, e -> e.getCurrentState() == PlayerState.PAUSED_CONFIRMED);
        assertEquals("pause", speaker.state);
    }

    @Test
    public void nextTrackIsPlayedAndItsDetailsComeBack() throws Exception {
        audio.execute(new PlayNextCommand(player));
        // The speaker reports So What as the track after next, and its counter moves to 1.
        next(CurrentTrackDetailsEvent.class, e -> "So What".equals(e.getAudioTrack().getTitle()));
        assertEquals(1, speaker.track);
    }
}
