package be.jalrovan.doip.audioip.openaudio.drivers;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.AudioSystemConfigurer;
import be.jalrovan.audiointerface.AudioSystemFactory;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.FindAudioSourcesCommand;
import be.jalrovan.audiointerface.command.FindGroupZoneInfoCommand;
import be.jalrovan.audiointerface.command.PlayNextCommand;
import be.jalrovan.audiointerface.command.PlayPreviousCommand;
import be.jalrovan.audiointerface.command.SetOffCommand;
import be.jalrovan.audiointerface.command.UngroupCommand;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioSystem;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.boseclient.BoseBackPressureHandler;
import be.jalrovan.boseclient.domain.BoseGroup;
import be.jalrovan.boseclient.domain.BosePlayer;
import be.jalrovan.boseclient.domain.source.AuxSource;
import be.jalrovan.boseclient.domain.source.FavoritesSource;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.PlayerWriterErrorListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.UpnpErrorListener;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;
import be.jalrovan.doip.exceptions.UnknownAudioDriverException;

public class BoseOpenAudioDriver extends OpenAudioDriver {

    private AudioInterface audioInterface;
    private AudioPlayerCache audioPlayerCache;
    private final ConfiguredPlayersFilter configuredPlayersFilter;

    /**
     * Scaled by the cache size in undiscoveredForTooLong, not used as a fixed limit.
     */
    private static final int ALLOWED_UNDISCOVERED_ROUNDS = 5;

    public BoseOpenAudioDriver(String ipAddress, int port, AudioInterfaceIP audioInterfaceIP,
                               AudioSystemConfigurer audioSystemConfigurer) throws UnknownAudioDriverException {
        super(ipAddress,port,audioInterfaceIP);
        AudioSystemFactory audioSystemFactory = new AudioSystemFactory();
        // No system arguments are passed. Sources and group/zone info are looked up through these
        // two commands.
        AudioSystem audioSystem = audioSystemFactory.create(audioSystemConfigurer, new String[]{},
                new ExecutableCommand[]{
                        new FindAudioSourcesCommand(),
                        new FindGroupZoneInfoCommand()
                });
        audioInterface = audioSystem.getAudioInterface();
        audioPlayerCache = new AudioPlayerCache();
        // The filter shares this cache, so player events pass only for players the cache knows by
        // name.
        configuredPlayersFilter = new ConfiguredPlayersFilter(audioPlayerCache);

        registerDefaultListeners(this.audioInterface);
        this.audioInterface.registerListener(new PlayerWriterErrorListener(this));
        this.audioInterface.registerListener(new UpnpErrorListener(audioInterface));
        this.audioInterface.registerFilter(configuredPlayersFilter);
        this.audioInterface.registerBackPressureHandler(new BoseBackPressureHandler());
    }

    @Override
    protected void activateSource1(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateStreamingSource(audioInterfaceIP, FavoritesSource.getInstance(), true);
    }

    @Override
    protected void activateSource2(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateAuxSource(audioInterfaceIP, "AUX", "AUX1");
    }

    @Override
    protected void activateSource3(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateAuxSource(audioInterfaceIP, "AUX2");
    }

    @Override
    protected void activateSource4(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateAuxSource(audioInterfaceIP, "AUX3");
    }

    @Override
    protected void activateSource5(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // empty
    }

    @Override
    protected void activateSource6(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // empty
    }

    @Override
    protected void activateSource7(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // empty
    }

    @Override
    protected void activateSource8(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // empty
    }

    private void activateAuxSource(AudioInterfaceIP audioInterfaceIP, String... inputsToTry) throws NoSuchDeviceException {
        try {
            // An unknown player is logged and swallowed here, so callers never see
            // NoSuchDeviceException from this path.
            AuxSource.getInstance().activateAuxInput(audioInterface, findPlayerOrGroup(audioInterfaceIP), inputsToTry);
        } catch (NoSuchDeviceException ex) {
            Logger.warn("Unable to activate aux for " + audioInterfaceIP.name + ". Because the player is not know in the TT system");
        }
    }

