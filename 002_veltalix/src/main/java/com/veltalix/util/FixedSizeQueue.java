/*
 * Concurrent linked queue that holds at most a set number of elements; add drops elements from the
 * head, oldest first, until the new one fits.
 */
package com.veltalix.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FixedSizeQueue<T> extends ConcurrentLinkedQueue<T> {

    public static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(FixedSizeQueue.class);

    private int _capacity = 0;

    /**
     * Leaves the capacity at 0, a state in which add rejects every element.
     */
    private FixedSizeQueue() {}

    public FixedSizeQueue(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Queue capacity must be greater than or equal to zero.");
        }
        _capacity = capacity;
    }

    public int getCapacity() {
        return _capacity;
    }

    /**
     * Lowering the capacity trims nothing now; the next add does it. Example: with five elements
     * and capacity set to 2, the next add polls four, leaving one, then appends, giving two.
     * Returns this for chaining.
     */
    public FixedSizeQueue<T> setCapacity(int newCapacity) {
        if (newCapacity < 0) {
            throw new IllegalArgumentException("Queue capacity must be greater than or equal to zero.");
        }
        _capacity = newCapacity;
        return this;
    }

    @Override
    public synchronized boolean add(T element) {
        try {
            // Null elements and a zero capacity give false instead of an exception.
            if (element == null || _capacity == 0) {
                return false;
            }

            while(this.size() >= _capacity)
            {
                this.poll();
            }
            super.add(element);
            return true;
        } catch (Exception ex) {
            logger.error("Error adding element to FixedSizeQueue", ex);
            return false;
        }
    }

    /**
     * Copies the current elements into a new array and wraps it in a fixed-size list, so later
     * queue changes do not show in it.
     */
    public synchronized List<T> toList() {
        return Arrays.asList((T[]) this.toArray());
    }
}
