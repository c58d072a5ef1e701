/*
 * Names the HTTP request methods that SubscribeMethod and other callers can refer to.
 */
package be.jalrovan.audiointerface.util.http;

public enum HttpVerb {
    GET,
    PUT,
    POST,
    DELETE,
    SUBSCRIBE
}
