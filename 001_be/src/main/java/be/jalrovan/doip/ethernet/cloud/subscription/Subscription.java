/*
 * Common contract for subscriptions: comparable, with equality and a debug-log description.
 */
package be.jalrovan.doip.ethernet.cloud.subscription;

public abstract interface Subscription extends Comparable
{
  public abstract boolean equals(Object paramObject);

  public abstract void printSubscriptionDetails();
}
