/*
 * Holds an interface's version bytes, state registers and upgrade flag, which setLastError clears
 * whenever a nonzero error is recorded.
 */
package be.jalrovan.doip.interfaces;

public class InterfInfo{
	public byte mTdsHigh 		= 0;
	public byte mTdsLow 		= 0;
	public byte HWversion 	= 0;
	public byte TableVersion 	= 0;
	
	public byte[] mVersions 	= new byte[15];
	public byte mLastWarningAndError = -128;
	private byte mLastError	= -128;
	public int mUpgrading	= 0;
	public byte[] mStateRegisters = null;
	
	public byte getLastError() {
		return mLastError;
	}
	public void setLastError(byte err) {
		// Zero keeps the data, while setLastError(5) resets every field to its default before
		// storing 5.
		if (err !=0) {
			mTdsHigh 		= 0;
			mTdsLow 		= 0;
			HWversion 	= 0;
			TableVersion 	= 0;
			mVersions 	= new byte[15];
			mStateRegisters = null;
			mUpgrading = 0;
		}
		
		mLastError = err;
	}
			
}
