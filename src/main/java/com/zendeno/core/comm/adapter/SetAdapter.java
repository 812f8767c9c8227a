/*
 * Wraps a set and forwards size, contains and iteration to it, so later changes to the wrapped set
 * show through; AbstractSet makes add throw UnsupportedOperationException.
 */
package com.zendeno.core.comm.adapter;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only live view of a set, handed out through the public API.
 */
public class SetAdapter extends AbstractSet
{
    private final Set set;

    public SetAdapter(Set set)
    {
        this.set = set;
    }

    @Override
    public int size()
    {
        return set.size();
    }

    @Override
    public boolean contains(Object o)
    {
        return set.contains(o);
    }

    @Override
    public Iterator iterator()
    {
        final Iterator it = set.iterator();
        // This wrapper omits remove, so Iterator's default applies and removing elements through
        // the view throws UnsupportedOperationException.
        return new Iterator()
        {
            public boolean hasNext()
            {
                return it.hasNext();
            }

            public Object next()
            {
                return it.next();
            }
        };
    }
}
