/*
 * Keeps an int that increment and decrement each change and read under one private lock, so two
 * concurrent increments from 0 return 1 and 2, never the same number.
 */
package be.jalrovan.audiointerface.util.concurrent;

public class AtomicInteger {

    private int value;
    private final Object lock= new Object();

    public AtomicInteger(int initialValue) {
        value= initialValue;
    }


    public int incrementAndGet(){
        synchronized (lock) {
            value+=1;
            return value;
        }
    }

    public int decrementAndGet(){
        synchronized (lock) {
            value-=1;
            return value;
        }
    }

}
