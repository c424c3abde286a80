/*
 * Walks a snapshot of weak references, yielding each referent and rejecting remove.
 */
package com.belrino.tiger.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

class WeakRefLinkedListItr implements Iterator {
	    
	final WeakRefLinkedList outer;
	private Iterator iter;
	
	public WeakRefLinkedListItr(WeakRefLinkedList list, ArrayList src) {
		outer = list;
		iter = src.iterator();	
	}
	
	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	/*
	 * Note how we return a de-referenced object..
	 */
	@Override
	public Object next() {
		WeakReference weakRef = (WeakReference)iter.next();
		// Yields null when the referent was collected after the snapshot.
		return weakRef.get();
	}

	@Override
	public void remove() {
		throw new RuntimeException("do not support remove() function");
	}

}
