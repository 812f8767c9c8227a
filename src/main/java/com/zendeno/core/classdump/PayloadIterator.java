/*
 * Wraps another iterator and casts each element to Payload, while hasNext and remove pass straight
 * through to the wrapped iterator.
 */
package com.zendeno.core.classdump;

import com.zendeno.api.platform.structures.Payload;

import java.util.Iterator;

class PayloadIterator implements Iterator
{
	final PayloadContainer owner;
	final Iterator iterator;
	int index;

	PayloadIterator(PayloadContainer owner, Iterator iterator)
	{
		this.owner = owner;
		this.iterator = iterator;
		this.index = 0;
	}

	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	public Payload nextPayload()
	{
		// An element that is not a Payload fails here with a ClassCastException.
		return (Payload)iterator.next();
	}

	public void remove()
	{
		iterator.remove();
	}

	public Object next()
	{
		return nextPayload();
	}

}
