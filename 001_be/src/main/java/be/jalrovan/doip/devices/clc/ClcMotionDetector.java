/*
 * Tracks the button inputs registered as motion detectors and reports whether any is currently
 * pressed; duplicates and buttons with other actions are ignored.
 */
package be.jalrovan.doip.devices.clc;

import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.Button;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.ArrayList;

public class ClcMotionDetector {
	private ArrayList<Button> inputs = new ArrayList<Button>();

	public void registerMotionInput(TTDevice dev, TTFncSet fs) {
		if (!(dev instanceof Button)) {
			return;
		}

		if (inputs.contains(dev)) {
			return;
		}

		if (fs.mAct != Actions.MOTION_DETECTOR_MOTION_DETECTED) {
			return;
		}

		inputs.add((Button) dev);
	}

	public boolean isMotionOn() {
		for (Button input : inputs) {
			if (input.mPressed) {
				return true;
			}
		}

		return false;
	}
}
