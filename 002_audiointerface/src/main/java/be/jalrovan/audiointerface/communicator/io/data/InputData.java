package be.jalrovan.audiointerface.communicator.io.data;

/**
 * Tagging interface for received input data.
 */
public interface InputData {
}
