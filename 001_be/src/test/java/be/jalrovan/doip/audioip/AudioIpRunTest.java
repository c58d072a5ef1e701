package be.jalrovan.doip.audioip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun;
import be.jalrovan.DoipRun.Gui;
import stubs.bose.SoundTouchSpeaker;
import stubs.heos.HeosSpeaker;
import stubs.nuvo.NuvoPlayer;
import stubs.sonos.SonosZonePlayer;

/**
 * Audio over IP from the program's start (DoipRun, configuration jobs/audioip): audio-IP interfaces
 * whose zone (fnc 31) has its speaker's first source, zone 1 on HEOS, 3 on Sonos, 5 on Bose and 7
 * on Nuvo, with the speakers' stand-ins in this JVM; a GUI on port 55957.
 */
public class AudioIpRunTest {
    private static HeosSpeaker heos;
    private static SonosZonePlayer sonos;
    private static SoundTouchSpeaker bose;
    private static NuvoPlayer nuvo;
    private static DoipRun run;

    @BeforeClass
    public static void startSpeakersAndProgram() throws Exception {
        heos = new HeosSpeaker("Kitchen");
        sonos = new SonosZonePlayer("Living Room", "Play:1");
        sonos.start();
        bose = new SoundTouchSpeaker("Bedroom", "A81B6A536A98", Map.of("AUX", true));
        nuvo = new NuvoPlayer("nuvo-study-0001", 4747, "Study");
        run = DoipRun.start("audioip");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (run != null) run.close();
        if (heos != null) heos.close();
        if (sonos != null) sonos.stop();
        if (bose != null) bose.close();
        if (nuvo != null) nuvo.close();
    }

    @Test
    public void zonesOnHeosSonosAndBosePlayWhatTheirSpeakersReport() throws Exception {
        try (Gui gui = run.gui()) {
            onWithSourceAndVolume(gui, 1, "Radio One");
            next(gui, 1, "Jazz Radio");
            assertEquals("play", heos.state);
            assertEquals(40, heos.volume);
            assertTrue(heos.commands.stream().anyMatch(c -> c.startsWith("browse/play_stream?") && c.contains("mid=s1002")));

            onWithSourceAndVolume(gui, 3, "Radio One");
            next(gui, 3, "Jazz Radio");
            // the new favourite is reported on SetAVTransportURI, before the Play that follows it
            for (long end = System.currentTimeMillis() + 5000; !sonos.getTransport().startsWith("PLAYING") && System.currentTimeMillis() < end; )
                Thread.sleep(100);
            assertEquals("PLAYING x-sonosapi-stream:s1002?sid=254", sonos.getTransport());
            assertEquals(40, sonos.getVolume());

            onWithSourceAndVolume(gui, 5, "Song 1");
            next(gui, 5, "Song 2");
            assertEquals("INTERNET_RADIO", bose.getSource());
            assertEquals(40, bose.getVolume());
        }
    }

    @Test
    public void nuvoZoneTakesSourceAndVolumeFromItsPlayer() throws Exception {
        try (Gui gui = run.gui()) {
            onWithSourceAndVolume(gui, 7, "Radio One");
            assertTrue(nuvo.requests.contains("invoke /stable/tuneIn/myfavorites/play/0"));
            assertTrue(nuvo.requests.contains("updateValue /stable/av/volume"));
        }
    }

    @Test
    public void unknownZoneIsNotFoundAndChangesNothing() throws Exception {
        try (Gui gui = run.gui()) {
            gui.send(0x03, 1, 31, 0, 99, 1); // the answer: the request echoed without a state
            assertArrayEquals(new byte[]{0x06, 1, 31, 0, 99}, gui.await(r -> r[0] == 0x06));
            gui.set(1, 31, 99, 59, 77);
            gui.set(1, 31, 99, 38);
            gui.socket.setSoTimeout(1500);
            try {
                fail("answer to a set of an unknown zone: " + Arrays.toString(gui.reply()));
            } catch (SocketTimeoutException expected) {
            }
            for (int volume : new int[]{heos.volume, sonos.getVolume(), bose.getVolume(), nuvo.getVolume()})
                assertNotEquals(77, volume);
        }
    }

    /**
     * Waits until the zone's player is found (the zone reports no error), switches the zone on with
     * its source 1 and sets volume 40; the reports must carry the state, the track and the volume
     * that come back from the speaker.
     */
    private static void onWithSourceAndVolume(Gui gui, int zone, String track) throws Exception {
        gui.socket.setSoTimeout(10000);
        for (long end = System.currentTimeMillis() + 60000; gui.subscribe(1, 31, zone)[5] != 0; Thread.sleep(500))
            assertTrue("no player found for zone " + zone, System.currentTimeMillis() < end);
        gui.set(1, 31, zone, 38);
        report(gui, zone, r -> r[6] == 38 && text(r).contains(track));
        gui.set(1, 31, zone, 59, 40);
        report(gui, zone, r -> r[6] == 38 && r[7] == 40 && text(r).contains(track));
    }

    /** Goes to the next track; the report must carry the speaker's next track, still on and at volume 40. */
    private static void next(Gui gui, int zone, String track) throws Exception {
        gui.set(1, 31, zone, 88);
        report(gui, zone, r -> r[6] == 38 && r[7] == 40 && text(r).contains(track));
    }

    private static void report(Gui gui, int zone, Predicate<byte[]> fits) throws Exception {
        byte[] r;
        do {
            r = gui.report(1, 31, zone);
        } while (!fits.test(r));
    }

    /** The texts of a zone report (10 cen fnc nrH nrL err state volume 3, then 3 texts each after its length): source, line 1, line 2. */
    private static String text(byte[] r) {
        StringBuilder text = new StringBuilder();
        for (int i = 9; i < r.length; i += 1 + (r[i] & 0xFF))
            text.append(new String(r, i + 1, r[i] & 0xFF, StandardCharsets.UTF_8)).append('|');
        return text.toString();
    }
}
