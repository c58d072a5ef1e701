/*
 * Keeps a count of licence units for one product code. CheckOutLicentie hands a unit out and
 * CheckInLicentie takes it back. The constructor fills the total and the available count. Codes
 * TDS15111, TDS15110 and TDS15240 skip the counting. For TDS15102, checkout asks the shared
 * licence manager instead. Two licences are equal when their licence codes are equal.
 */
package be.jalrovan.doip.licenties;

import be.jalrovan.TDSMain;

public class TTLicentie {

	String mTDSnr;
	private int mNumber;
	private int mAvailable;
	public String mLicCode;

	/**
	 * Example: with nr 2, "TDS15102" gets mNumber 10, while any other code gets 2. mAvailable
	 * always starts at the full total.
	 */
	public TTLicentie(String tds, String version, int nr, String liccode) {
		mTDSnr = tds;
		// These licence types count five units per licence
		if (mTDSnr.equals("TDS15101") || mTDSnr.equals("TDS15102")) {
			mNumber = 5 * nr;
		} else {
			mNumber = nr;
		}

		mAvailable = mNumber;
		mLicCode = liccode;
	}

	/**
	 * The unlimited codes return true and change no count. TDS15102 returns whatever CheckAtmos
	 * says. Any other code takes one unit while some remain and returns false once none are left.
	 * Example: with a total of 5 and 1 available, this returns true and leaves 0, and the next
	 * call returns false.
	 */
	public boolean CheckOutLicentie() {
		if (mTDSnr.equals("TDS15111") || mTDSnr.equals("TDS15110")) {
			return true;
		} else if (mTDSnr.equals("TDS15240")) {
			return true;
		} else if (mTDSnr.equals("TDS15102")) {
			return TDSMain.cu.mLicManager.CheckAtmos();
		} else if (mAvailable > 0) {
			mAvailable--;
			if (mNumber == 1) {
				TDSMain.cu.log.info("License " + mLicCode + " checked out for " + mTDSnr + ".");
			} else {
				TDSMain.cu.log.info("License " + mLicCode + " checked out for " + mTDSnr + ". Available = " + mAvailable
						+ ", of a total of = " + mNumber);
			}
			return true;

		} else {
			return false;
		}
	}

	/**
	 * A unit comes back only while mAvailable is below mNumber, so the count can never rise above
	 * the total. A surplus check-in returns false.
	 */
	public boolean CheckInLicentie() {
		if (mTDSnr.equals("TDS15111") || mTDSnr.equals("TDS15110")) {
			return true;
		} else if (mTDSnr.equals("TDS15240")) {
			return true;
		} else if (mAvailable < mNumber) {
			mAvailable++;
			if (mNumber == 1) {
				TDSMain.cu.log.info("License " + mLicCode + " checked in for " + mTDSnr + ".");
			} else {
				TDSMain.cu.log.info("License " + mLicCode + " checked in for " + mTDSnr + ". Available = " + mAvailable
						+ ", of a total of = " + mNumber);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only mLicCode is compared; the product code and the counts play no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TTLicentie)) {
			return false;
		}

		TTLicentie d = (TTLicentie) o;
		if (d.mLicCode.equals(mLicCode)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
