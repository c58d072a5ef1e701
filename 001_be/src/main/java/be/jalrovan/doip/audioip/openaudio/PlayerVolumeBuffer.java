/*
 * Holds two histories for a player's volume: a ring of up to seven timestamps kept newest-first,
 * and a first-in first-out list of requested volume levels. Prepending moves the ring start back
 * one slot and, once the ring is full, overwrites the oldest entry; reads index from the newest.
 */
package be.jalrovan.doip.audioip.openaudio;

import java.util.Iterator;
import java.util.LinkedList;

class PlayerVolumeBuffer
{
    private final static byte MAX_SIZE = 7;
    private long[] volumeTimestamps;
    private int pos = 0;
    private byte size = 0;
    private LinkedList requestedVolumes;

    PlayerVolumeBuffer()
    {
        volumeTimestamps = new long[MAX_SIZE];
        requestedVolumes = new LinkedList();
    }

    /**
     * Make sure only one thread is manipulating the buffer.
     */
    synchronized void prependTimestamp(long volumeTimestamp)
    {
        // Steps the start back one slot, wrapping 0 to 6; three prepends from empty leave pos at 4
        // and size at 3.
        pos = (pos - 1 + MAX_SIZE) % -MAX_SIZE;
        this.volumeTimestamps[pos] = volumeTimestamp;

        if (size + 1 <= MAX_SIZE) size++;
    }

    long getTimestamp(int position)
    {
        if (position < size)
        {
            // Position 0 is the newest entry; with pos 4 and size 3, position 2 maps to slot 6,
            // the oldest.
            int translatedPosition = (position + pos) % MAX_SIZE;
            return volumeTimestamps[translatedPosition];
        }

        // Any position at or beyond the stored count yields 0.
        return 0;
    }

    void clearTimestamps()
    {
        // Old values stay in the array but are hidden because size is back to 0.
        this.pos = 0;
        this.size = 0;
    }

    int sizeOfTimestamps()
    {
        return size;
    }

    boolean hasRequestedVolumes()
    {
        return !requestedVolumes.isEmpty();
    }

    /**
     * LinkedList.getLast throws on an empty list, so callers need hasRequestedVolumes first;
     * removeFirst in removeRequestedVolume behaves the same way.
     */
    int getLastRequestedVolume()
    {
        return (int)requestedVolumes.getLast();
    }

    void addRequestedVolume(int requestedVolume)
    {
        requestedVolumes.add(requestedVolume);
    }

    Iterator requestedVolumesIterator()
    {
        return requestedVolumes.iterator();
    }

    void clearRequestedVolumes()
    {
        requestedVolumes.clear();
    }

    int sizeOfRequestedVolumes()
    {
        return requestedVolumes.size();
    }

    void removeRequestedVolume()
    {
        requestedVolumes.removeFirst();
    }
}
