/*
 * Abstract base for audio drivers that turn zone-level requests from an AudioInterfaceIP agent
 * into commands on an AudioInterface. It resolves each agent to a player or group through an
 * AudioPlayerCache that a subclass supplies. One driver per type id lives in a static map; it is
 * created on first request, shared by every agent registered with that id, and closed by reset.
 * Single volume steps update the zone at once, are recorded in a per-player buffer and are sent by
 * a per-player delayed sender thread; confirmations passed to confirmPlayerVolume are matched
 * against that buffer. Continuous volume changes run on one thread per player, and close stops
 * these threads, disconnects and clears all per-player state.
 */
package be.jalrovan.doip.audioip.openaudio;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.GroupCommand;
import be.jalrovan.audiointerface.command.PlayFavoriteOnCurrentSourceCommand;
import be.jalrovan.audiointerface.command.SetMutedCommand;
import be.jalrovan.audiointerface.command.SetOffCommand;
import be.jalrovan.audiointerface.command.SetPlayingCommand;
import be.jalrovan.audiointerface.command.SetVolumeCommand;
import be.jalrovan.audiointerface.command.UngroupCommand;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.boseclient.BoseConfigurer;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.IPconstants;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.GroupListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.PlayerListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.PlayerStateListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.TrackInfoListener;
import be.jalrovan.doip.audioip.openaudio.audioeventlisteners.VolumeListener;
import be.jalrovan.doip.audioip.openaudio.drivers.BoseOpenAudioDriver;
import be.jalrovan.doip.audioip.openaudio.drivers.HeosOpenAudioDriver;
import be.jalrovan.doip.audioip.openaudio.drivers.SonosOpenAudioDriver;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.exceptions.NoSuchDeviceException;
import be.jalrovan.doip.exceptions.UnknownAudioDriverException;
import be.jalrovan.javahelperclasses.Base64;
import be.jalrovan.heosclient.HeosConfigurer;
import be.jalrovan.heosclient.domain.HeosGroup;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.sonosclient.SonosConfigurer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class OpenAudioDriver extends AudioDriverAdapter {
	
	/**
	 * Line numbers handed to AudSource.SetLineInfo; showLoadingText writes to both lines.
	 */
	public static final byte TEXTUAL_FEEDBACK_LINE1 = 1;
	
	public static final byte TEXTUAL_FEEDBACK_LINE2 = 2;
	
	/**
	 * Positions in the colon-separated connection string returned by splitConnectionString: room
	 * name, account email, then the Base64-encoded password.
	 */
	protected static final byte CONNECTION_STRING_APP_ROOM_NAME = 0;
	
	protected static final byte CONNECTION_STRING_ACCOUNT_EMAIL = 1;
	
	protected static final byte CONNECTION_STRING_ACCOUNT_PASSWORD = 2;
	
	/**
	 * Added to or subtracted from the volume on each volumeUp or volumeDown call.
	 */
	private static final byte VOLUME_STEP = 1;
	
	/**
	 * Passed to nextOrPrevious as the upper favorite bound.
	 */
	private static final byte MAXIMUM_FAVORITE_INDEX = 9;
	
	/**
	 * Substrings that getAuxSourceByte looks for in a source name; LINE_IN and AUX_IN give the
	 * same byte.
	 */
	private static final String OPTICAL_IN = "Optical In";
	
	private static final String COAXIAL_IN = "Coaxial In";
	
	private static final String LINE_IN = "Line In";
	
	private static final String AUX_IN = "AUX In";
	
	/**
	 * Static and shared by all drivers, keyed by the autoboxed type id;
	 * getInstanceAndRegisterAudioInterfaceIP fills it and reset empties it.
	 */
	private static Map drivers = new TreeMap(); // Map<DriverTypeId, OpenAudioDriver>

	/**
	 * playerDiscovered resets a player's count to 0 and playerNotDiscovered adds one. As in the
	 * other TreeMaps here, AudioPlayer keys must be Comparable, or put throws ClassCastException.
	 */
	private Map playerUndiscoveredCounters; // Map<AudioPlayer, Integer undiscoveredCounter>
	
	/**
	 * Created lazily by findPlayerVolumeBuffer; holds the volumes requested but not yet confirmed,
	 * plus the timestamps of recent steps.
	 */
	private Map playerVolumeBuffers; // Map<AudioPlayer, PlayerVolumeBuffer>
	
	/**
	 * Created lazily, and replaced with a new thread once the stored sender reports it is stopped.
	 */
	private Map delayedVolumeCommandSenders; // Map<AudioPlayer, DelayedVolumeCommandSender>
	
	/**
	 * Holds at most one runner per player; a new start replaces the old runner and stops it.
	 */
	private Map volumeRunners; // Map<AudioPlayer, ContinuousVolumeRunner>

	protected OpenAudioDriver(String ipAddress, int port, AudioInterfaceIP agent) throws UnknownAudioDriverException {
		super(ipAddress, port, agent);
		Logger.init(TDSMain.cu.log);
		this.playerUndiscoveredCounters = new TreeMap();
		this.playerVolumeBuffers = new TreeMap();
		this.delayedVolumeCommandSenders = new TreeMap();
		this.volumeRunners = new TreeMap();
	}
	
	/**
	 * Registers five listeners so that device events feed the shared player cache; VolumeListener
	 * and TrackInfoListener also receive this driver.
	 */
	protected void registerDefaultListeners(AudioInterface audioInterface) {
		audioInterface.registerListener(new VolumeListener(this));
		audioInterface.registerListener(new TrackInfoListener(this.getAudioPlayerCache(), this));
		audioInterface.registerListener(new PlayerStateListener(this.getAudioPlayerCache()));
		audioInterface.registerListener(new PlayerListener(this.getAudioPlayerCache(), this));
		audioInterface.registerListener(new GroupListener(this.getAudioPlayerCache()));
	}
	
	@Override
	protected void volumeUp(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.stepPlayerVolume(agent, VOLUME_STEP);
	}
	
	@Override
	protected void volumeDown(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.stepPlayerVolume(agent, (byte) -VOLUME_STEP);
	}
	
	/**
	 * The target is built from the last requested volume when one is pending, so quick repeated
	 * presses add up before the device confirms. Example: current volume 20 with nothing pending;
	 * three up presses request 21, 22 and 23.
	 */
	private void stepPlayerVolume(AudioInterfaceIP agent, byte step) throws NoSuchDeviceException {
		long timestamp = System.currentTimeMillis();
		AudioPlayer player = this.findPlayer(agent);
		PlayerVolumeBuffer buffer = this.findPlayerVolumeBuffer(player);
		int volume;
		if (buffer.hasRequestedVolumes()) {
			volume = buffer.getLastRequestedVolume() + step;
		} else {
			if (player.getCurrentVolume() != null) {
				volume = player.getCurrentVolume().intValue() + step;
			} else {
				// With no known volume the step itself is the target, so a down step gives -1,
				// which the clamp below turns into 0.
				volume = step;
			}
		}
		if (volume < 0) {
			volume = 0;
		}
		// The zone shows the new volume right away, before the device answers, and the request is
		// buffered so confirmPlayerVolume can recognise the echo.
		this.updateInternalPlayerVolume(player, volume);
		buffer.addRequestedVolume(volume);
		// Delay increases when steps follow each other quickly, to avoid flooding devices with requests
		SetVolumeCommand command = new SetVolumeCommand(player, step, true);
		int delay;
		// getTimestamp(0) is the previous press, because timestamps are prepended. Within 600 ms
		// of it: fewer than 3 stored presses send at once, 3 or 4 wait 600 ms, and 5 or more wait
		// 1200 ms. A pause of 600 ms or more clears the history and sends at once.
		if ((timestamp - buffer.getTimestamp(0)) < 600) {
			if (buffer.sizeOfTimestamps() < 3) {
				delay = 0;
			} else if (buffer.sizeOfTimestamps() < 5) {
				delay = 600;
			} else {
				delay = 1200;
			}
		} else {
			buffer.clearTimestamps();
			delay = 0;
		}
		this.findDelayedVolumeCommandSender(player).stepPlayerVolumeWithDelay(command, delay);
		// Prepended only after the delay is chosen, so the count covers earlier presses only.
		buffer.prependTimestamp(timestamp);
	}
	
	/**
	 * Walks the requested volumes in iterator order and removes each until the first one equal to
	 * the confirmed value, which is also removed. Example: if the iterator yields 21, 22, 23 and
	 * 22 is confirmed, then 21 and 22 go and 23 stays. If nothing matches, including an empty
	 * buffer, the change counts as external: the zone takes the value and the buffer is emptied.
	 */
	public void confirmPlayerVolume(AudioPlayer player, int volume) {
		boolean externalVolumeChange = true;
		PlayerVolumeBuffer buffer = this.findPlayerVolumeBuffer(player);
		for (Iterator volumeIterator = buffer.requestedVolumesIterator(); volumeIterator.hasNext();) {
			int currentVolume = ((Integer) volumeIterator.next()).intValue();
			if (currentVolume == volume) {
				externalVolumeChange = false;
				volumeIterator.remove();
				break;
			} else {
				volumeIterator.remove();
			}
		}
		if (externalVolumeChange) {
			this.updateInternalPlayerVolume(player, volume);
			buffer.clearRequestedVolumes();
		}
		// Each removeRequestedVolume call drops one entry until 15 remain.
		if (buffer.sizeOfRequestedVolumes() > 15) { // Limit size of list to limit memory consumption
			int excess = buffer.sizeOfRequestedVolumes() - 15;
			for (int i = 0; i < excess; i++) {
				buffer.removeRequestedVolume();
			}
		}
	}
	
	/**
	 * Before the cache links a player to a zone, the update is only logged and then dropped.
	 */
	private void updateInternalPlayerVolume(AudioPlayer player, int volume) {
		AudioZone zone = this.getAudioPlayerCache().findAudioZone(player);
		if (zone != null) {
			zone.SetVolume((byte) volume);
		} else {
			TDSMain.cu.log.debug("Couldn't update volume (audio zone not yet found) for audio player " + player);
		}
	}
	
	@Override
	protected void startContinuousVolumeUp(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.startVolumeRunner(agent, ContinuousVolumeRunner.Direction.UP);
	}
	
	@Override
	protected void startContinuousVolumeDown(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.startVolumeRunner(agent, ContinuousVolumeRunner.Direction.DOWN);
	}
	
	@Override
	protected void stopContinuousVolumeUp(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.stopVolumeRunner(agent);
	}
	
	@Override
	protected void stopContinuousVolumeDown(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.stopVolumeRunner(agent);
	}
	
	/**
	 * Uses the agent's zone stored under key 0 and passes the range 0 to 100 with 5 to the runner.
	 * The old runner is stopped after the new one is put in the map, so only the new thread
	 * remains for this player.
	 */
	private void startVolumeRunner(AudioInterfaceIP agent, ContinuousVolumeRunner.Direction direction) throws NoSuchDeviceException {
		AudioPlayer player = this.findPlayer(agent);
		AudioZone zone = (AudioZone) agent.mAudiozones.get((byte) 0);
		ContinuousVolumeRunner runner = new ContinuousVolumeRunner(this.getAudioInterface(), player, zone, 0, 100, 5, direction);
		ContinuousVolumeRunner oldRunner = (ContinuousVolumeRunner) this.volumeRunners.put(player, runner);
		if (oldRunner != null) {
			oldRunner.stop();
		}
		new Thread(runner, "Audio volume").start();
	}
	
	/**
	 * Both stop methods come here, so stopping up also ends a running down change; a player with
	 * no runner is ignored.
	 */
	private void stopVolumeRunner(AudioInterfaceIP agent) throws NoSuchDeviceException {
		AudioPlayer player = this.findPlayer(agent);
		ContinuousVolumeRunner runner = (ContinuousVolumeRunner) this.volumeRunners.remove(player);
		if (runner != null) {
			runner.stop();
		}
	}
	
	/**
	 * Sends an absolute volume directly and bypasses the step buffer and the delayed sender.
	 */
	@Override
	protected void setVolume(AudioInterfaceIP agent, int volume) throws NoSuchDeviceException {
		AudioPlayer player = this.findPlayer(agent);
		this.getAudioInterface().execute(new SetVolumeCommand(player, volume));
	}
	
	@Override
	protected void mute(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.getAudioInterface().execute(new SetMutedCommand(this.findPlayer(agent)));
	}
	
	/**
	 * When the agent's target is a group, only the agent's own player leaves it: it is removed
	 * from the local group and then ungrouped on the device, while the rest keeps playing.
	 * Otherwise the target itself is switched off.
	 */
	@Override
	protected void off(AudioInterfaceIP agent) throws NoSuchDeviceException {
		AudioPlayer possibleGroup = this.findPlayerOrGroup(agent);
		AudioPlayer leavingPlayer = this.getAudioPlayerCache().getPlayer(agent);
		if (isGroup(possibleGroup)) {
			if (leavingPlayer instanceof HeosPlayer) { // A Heos group leader is turned off before leaving the group
				if (((HeosGroup) possibleGroup).isLeader((HeosPlayer) leavingPlayer)) {
					this.getAudioInterface().execute(new SetOffCommand(leavingPlayer));
				}
			}
			pullPlayerFromGroup(possibleGroup, leavingPlayer);
			this.getAudioInterface().execute(new UngroupCommand(possibleGroup, leavingPlayer));
		} else {
			// isGroup was false in this branch, so this call does nothing.
			pullPlayerFromGroup(possibleGroup, leavingPlayer);
			this.getAudioInterface().execute(new SetOffCommand(possibleGroup));
		}
	}
	
	@Override
	protected void on(AudioInterfaceIP agent) throws NoSuchDeviceException {
		// The loading text is written right after the play command is handed to the interface.
		this.getAudioInterface().execute(new SetPlayingCommand(this.findPlayerOrGroup(agent)));
		OpenAudioDriver.showLoadingText(agent);
	}
	
	@Override
	protected void next(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.nextOrPrevious(agent, (byte) 1, MAXIMUM_FAVORITE_INDEX);
	}
	
	@Override
	protected void previous(AudioInterfaceIP agent) throws NoSuchDeviceException {
		this.nextOrPrevious(agent, (byte) -1, MAXIMUM_FAVORITE_INDEX);
	}
	
	/**
	 * direction is +1 or -1 and maximumFavoriteIndex is MAXIMUM_FAVORITE_INDEX, as passed by next
	 * and previous.
	 */
	protected abstract void nextOrPrevious(AudioInterfaceIP agent, byte direction, byte maximumFavoriteIndex) throws NoSuchDeviceException;
	
	protected void activateStreamingSource(AudioInterfaceIP agent, AudioSource source, boolean showLoadingText) throws NoSuchDeviceException {
		// Always selects favorite index 0 of the given source.
		this.selectPresetOfCurrentSource(this.findPlayerOrGroup(agent), source, (byte) 0);
		if (showLoadingText) {
			showLoadingText(agent);
		}
	}
	
	@Override
	protected void activatePreset(AudioInterfaceIP agent, byte preset) throws NoSuchDeviceException {
		this.getAudioInterface().execute(new PlayFavoriteOnCurrentSourceCommand(this.getAudioInterface(), this.findPlayerOrGroup(agent), preset));
		showLoadingText(agent);
	}

	protected static void showLoadingText(AudioInterfaceIP agent) {
		AudioZone zone = (AudioZone) agent.mAudiozones.get((byte) 0);
		AudSource audSource = zone.GetActiveSource();
		if (audSource != null) {
			audSource.SetLineInfo(TEXTUAL_FEEDBACK_LINE1, "");
			audSource.SetLineInfo(TEXTUAL_FEEDBACK_LINE2, "Loading...");
		}
	}
	
	public void group(AudioZone sourceZone, AudioZone destinationZone) throws NoSuchDeviceException {
		AudioInterfaceIP sourceAgent = (AudioInterfaceIP) sourceZone.getInterface();
		AudioInterfaceIP destinationAgent = (AudioInterfaceIP) destinationZone.getInterface();
		this.group(sourceAgent, destinationAgent);
	}

	public void group(AudioInterfaceIP sourceAgent, AudioInterfaceIP destinationAgent) throws NoSuchDeviceException {
		this.group(this.findPlayerOrGroup(sourceAgent), this.findPlayerOrGroup(destinationAgent), true);
	}
	
	/**
	 * Chooses which side absorbs the other. If the destination is confirmed playing and the source
	 * is not, or the destination is a group and the source is not, the call repeats with the two
	 * swapped. The swapped call passes false, so it cannot swap back and loop. In the last branch
	 * the source is turned into a group, and each destination member, or the destination itself,
	 * gets a GroupCommand.
	 */
	public void group(AudioPlayer source, AudioPlayer destination, boolean OkToSwitch) {
		if (OkToSwitch && (destination.getCurrentPlayerState() == PlayerState.PLAYING_CONFIRMED) && (source.getCurrentPlayerState() != PlayerState.PLAYING_CONFIRMED)) {
			this.group(destination, source, false);
		} else if (OkToSwitch && (isGroup(destination)) && (!isGroup(source))) {
			this.group(destination, source, false);
		} else {
			AudioGroup destinationGroup = this.playerToGroup(source);
			if (isGroup(destination)) {
				for (Iterator it = ((AudioGroup) destination).getMembers().iterator(); it.hasNext();) {
					AudioPlayer destinationMember = (AudioPlayer) it.next();
					this.getAudioInterface().execute(new GroupCommand(destinationGroup, destinationMember));
				}
			} else {
				this.getAudioInterface().execute(new GroupCommand(destinationGroup, destination));
			}
		}
	}
	
	/**
	 * Returns a group unchanged and follows a player's current group recursively; a player with no
	 * group is wrapped by the subclass's branded group.
	 */
	private AudioGroup playerToGroup(AudioPlayer player) {
		if (player instanceof AudioGroup) {
			return (AudioGroup) player;
		} else if (player.getCurrentGroup() != null) {
			return this.playerToGroup((AudioPlayer) player.getCurrentGroup());
		} else {
			return this.playerToBrandedGroup(player);
		}
	}
	
	protected abstract AudioGroup playerToBrandedGroup(AudioPlayer player);
	
	/**
	 * True only when both agents resolve to groups that are equal.
	 */
	boolean isGrouped(AudioZone sourceZone, AudioZone destinationZone) throws NoSuchDeviceException {
		AudioInterfaceIP sourceAgent = (AudioInterfaceIP) sourceZone.getInterface();
		AudioInterfaceIP destinationAgent = (AudioInterfaceIP) destinationZone.getInterface();
		return this.isGrouped(sourceAgent, destinationAgent);
	}
	
	private boolean isGrouped(AudioInterfaceIP sourceAgent, AudioInterfaceIP destinationAgent) {
		try {
			AudioPlayer source = this.findPlayerOrGroup(sourceAgent);
			AudioPlayer destination = this.findPlayerOrGroup(destinationAgent);
			return isGroup(source) && isGroup(destination) && source.equals(destination);
		} catch (NoSuchDeviceException e) {
			// An agent whose player is not discovered yet counts as not grouped.
			return false;
		}
	}
	
	/**
	 * A player counts as a group when it is an AudioGroup or when its current group has more than
	 * one member; a one-member group does not count.
	 */
	public static boolean isGroup(AudioPlayer player) {
		return player instanceof AudioGroup || (player.getCurrentGroup() != null && player.getCurrentGroup().getMembers().size() > 1);
	}
	
	private static void pullPlayerFromGroup(AudioPlayer possibleGroup, AudioPlayer leavingPlayer) {
		if (isGroup(possibleGroup)) { // Only pull the player from the group if it is indeed a group
			((AudioGroup) possibleGroup).removeMember(leavingPlayer);
		}
	}
	
	@Override
	public void start() {
		super.start(false);
	}
	
	public void playerDiscovered(AudioPlayer player) {
		// Storing 0 restarts the count each time the player is seen again.
		this.playerUndiscoveredCounters.put(player, 0);
	}
	
	public void playerNotDiscovered(AudioPlayer player) {
		Integer undiscoveredCounter = (Integer) this.playerUndiscoveredCounters.get(player);
		if (undiscoveredCounter == null) {
			undiscoveredCounter = 0;
		}
		this.playerUndiscoveredCounters.put(player, undiscoveredCounter + 1);
	}
	
	/**
	 * A player never counted is passed as 0; the subclass decides the threshold.
	 */
	public boolean undiscoveredForTooLong(AudioPlayer player) {
		Integer undiscoveredCounter = (Integer) this.playerUndiscoveredCounters.get(player);
		return this.undiscoveredForTooLong((undiscoveredCounter == null ? 0 : undiscoveredCounter));
	}
	
	protected abstract boolean undiscoveredForTooLong(int undiscoveredCounter);
	
	/**
	 * Runners are stopped before the disconnect and delayed senders after it. All per-player maps
	 * are then cleared, so later calls recreate buffers and senders lazily. The static driver map
	 * is left to reset.
	 */
	@Override
	public void close() {
		for (Iterator it = this.volumeRunners.values().iterator(); it.hasNext();) {
			ContinuousVolumeRunner runner = (ContinuousVolumeRunner) it.next();
			runner.stop();
		}
		this.getAudioInterface().disconnect();
		for (Iterator it = this.delayedVolumeCommandSenders.values().iterator(); it.hasNext();) {
			DelayedVolumeCommandSender delayedVolumeCommandSender = (DelayedVolumeCommandSender) it.next();
			delayedVolumeCommandSender.stop();
		}
		this.playerUndiscoveredCounters.clear();
		this.playerVolumeBuffers.clear();
		this.delayedVolumeCommandSenders.clear();
		this.volumeRunners.clear();
	}
	
	/**
	 * Construction errors are wrapped in RuntimeException, and an unknown id throws
	 * UnknownAudioDriverException. Only the first branch receives the account string.
	 */
	private static OpenAudioDriver createDriver(int openAudioTypeId, String ipAddress, int port, AudioInterfaceIP agent, String accountEmailAddress) throws UnknownAudioDriverException {
		if (openAudioTypeId == IPconstants.DRIVER_OPEN_AUDIO_HEOS) {
			try {
				return new HeosOpenAudioDriver(ipAddress, port, agent, accountEmailAddress, new HeosConfigurer());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (openAudioTypeId == IPconstants.DRIVER_OPEN_AUDIO_SONOS) {
			try {
				// The configurer gets this host's IP and a fixed port.
				return new SonosOpenAudioDriver(ipAddress, port, agent, new SonosConfigurer(TDSMain.cu.getIP(), 55954));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (openAudioTypeId == IPconstants.DRIVER_OPEN_AUDIO_BOSE) {
			try {
				return new BoseOpenAudioDriver(ipAddress, port, agent, new BoseConfigurer());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new UnknownAudioDriverException();
	}
	
	/**
	 * The driver is built from the first agent's address and port, and later agents with the same
	 * type id reuse it. Each agent is registered under the first field of its connection string,
	 * and every zone of the agent must be an OpenAudioZone, or the cast fails.
	 */
	public static OpenAudioDriver getInstanceAndRegisterAudioInterfaceIP(int openAudioTypeId, String appRoomNameOrEmailAddress, String ipAddress, int port, AudioInterfaceIP agent) throws UnknownAudioDriverException {
		OpenAudioDriver driver = (OpenAudioDriver) drivers.get(openAudioTypeId);
		if (driver == null) {
			driver = OpenAudioDriver.createDriver(openAudioTypeId, ipAddress, port, agent, appRoomNameOrEmailAddress);
			drivers.put(openAudioTypeId, driver);
		}
		driver.registerAudioInterfaceIP(agent, splitConnectionString(appRoomNameOrEmailAddress)[CONNECTION_STRING_APP_ROOM_NAME]);
		for (Iterator it = agent.mAudiozones.values().iterator(); it.hasNext();) {
			((OpenAudioZone) it.next()).setOpenAudioDriver(driver);
		}
		return driver;
	}

	/**
	 * The values are copied and the map cleared before closing. The HashSet closes a driver stored
	 * under more than one id just once.
	 */
	public static synchronized void reset() {
		Set driversCopy = new HashSet(drivers.values());
		drivers.clear();
		for (Iterator it = driversCopy.iterator(); it.hasNext();) {
			OpenAudioDriver driver = (OpenAudioDriver) it.next();
			driver.close();
		}
	}
	
	private void registerAudioInterfaceIP(AudioInterfaceIP agent, String appRoomName) {
		this.getAudioPlayerCache().cacheAudioInterfaceIP(agent, appRoomName);
		// Sets the agent's error to -1 when registration succeeds and it holds any other value.
		if (agent.getError() != -1) {
			agent.setError((byte) -1);
		}
	}
	
	/**
	 * Example: "Kitchen" gives a single element; "room:mail:encoded" gives three, and the third is
	 * replaced by its Base64-decoded text. String.split drops trailing empty fields, and with
	 * assertions off a null input throws NullPointerException at split.
	 */
	protected static String[] splitConnectionString(String connectionString) {
		assert connectionString != null : "connectionString cannot be null";
		String[] splitConnectionString = connectionString.split(":");
		if (splitConnectionString.length > CONNECTION_STRING_ACCOUNT_PASSWORD) {
			splitConnectionString[CONNECTION_STRING_ACCOUNT_PASSWORD] = new String(Base64.decode(splitConnectionString[CONNECTION_STRING_ACCOUNT_PASSWORD]));
		}
		return splitConnectionString;
	}

	private void selectPresetOfCurrentSource(AudioPlayer player, AudioSource source, byte favoriteIndex) {
		source.activate(this.getAudioInterface(), new FavoriteActivationDetails(player, favoriteIndex));
	}
	
	public abstract byte getSourceByte(AudioSource source);
	
	/**
	 * The checks are case-sensitive and run in order, so a name holding both "Line In" and
	 * "Optical In" gets the line-in byte; names matching none get the last value.
	 */
	public static byte getAuxSourceByte(String currentSource) {
		if (currentSource.contains(LINE_IN) || currentSource.contains(AUX_IN)) {
			return 42;
		} else if (currentSource.contains(OPTICAL_IN)) {
			return 71;
		} else if (currentSource.contains(COAXIAL_IN)) {
			return 72;
		} else {
			return 41; // TODO Find out if this is the proper behaviour for unknown AUX sources
		}
	}
	
	/**
	 * The target may be a group holding the agent's player; it throws unless the cache entry is
	 * ready for activation.
	 */
	public AudioPlayer findPlayerOrGroup(AudioInterfaceIP agent) throws NoSuchDeviceException {
		AudioPlayer result = this.getAudioPlayerCache().getTargetPlayer(agent);
		if (result.readyForActivation()) {
			return result;
		} else {
			throw new NoSuchDeviceException("Player/group" + agent.name + " was defined, but not (yet) discovered (most likely, it isn't connected to the network)");
		}
	}
	
	/**
	 * Returns the agent's own player, never its group; it throws under the same readiness rule.
	 */
	public AudioPlayer findPlayer(AudioInterfaceIP agent) throws NoSuchDeviceException {
		AudioPlayer result = this.getAudioPlayerCache().getPlayer(agent);
		if (result.readyForActivation()) {
			return result;
		} else {
			throw new NoSuchDeviceException("Player was defined, but not (yet) discovered (most likely, it isn't connected to the network)");
		}
	}
	
	private PlayerVolumeBuffer findPlayerVolumeBuffer(AudioPlayer player) {
		PlayerVolumeBuffer result = (PlayerVolumeBuffer) this.playerVolumeBuffers.get(player);
		if (result == null) {
			result = new PlayerVolumeBuffer();
			this.playerVolumeBuffers.put(player, result);
		} 
		return result;
	}
	
	/**
	 * A sender that has stopped, for example after close, is replaced by a new one on a fresh
	 * thread.
	 */
	private DelayedVolumeCommandSender findDelayedVolumeCommandSender(AudioPlayer player) {
		DelayedVolumeCommandSender result = (DelayedVolumeCommandSender) this.delayedVolumeCommandSenders.get(player);
		if (result == null || result.isStopped()) {
			result = new DelayedVolumeCommandSender(this.getAudioInterface());
			this.delayedVolumeCommandSenders.put(player, result);
			new Thread(result, "Delayed audio volume").start();
		} 
		return result;
	}
	
	protected abstract AudioInterface getAudioInterface();
	
	public abstract AudioPlayerCache getAudioPlayerCache();

}
