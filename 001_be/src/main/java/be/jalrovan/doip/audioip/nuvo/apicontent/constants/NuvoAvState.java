/*
 * String constants naming five playback states: no media, stopped, transitioning, playing and
 * paused.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent.constants;

public interface NuvoAvState 
{
	public static final String NO_MEDIA = "noMedia";
	public static final String STOPPED = "stopped";
	public static final String TRANSITIONING = "transitioning";
	public static final String PLAYING = "playing";
	public static final String PAUSED = "paused";
}
