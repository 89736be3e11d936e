package com.hs.frmwk.server.thread;

import java.util.LinkedList;

/**
 * A synchronized FIFO queue shared between threads.
 */
public class MTQueue
{
    private LinkedList items = new LinkedList();

    /**
     * Appends an item and wakes a thread waiting in remove().
     */
    public synchronized void add(Object item)
    {
        this.items.addLast(item);
        notify();
    }

    /**
     * Appends an item without waking waiting threads.
     */
    public synchronized void addNoNotify(Object item)
    {
        this.items.addLast(item);
    }

    /**
     * Removes the first item, waiting until there is one; null if interrupted.
     */
    public synchronized Object remove()
    {
        while (this.items.isEmpty())
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }
        return this.items.removeFirst();
    }

    /**
     * Removes the first item, or returns null at once when the queue is empty.
     */
    public synchronized Object removeNoWait()
    {
        return this.items.isEmpty() ? null : this.items.removeFirst();
    }

    /**
     * Removes the given item wherever it is in the queue; true if it was there.
     */
    public synchronized boolean removeFromQueue(Object item)
    {
        return this.items.remove(item);
    }

    /**
     * Returns the number of items in the queue.
     */
    public synchronized int getCount()
    {
        return this.items.size();
    }

    /**
     * Returns the number of items in the queue.
     */
    public synchronized int size()
    {
        return this.items.size();
    }
}
