package be.jalrovan.doip.util;

/**
 * Owner of a TimedWindow; called back with the window that expired.
 */
public interface Callable
{
	void call(Object source);
}
