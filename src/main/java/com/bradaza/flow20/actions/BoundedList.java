/*
 * A linked list capped at maxSize: each add appends, then drops elements from the head until the
 * size is back within the cap.
 */
package com.bradaza.flow20.actions;

import java.util.LinkedList;

public class BoundedList<E> extends LinkedList<E>
{
    private int maxSize;

    public BoundedList(final int maxSize)
    {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E object)
    {
        super.add(object);
        while (size() > maxSize)
        {
            super.remove();
        }
        return true;
    }
}
