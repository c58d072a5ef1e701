/*
 * Gives implementing devices a single byte error code to report.
 */
package be.jalrovan.doip.devices;

public interface Errorable
{
	byte getError();
}
