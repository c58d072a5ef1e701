/*
 * Holds one segment of a daily colour-temperature curve: its start and stop minute, its start and
 * stop Kelvin, and the B and C sine coefficients, which the plotter computes and writes in.
 * Setting either Kelvin value recomputes the direction flag, so the flag always matches the latest
 * pair.
 */
package be.jalrovan.doip.devices.ctc.sinuscurve;

public class SinusCurveConfigurationItem {

	// in minutes | range: 0-1440
	private int startTime;
	private int stopTime;

	// defines if this segment goes towards a lower or higher color temperature
	private short startKelvin;
	private short stopKelvin;

	// B and C value of the formula current_value = (sin(Bvalue * time + Cvalue) + 1) / 2
	private double bvalue;
	private double cvalue;

	private boolean isGoingDown;

	public boolean isGoingDown() {
		return isGoingDown;
	}

	private void setGoingDown(boolean goingDown) {
		isGoingDown = goingDown;
	}

	public double getBvalue() {
		return bvalue;
	}

	public void setBvalue(double bvalue) {
		this.bvalue = bvalue;
	}

	public double getCvalue() {
		return cvalue;
	}

	public void setCvalue(double cvalue) {
		this.cvalue = cvalue;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStopTime() {
		return stopTime;
	}

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	public short getStartKelvin() {
		return startKelvin;
	}

	public void setStartKelvin(short startKelvin) {
		this.startKelvin = startKelvin;
		updateGoingDown();
	}

	public short getStopKelvin() {
		return stopKelvin;
	}

	public void setStopKelvin(short stopKelvin) {
		this.stopKelvin = stopKelvin;
		updateGoingDown();
	}

	/**
	 * Going down holds only when start is strictly above stop, so equal values count as rising.
	 * Until both values are set the other one is still 0; setting start to 6500 alone already
	 * gives true.
	 */
	private void updateGoingDown() {
		if (getStartKelvin() > getStopKelvin()) {
			setGoingDown(true);
		} else {
			setGoingDown(false);
		}
	}
}
