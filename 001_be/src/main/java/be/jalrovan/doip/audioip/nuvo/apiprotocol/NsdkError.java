/*
 * Error record holding a domain, a numeric code, a message and a nested cause of the same type, so
 * errors can chain.
 */
package be.jalrovan.doip.audioip.nuvo.apiprotocol;

public class NsdkError 
{
	String domain;
	int code;
	String message;
	NsdkError cause;
}
