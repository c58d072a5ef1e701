/*
 * Empty root marker; Serializer.serialize accepts any implementation of it.
 */
package be.jalrovan.audiointerface.message;

public interface Message {}
