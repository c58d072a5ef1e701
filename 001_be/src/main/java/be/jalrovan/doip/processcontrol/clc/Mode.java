package be.jalrovan.doip.processcontrol.clc;

import be.jalrovan.TDSMain;

/**
 * The settings that determine how the CLC controller corrects its output.
 */
public enum Mode {

	/**
	 * Arguments follow constructor order. For NORMAL these are factors 1 and 1, caps of 30 down
	 * and 200 up, safeguard step 4, darkness 66, stuck steps of 10 down and 100 up, creep
	 * threshold 10 % and creep value 4.
	 */
	CONSERVATIVE(0.95, 0.85, (short) 24, (short) 200, (short) 4, (short) 50, (short) 6, (short) 100, (short) 15, (short) 4),
	NORMAL(1, 1, (short) 30, (short) 200, (short) 4, (short) 66, (short) 10, (short) 100, (short) 10, (short) 4),
	AGGRESSIVE(1.25, 1.15, (short) 36, (short) 200, (short) 8, (short) 80, (short) 20, (short) 100, (short) 5, (short) 6);

	/**
	 * Factor applied to an upward change of the output.
	 */
	protected final double inadequacyCorrectionFactor;

	/**
	 * Factor applied to a downward change of the output.
	 */
	protected final double superfluityCorrectionFactor;

	/**
	 * Largest step by which the output is lowered at once.
	 */
	protected final short maxOutputDeltaGoingDown;

	/**
	 * Largest step by which the output is raised at once.
	 */
	protected final short maxOutputDeltaGoingUp;

	/**
	 * Step applied instead when the fit proposes moving the output away from the target.
	 */
	protected final short safeGuardDelta;

	protected short darknessCorrection;

	/**
	 * Step down used when the fit does not move the output.
	 */
	protected final short stuckStepDownCorrection;

	/**
	 * Step up used when the fit does not move the output.
	 */
	protected final short stuckStepUpCorrection;

	/**
	 * Percentage gap between target and measurement below which the creep correction is skipped and stuck steps shrink to 1.
	 */
	protected final short mixumCreepCorrectionThreshold;

	/**
	 * Amount of supplemental output value when mixum creep correction is applied.
	 */
	protected final short mixumCreepCorrectionValue;

	Mode(final double inadequacyCorrectingFactor, final double superfluityCorrectingFactor, final short maxOutputDeltaGoingDown_p,
			final short maxOutputDeltaGoingUp_p, final short safeGuardDelta_p, final short darknessCorrection_p, final short stuckStepDownCorrection_p,
			final short stuckStepUpCorrection_p, final short mixumCreepCorrectionThreshold_p, final short mixumCreepCorrectionValue_p) {
		inadequacyCorrectionFactor = inadequacyCorrectingFactor;
		superfluityCorrectionFactor = superfluityCorrectingFactor;
		maxOutputDeltaGoingDown = maxOutputDeltaGoingDown_p;
		maxOutputDeltaGoingUp = maxOutputDeltaGoingUp_p;
		safeGuardDelta = safeGuardDelta_p;
		darknessCorrection = darknessCorrection_p;
		stuckStepDownCorrection = stuckStepDownCorrection_p;
		stuckStepUpCorrection = stuckStepUpCorrection_p;
		mixumCreepCorrectionThreshold = mixumCreepCorrectionThreshold_p;
		mixumCreepCorrectionValue = mixumCreepCorrectionValue_p;
	}



	/**
	 * Converts id to a mode.
	 *
	 * @param id id
	 * @return Mode
	 */
	public static Mode from(final int id) {
		// Ids do not follow declaration order, since NORMAL is 0 although CONSERVATIVE is declared
		// first. Because of this, ordinal() cannot stand in for an id, and from and id must be
		// changed together. An unknown id logs a warning and falls back to NORMAL.
		switch (id) {
		case 0:
			return Mode.NORMAL;

		case 1:
			return Mode.CONSERVATIVE;

		case 2:
			return Mode.AGGRESSIVE;

		default:
			TDSMain.cu.log.warn("Unknown CLC mode: " + id);
			return Mode.NORMAL;
		}
	}



	/**
	 * Returns the id of the given mode.
	 *
	 * @param mode mode
	 * @return int
	 */
	public static int id(final Mode mode) {
		// The default case cannot be reached with the three constants. A null mode throws
		// NullPointerException at the switch.
		switch (mode) {
		case NORMAL:
			return 0;

		case CONSERVATIVE:
			return 1;

		case AGGRESSIVE:
			return 2;

		default:
			TDSMain.cu.log.warn("Unknown CLC mode: " + mode);
			return 0;
		}
	}

}
