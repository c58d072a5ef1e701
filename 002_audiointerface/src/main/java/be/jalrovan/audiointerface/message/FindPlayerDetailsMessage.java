/*
 * Empty marker interface; implementing it makes a class a Message.
 */
package be.jalrovan.audiointerface.message;

public interface FindPlayerDetailsMessage extends Message {}
