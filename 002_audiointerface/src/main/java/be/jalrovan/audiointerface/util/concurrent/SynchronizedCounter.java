/*
 * Counts up from a start value; each increment changes and reads the value under the instance
 * monitor, so concurrent increments get distinct results.
 */
package be.jalrovan.audiointerface.util.concurrent;

public class SynchronizedCounter {
    private int value;

    public SynchronizedCounter(int initialValue) {
        value= initialValue;
    }

    public int getValue() {
        return value;
    }

    public final int incrementAndGet(){
        synchronized(this){
            value+=1;
            return value;
        }
    }
}
