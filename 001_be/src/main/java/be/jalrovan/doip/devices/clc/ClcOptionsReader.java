/*
 * Parses a CLC configuration from thirteen tokens in a fixed order and exposes the values through
 * package-private getters, which ClcFunctionMotion.setOptions reads. Some values are normalized
 * while parsing: safety options that are disabled or keep the lights on force the safety target or
 * safety delay to 0. A missing token throws NoSuchElementException, and a non-numeric token for a
 * number field throws NumberFormatException. Boolean fields are true only for "true" in any letter
 * case; any other text reads as false.
 */
package be.jalrovan.doip.devices.clc;

import be.jalrovan.doip.processcontrol.clc.Mode;

import java.util.StringTokenizer;

public class ClcOptionsReader {

	private byte applicationMode;
	private byte sensorLocation;
	private int generalDelayTime;
	private boolean walkthroughEnabled;
	private int walkThroughDetectionTime;
	private int walkThroughDelayTime;
	private boolean safetyModeEnabled;
	private short safetyModeTarget;
	private boolean lightsOffAfterSafetyDelayEnabled;
	private int safetyModeDelayTime;
	private boolean alwaysOn;
	private boolean isCLCOffAfterGeneralDelayEnabled;

	private Mode clcMode;

	/**
	 * Tokens are read strictly in field order, so adding or reordering a field shifts every token
	 * after it.
	 */
	ClcOptionsReader(StringTokenizer tokenizer) {
		applicationMode = Byte.parseByte(tokenizer.nextToken());
		sensorLocation = Byte.parseByte(tokenizer.nextToken());
		generalDelayTime = Integer.parseInt(tokenizer.nextToken());
		walkthroughEnabled = Boolean.parseBoolean(tokenizer.nextToken());
		walkThroughDetectionTime = Integer.parseInt(tokenizer.nextToken());
		walkThroughDelayTime = Integer.parseInt(tokenizer.nextToken());
		safetyModeEnabled = Boolean.parseBoolean(tokenizer.nextToken());
		safetyModeTarget = Short.parseShort(tokenizer.nextToken());

		// A disabled safety mode forces the target to 0, e.g. "false 50" stores 0.
		if (!safetyModeEnabled) {
			safetyModeTarget = 0;
		}

		lightsOffAfterSafetyDelayEnabled = Boolean.parseBoolean(tokenizer.nextToken());
		// Read before the override below, which can replace it with 0.
		safetyModeDelayTime = Integer.parseInt(tokenizer.nextToken());
		if (safetyModeEnabled && !lightsOffAfterSafetyDelayEnabled) {
			safetyModeDelayTime = 0; // no safety delay when the lights stay on in safety mode
		}
		alwaysOn = Boolean.parseBoolean(tokenizer.nextToken());
		isCLCOffAfterGeneralDelayEnabled = Boolean.parseBoolean(tokenizer.nextToken());
		// The final token is an integer handed to Mode.from.
		clcMode = Mode.from(Integer.parseInt(tokenizer.nextToken()));
	}

	@Override
	public String toString() {
		// Multi-line text for logging the parsed configuration.
		return "CLC configuration as read from NBT:" +
				"\nCLC config applicationMode: " + this.applicationMode +
				"\nCLC config sensorLocation: " + this.sensorLocation +
				"\nCLC config generalDelayTime: " + this.generalDelayTime +
				"\nCLC config walkthroughEnabled: " + this.walkthroughEnabled +
				"\nCLC config walkThroughDetectionTime: " + this.walkThroughDetectionTime +
				"\nCLC config walkThroughDelayTime: " + this.walkThroughDelayTime +
				"\nCLC config safetyModeEnabled: " + this.safetyModeEnabled +
				"\nCLC config safetyModeTarget: " + this.safetyModeTarget +
				"\nCLC config lightsOffAfterSafetyDelayEnabled: " + this.lightsOffAfterSafetyDelayEnabled +
				"\nCLC config safetyModeDelayTime: " + this.safetyModeDelayTime +
				"\nCLC config alwaysOn: " + this.alwaysOn +
				"\nCLC config isCLCOffAfterGeneralDelayEnabled: " + isCLCOffAfterGeneralDelayEnabled +
				"\nCLC config clcMode: " + this.clcMode
				;
	}

	byte getApplicationMode() {
		return applicationMode;
	}

	byte getSensorLocation() {
		return sensorLocation;
	}

	int getGeneralDelayTime() {
		return generalDelayTime;
	}

	boolean isWalkthroughEnabled() {
		return walkthroughEnabled;
	}

	int getWalkThroughDetectionTime() {
		return walkThroughDetectionTime;
	}

	int getWalkThroughDelayTime() {
		return walkThroughDelayTime;
	}

	short getSafetyModeTarget() {
		return safetyModeTarget;
	}

	boolean getLightsOffAfterSafetyDelayEnabled() {
		return lightsOffAfterSafetyDelayEnabled;
	}

	boolean isSafetyModeEnabled() {
		return safetyModeEnabled;
	}

	int getSafetyModeDelayTime() {
		return safetyModeDelayTime;
	}

	boolean isAlwaysOn() {
		return alwaysOn;
	}

	boolean isCLCOffAfterGeneralDelayEnabled() {
		return isCLCOffAfterGeneralDelayEnabled;
	}

	Mode getClcMode() {
		return clcMode;
	}
}
