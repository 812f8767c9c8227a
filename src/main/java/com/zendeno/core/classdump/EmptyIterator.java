/*
 * An iterator with no elements: hasNext is always false and next always throws
 * NoSuchElementException.
 */
package com.zendeno.core.classdump;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator without elements.
 */
class EmptyIterator implements Iterator {
    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }
}
