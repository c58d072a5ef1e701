/*
 * Parameter holder with one package-private string channel field.
 */
package be.jalrovan.doip.audioip.nuvo.apiprotocol;

public class NuvoCloseParams 
{
	String channel;
}
