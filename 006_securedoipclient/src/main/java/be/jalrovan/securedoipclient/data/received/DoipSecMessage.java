package be.jalrovan.securedoipclient.data.received;

/**
 * This class is meant to contain the message received from the DoipSecServer.
 * 
 */
public class DoipSecMessage {

}
