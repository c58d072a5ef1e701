/*
 * Pairs each serial speed with a numeric code and its bits-per-second rate, and indexes the
 * constants by that code.
 */
package be.jalrovan.doip.constants;

import java.util.HashMap;
import java.util.Map;

public enum BaudRate {
	NONE(0, 0), SLOW(101, 9600), FAST(102, 57600), SUPER_FAST(103, 115200);
	public final int VALUE;
	public final int BAUD_RATE_SPEED;

	BaudRate(int value, int baudRateSpeed) {
		VALUE = value;
		BAUD_RATE_SPEED = baudRateSpeed;
	}

	/**
	 * Filled by the static block below; looking up 102 yields FAST, and an unlisted code yields
	 * null from the HashMap.
	 */
	public static final Map<Integer, BaudRate> BAUD_RATE_TYPE_MAP = new HashMap<>();

	static {
		BAUD_RATE_TYPE_MAP.put(NONE.VALUE, NONE);
		BAUD_RATE_TYPE_MAP.put(SLOW.VALUE, SLOW);
		BAUD_RATE_TYPE_MAP.put(FAST.VALUE, FAST);
		BAUD_RATE_TYPE_MAP.put(SUPER_FAST.VALUE, SUPER_FAST);
	}

}
