/*
 * Keeps one lazily created gateway AMQP connection and one HTTP connection. The getters return the
 * same instances until prepareRestart clears both, and the next call then builds new ones.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.doip.ethernet.ServerManager;

public class CloudConnectionFactory {

  public static GatewayAmqpConnection amqpConnection = null;
  private static HttpConnection httpConnection = null;

  public static AmqpConnection getAmqpConnection(ServerManager parent) {
    if (null == amqpConnection) {
      amqpConnection = new GatewayAmqpConnection(parent);
    }
    return amqpConnection;
  }

  public static HttpConnection getHttpConnection() {
    if (null == httpConnection) {
      httpConnection = new GatewayHttpConnection();
    }
    return httpConnection;
  }

  public static void prepareRestart() {
    amqpConnection = null;
    httpConnection = null;
  }
}
