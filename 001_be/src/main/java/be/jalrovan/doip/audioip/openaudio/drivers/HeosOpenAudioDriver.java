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
import be.jalrovan.audiointerface.command.SetShuffleAndRepeatCommand;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioSystem;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.HeosCliErrorListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.PlayerWriterErrorListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.TrackProgressListener;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;
import be.jalrovan.doip.exceptions.UnknownAudioDriverException;
import be.jalrovan.heosclient.domain.HeosGroup;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.domain.source.AuxInputSource;
import be.jalrovan.heosclient.domain.source.DeezerSource;
import be.jalrovan.heosclient.domain.source.TuneInSource;
import be.jalrovan.heosclient.domain.source.UsbSource;

public class HeosOpenAudioDriver extends OpenAudioDriver {

    private AudioInterface audioInterface;
    private AudioPlayerCache audioPlayerCache;
    private final ConfiguredPlayersFilter configuredPlayersFilter;
    private static final int ALLOWED_UNDISCOVERED_ROUNDS = 3;
    private static final String OPTICAL_IN = "Optical In";
    private static final String COAXIAL_IN = "Coaxial In";
    private static final String LINE_IN = "Line In";
    private static final String AUX_IN = "AUX In";

    public HeosOpenAudioDriver(String ipAddress, int port, AudioInterfaceIP audioInterfaceIP, String connectionString,
                               AudioSystemConfigurer audioSystemConfigurer) throws UnknownAudioDriverException {
        super(ipAddress, port, audioInterfaceIP);
        String[] connectionParameters = splitConnectionString(connectionString);
        AudioSystemFactory audioSystemFactory = new AudioSystemFactory();
        String[] audioSystemArguments;
        // Field 1 is the account email and field 2 the password, so at least three fields are
        // needed, e.g. [x, user, pass].
        if (connectionParameters.length > CONNECTION_STRING_ACCOUNT_PASSWORD && connectionParameters.length > 1) {
            String userEmail = connectionParameters[CONNECTION_STRING_ACCOUNT_EMAIL];
            String userPassword = connectionParameters[CONNECTION_STRING_ACCOUNT_PASSWORD];
            // Credentials are passed only when both are non-empty; otherwise the system is created
            // without arguments.
            if (!"".equals(userEmail) && !"".equals(userPassword)) {
                audioSystemArguments = new String[]{userEmail, userPassword};
            } else {
                audioSystemArguments = new String[]{};
            }
        } else {
            // Construction still goes on without credentials after this error is logged.
            TDSMain.cu.log.error("Authentication parameters not set but required for HEOS");
            audioSystemArguments = new String[]{};
        }

        AudioSystem audioSystem = audioSystemFactory.create(audioSystemConfigurer, audioSystemArguments,
                new ExecutableCommand[]{
                        new FindAudioSourcesCommand()
                });
        audioInterface = audioSystem.getAudioInterface();
        audioPlayerCache = new AudioPlayerCache();
        configuredPlayersFilter = new ConfiguredPlayersFilter(audioPlayerCache);

        registerDefaultListeners(audioInterface);
        audioInterface.registerListener(new PlayerWriterErrorListener(this));
        audioInterface.registerFilter(configuredPlayersFilter);
        audioInterface.registerListener(new TrackProgressListener(audioInterface));
        audioInterface.registerListener(new HeosCliErrorListener(audioInterface));
    }

