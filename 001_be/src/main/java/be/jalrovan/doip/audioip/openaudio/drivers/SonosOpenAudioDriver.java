/*
 * Adapts an audio system, built by AudioSystemFactory with FindAudioSourcesCommand as its only
 * command, to the OpenAudioDriver hooks it overrides: source activation slots, next/previous
 * stepping, source-to-byte mapping and the undiscovered-player timeout. The constructor creates
 * the audio interface, a player cache and a ConfiguredPlayersFilter built on that cache. It then
 * registers the default listeners, a UPnP error listener and the filter on the interface. The same
 * cache instance is exposed through getAudioPlayerCache and sizes the timeout in
 * undiscoveredForTooLong. Slots one to three activate Favorites, Playlists and AUX, and slots four
 * to eight do nothing.
 */
package be.jalrovan.doip.audioip.openaudio.drivers;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.AudioSystemConfigurer;
import be.jalrovan.audiointerface.AudioSystemFactory;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.FindAudioSourcesCommand;
import be.jalrovan.audiointerface.command.PlayFavoriteOnCurrentSourceCommand;
import be.jalrovan.audiointerface.command.PlayNextCommand;
import be.jalrovan.audiointerface.command.PlayPreviousCommand;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioSystem;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.UpnpErrorListener;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;
import be.jalrovan.doip.exceptions.UnknownAudioDriverException;
import be.jalrovan.sonosclient.domain.SonosGroup;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.source.AuxSource;
import be.jalrovan.sonosclient.domain.source.FavoritesSource;
import be.jalrovan.sonosclient.domain.source.PlaylistsSource;

public class SonosOpenAudioDriver extends OpenAudioDriver {

    /**
     * Number of rounds allowed per cached player before undiscoveredForTooLong reports a player as
     * gone, so the real limit scales with how many players are cached.
     */
    private static final int ALLOWED_UNDISCOVERED_ROUNDS = 5;

    private AudioInterface audioInterface;
    private AudioPlayerCache audioPlayerCache;
    private final ConfiguredPlayersFilter configuredPlayersFilter;

    public SonosOpenAudioDriver(String ipAddress, int port, AudioInterfaceIP audioInterfaceIP, AudioSystemConfigurer audioSystemConfigurer) throws UnknownAudioDriverException {
        super(ipAddress, port, audioInterfaceIP);

        AudioSystemFactory audioSystemFactory = new AudioSystemFactory();
        // Builds the audio system with an empty string array and a command array holding only
        // FindAudioSourcesCommand.
        AudioSystem audioSystem = audioSystemFactory.create(audioSystemConfigurer, new String[]{}, new ExecutableCommand[]{
                new FindAudioSourcesCommand()
        });

        audioInterface = audioSystem.getAudioInterface();
        audioPlayerCache = new AudioPlayerCache();
        // The filter is built on the same cache instance that this driver returns from
        // getAudioPlayerCache and measures in undiscoveredForTooLong, so the cache must exist
        // before the filter is created.
        configuredPlayersFilter = new ConfiguredPlayersFilter(audioPlayerCache);

        // Registration order is the base class's default listeners, then the UPnP error listener,
        // then the filter built on the cache.
        registerDefaultListeners(audioInterface);
        audioInterface.registerListener(new UpnpErrorListener(audioInterface));
        audioInterface.registerFilter(configuredPlayersFilter);
    }

    @Override
    protected void nextOrPrevious(AudioInterfaceIP audioInterfaceIP, byte direction, byte maximumFavoriteIndex) throws NoSuchDeviceException {
        // On the Favorites source this steps through favorites. On any other source the sign of
        // direction chooses the action: negative means previous, zero or positive means next.
        AudioPlayer currentPlayer = findPlayerOrGroup(audioInterfaceIP);
        // Without a recorded source change there is nothing to step through, so the call only logs
        // and returns without sending any command.
        AudioSource currentSource = currentPlayer.getLastSourceChange();
        if (currentSource == null) {
            TDSMain.cu.log.error("Sonos nextOrPrevious not executed - no current source");
            return;
        }
        // The name check and the equality check differ: a source named Favorites that is not equal
        // to the FavoritesSource singleton is activated as the singleton at favorite index 0
        // instead of being stepped.
        if (currentSource.getName().equals("Favorites")) {
            if (currentSource.equals(FavoritesSource.getInstance())) {
                // direction and maximumFavoriteIndex are passed straight to the command, which
                // picks the favorite to play on the current player.
                audioInterface.execute(new PlayFavoriteOnCurrentSourceCommand(audioInterface, currentPlayer, direction, maximumFavoriteIndex, true));
            } else {
                FavoritesSource.getInstance().activate(audioInterface, new FavoriteActivationDetails(currentPlayer, (byte) 0));
            }
        } else {
            if (direction < 0) {
                audioInterface.execute(new PlayPreviousCommand(currentPlayer));
            } else {
                audioInterface.execute(new PlayNextCommand(currentPlayer));
            }
        }
    }

    @Override
    protected void activateSource1(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // The boolean flag is true for Favorites and Playlists and false for AUX; what it changes
        // is decided inside activateStreamingSource.
        activateStreamingSource(audioInterfaceIP, FavoritesSource.getInstance(), true);
    }

    @Override
    protected void activateSource2(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateStreamingSource(audioInterfaceIP, PlaylistsSource.getInstance(), true);
    }

    @Override
    protected void activateSource3(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateStreamingSource(audioInterfaceIP, AuxSource.getInstance(), false);
    }

    /**
     * Slots four to eight are empty overrides, so activating any of them has no effect on this
     * driver.
     */
    @Override
    protected void activateSource4(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
    }

    @Override
    protected void activateSource5(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
    }

    @Override
    protected void activateSource6(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
    }

    @Override
    protected void activateSource7(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
    }

    @Override
    protected void activateSource8(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
    }

    @Override
    protected AudioGroup playerToBrandedGroup(AudioPlayer audioPlayer) {
        // The cast requires every player passed here to be of the branded player type; any other
        // AudioPlayer fails with ClassCastException.
        return new SonosGroup((SonosPlayer) audioPlayer);
    }

    @Override
    protected boolean undiscoveredForTooLong(int undiscoveredCounter) {
        // With 3 cached players the limit is 5 * 3 = 15, so a counter of 16 returns true and 15
        // returns false. With an empty cache the limit is 0 and any counter above 0 returns true.
        return undiscoveredCounter > ALLOWED_UNDISCOVERED_ROUNDS * audioPlayerCache.size();
    }

    @Override
    public byte getSourceByte(AudioSource audioSource) {
        // A null source and any name other than the three known ones both give 0x29, while
        // Favorites, Playlists and AUX give 0x26, 0x27 and 0x28. Names are compared
        // case-sensitively.
        if (audioSource == null) {
            return 0x29;
        } else if (audioSource.getName().equals("Favorites")) {
            return 0x26;
        } else if (audioSource.getName().equals("Playlists")) {
            return 0x27;
        } else if (audioSource.getName().equals("AUX")) {
            return 0x28;
        } else {
            return 0x29;
        }
    }

    @Override
    protected AudioInterface getAudioInterface() {
        return audioInterface;
    }

    @Override
    public AudioPlayerCache getAudioPlayerCache() {
        return audioPlayerCache;
    }
}
