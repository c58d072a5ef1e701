/*
 * String constants for response kinds: none, error, reply, event, closed and removed.
 */
package be.jalrovan.doip.audioip.nuvo.apiprotocol;

public interface NuvoResponseType 
{
	public static final String NONE = "none";
	public static final String ERROR = "error";
	public static final String REPLY = "reply";
	public static final String EVENT = "event";
	public static final String CLOSED = "closed";
	public static final String REMOVED = "removed";
}
