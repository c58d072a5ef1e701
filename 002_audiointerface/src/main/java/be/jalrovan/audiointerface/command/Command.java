package be.jalrovan.audiointerface.command;

/**
 * Fundamentally, an Audio Command is a high-level representation of an operation that must be initiated by the audio interface.
 * So specifically, is an Audio Command a wrapper for the communication with the audio system,
 * in which a request must be made and a response must be handled.
 * <p/>
 * <p/>The specific request or response messages aren't defined in the audio interface,
 * because a generic solution must be provided for a broad range of technologies, installations and audio system configurations.
 * Therefore, an additional Message Factory and Interpreter must be provided for each audio interface implementation.
 */
public interface Command {

}