    @Override
    protected void nextOrPrevious(AudioInterfaceIP audioInterfaceIP, byte direction, byte maximumFavoriteIndex) throws NoSuchDeviceException {
        // Unlike the Bose driver, an unknown player propagates NoSuchDeviceException from here.
        AudioPlayer currentPlayer = findPlayerOrGroup(audioInterfaceIP);
        if (currentPlayer == null) {
            TDSMain.cu.log.error("HEOS nextOrPrevious not executed - no player attached");
            return;
        }
        AudioSource currentSource = currentPlayer.getLastSourceChange();
        if (currentSource == null) {
            TDSMain.cu.log.error("HEOS nextOrPrevious not executed - no current source");
            return;
        }
        // TuneIn and Favorites are stepped through by favorite index rather than by track.
        if (currentSource.getName().equals("TuneIn") || currentSource.getName().equals("Favorites")) {
            if (currentSource.equals(TuneInSource.getInstance())) {
                // Already on TuneIn: move through favorites using the index and its maximum.
                audioInterface.execute(new PlayFavoriteOnCurrentSourceCommand(audioInterface, currentPlayer, direction, maximumFavoriteIndex, true));
            } else {
                // On Favorites: switch to TuneIn, starting at favorite 0, instead of stepping.
                TuneInSource.getInstance().activate(audioInterface, new FavoriteActivationDetails(currentPlayer, (byte) 0));
            }
        } else {
            // Any other source steps by track: a negative index goes back, zero or positive goes
            // forward.
            if (direction < 0) {
                audioInterface.execute(new PlayPreviousCommand(currentPlayer));
            } else {
                audioInterface.execute(new PlayNextCommand(currentPlayer));
            }
        }
    }

    @Override
    protected void activateSource1(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateStreamingSource(audioInterfaceIP, TuneInSource.getInstance(), true);
    }

    @Override
    protected void activateSource2(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateStreamingSource(audioInterfaceIP, DeezerSource.getInstance(), true);
    }

    @Override
    protected void activateSource3(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateStreamingSource(audioInterfaceIP, UsbSource.getInstance(), false);
    }

    @Override
    protected void activateSource4(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // empty
    }

    @Override
    protected void activateSource5(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // Line In is given first and AUX In second; both map to the same source slot.
        activateAuxSource(audioInterfaceIP, LINE_IN, AUX_IN);
    }

    @Override
    protected void activateSource6(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateAuxSource(audioInterfaceIP, OPTICAL_IN);
    }

    @Override
    protected void activateSource7(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        activateAuxSource(audioInterfaceIP, COAXIAL_IN);
    }

    @Override
    protected void activateSource8(AudioInterfaceIP audioInterfaceIP) throws NoSuchDeviceException {
        // empty
    }

    private void activateAuxSource(AudioInterfaceIP audioInterfaceIP, String... inputsToTry) throws NoSuchDeviceException {
        // If the player is unknown the exception propagates and no loading text is shown.
        AuxInputSource.getInstance().activateAuxInput(audioInterface, findPlayerOrGroup(audioInterfaceIP), inputsToTry);
        showLoadingText(audioInterfaceIP);
    }

    @Override
    protected AudioGroup playerToBrandedGroup(AudioPlayer audioPlayer) {
        return new HeosGroup((HeosPlayer) audioPlayer);
    }

    @Override
    public void playerDiscovered(AudioPlayer audioPlayer) {
        // Base discovery handling runs before shuffle and repeat are forced on for each player
        // found.
        super.playerDiscovered(audioPlayer);
        // On discovery set repeat and shuffle mode to true
        audioInterface.execute(new SetShuffleAndRepeatCommand(audioPlayer, true, true));
    }

    @Override
    protected boolean undiscoveredForTooLong(int undiscoveredCounter) {
        // Fixed limit, independent of the player count: a player is dropped from the fourth
        // undiscovered round onward.
        return undiscoveredCounter > ALLOWED_UNDISCOVERED_ROUNDS;
    }

    @Override
    public byte getSourceByte(AudioSource audioSource) {
        // A null source gives 41, the same value as the 0x29 fallback below.
        if (audioSource == null) {
            return 41;
        } else if (audioSource.getName().equals("TuneIn") || audioSource.getName().equals("Favorites")) {
            return 38;
        } else if (audioSource.getName().equals("Deezer")) {
            return 39;
        } else if (audioSource.getName().equals("USB") || audioSource.getName().equals("Playlists")) {
            return 40;
        } else if (audioSource.getName().contains(AUX_IN)) {
            // -0x01 is stored as the byte 0xFF.
            return -0x01;
        } else {
            return 0x29;
        }
    }

    @Override
    public AudioInterface getAudioInterface() {
        return audioInterface;
    }

    @Override
    public AudioPlayerCache getAudioPlayerCache() {
        return audioPlayerCache;
    }

}
