/*
 * Checks SetVolumeCommandFilter.isObsolete, given a command and an iterator over the queue
 * starting at that command. An absolute volume command is dropped when a later volume command for
 * the same player is queued, and its value is folded into that command. A command for another
 * player does not count. An unmute is kept, while a mute gives way to a later volume change.
 */
package be.jalrovan.audiointerface.util.queue.scheduled;

import be.jalrovan.audiointerface.command.SetMutedCommand;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The command processor asks this filter, for each command it takes, whether a later queued
 * command makes it obsolete.
 */
public class SetVolumeCommandFilterTest {
    private final AudioPlayer kitchen = new AudioPlayer("Kitchen", "127.0.0.1");
    private final SetVolumeCommandFilter filter = new SetVolumeCommandFilter();

    @BeforeClass
    public static void quietLogger() {
        Logger.init((JProsoftLogger) Proxy.newProxyInstance(JProsoftLogger.class.getClassLoader(),
                new Class[]{JProsoftLogger.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
    }

    @Test
    public void olderVolumeCommandIsDroppedAndMergedIntoTheQueuedOneOfTheSamePlayer() {
        // The older command sets 30; the queued one is a relative step of +2, the true third
        // argument.
        SetVolumeCommand older = new SetVolumeCommand(kitchen, 30), queuedStep = new SetVolumeCommand(kitchen, 2, true);
        assertTrue(filter.isObsolete(older, Arrays.asList(older, queuedStep).listIterator()));
        // Folding turns the step into 30 + 2 = 32.
        assertEquals(32, queuedStep.getVolume());

        SetVolumeCommand otherPlayer = new SetVolumeCommand(new AudioPlayer("Garden", "127.0.0.1"), 5, true);
        // A command for another player neither drops the older one nor takes its value.
        assertFalse(filter.isObsolete(older, Arrays.asList(older, otherPlayer).listIterator()));
    }

    @Test
    public void unmuteIsKeptButMuteGivesWayToAQueuedVolumeChange() {
        SetVolumeCommand queued = new SetVolumeCommand(kitchen, 40);
        SetMutedCommand unmute = new SetMutedCommand(kitchen, false), mute = new SetMutedCommand(kitchen, true);
        // The lists mix command types, so they are typed as Object.
        assertFalse(filter.isObsolete(unmute, Arrays.<Object>asList(unmute, queued).listIterator()));
        assertTrue(filter.isObsolete(mute, Arrays.<Object>asList(mute, queued).listIterator()));
    }
}