    @Override
    protected void nextOrPrevious(AudioInterfaceIP audioInterfaceIP, byte direction, byte maximumFavoriteIndex) throws NoSuchDeviceException {
        AudioPlayer currentPlayer;
        try {
            currentPlayer = findPlayerOrGroup(audioInterfaceIP);
        } catch (NoSuchDeviceException ex) {
            Logger.warn("Unable to activate aux for " + audioInterfaceIP.name + ". Because the player is not know in the TT system");
            return;
        }
        // A negative index steps back a track; zero or any positive index steps forward. The
        // maximum index plays no part for this system.
        if (direction < 0) {
            audioInterface.execute(new PlayPreviousCommand(currentPlayer));
        } else {
            audioInterface.execute(new PlayNextCommand(currentPlayer));
        }
    }

    @Override
    protected AudioGroup playerToBrandedGroup(AudioPlayer audioPlayer) {
        // off casts groups to BoseGroup, which relies on every group being built here.
        return new BoseGroup((BosePlayer) audioPlayer);
    }

    @Override
    protected boolean undiscoveredForTooLong(int undiscoveredCounter) {
        // The limit grows with the number of cached players. With 4 players the counter must
        // exceed 20; with an empty cache any positive counter exceeds 0.
        return undiscoveredCounter > ALLOWED_UNDISCOVERED_ROUNDS * audioPlayerCache.size();
    }

    @Override
    public byte getSourceByte(AudioSource audioSource) {
        return getSourceByteFor(audioSource);
    }

    /**
     * Package-level static so the mapping can be used without a driver instance. A null or
     * unrecognised source gives 73.
     */
    static byte getSourceByteFor(AudioSource audioSource) {
        if (audioSource == null) {
            return 73;
        } else if (audioSource.getName().equals("Favorites")) {
            return 38;
        } else if (audioSource instanceof AuxSource) {
            AuxSource auxSource = (AuxSource) audioSource;
            // "AUX" and "AUX1" share 39, matching activateSource2, which tries both IDs.
            if (auxSource.getSourceID().equals("AUX") || auxSource.getSourceID().equals("AUX1")) {
                return 39;
            } else if (auxSource.getSourceID().equals("AUX2")) {
                return 40;
            } else if (auxSource.getSourceID().equals("AUX3")) {
                return 41;
            }
        }
        return 73;
    }

    @Override
    protected void off(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        AudioPlayer possibleGroup;
        try {
            possibleGroup = findPlayerOrGroup(audioInterfaceIP);
        } catch (NoSuchDeviceException ex) {
            Logger.warn("Unable to switch off " + audioInterfaceIP.name + ". Because the player is not know in the TT system");
            return;
        }

        // This lookup is outside the try, so a NoSuchDeviceException from it propagates to the
        // caller.
        AudioPlayer leavingPlayer = findPlayer(audioInterfaceIP);

        if (isGroup(possibleGroup)) {
            // When the leaving player leads the group, the group is dissolved and the leader
            // switched off, in that order.
            if (leavingPlayer instanceof BosePlayer && ((BoseGroup) possibleGroup).isLeader((BosePlayer) leavingPlayer)) {
                // The complete group will be turned off
                getAudioInterface().execute(new UngroupCommand(possibleGroup, leavingPlayer));
                getAudioInterface().execute(new SetOffCommand(leavingPlayer));
            } else {
                // Only the one player being turned off should leave the group
                ((AudioGroup) possibleGroup).removeMember(leavingPlayer);
                getAudioInterface().execute(new UngroupCommand(possibleGroup, leavingPlayer));
            }
        } else {
            // Switching off a non-grouped player
            getAudioInterface().execute(new SetOffCommand(possibleGroup));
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
