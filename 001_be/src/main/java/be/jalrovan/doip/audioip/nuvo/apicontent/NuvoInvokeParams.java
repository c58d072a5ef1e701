/*
 * Carries one NuvoContext value; the class has no methods or constructors.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

public class NuvoInvokeParams 
{
	/**
	 * Package-private with no accessors, so only code in this package reads or sets it.
	 */
	NuvoContext context;
}
