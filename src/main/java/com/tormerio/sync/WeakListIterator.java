/*
 * Walks a snapshot copy of a list of weak references and returns each referent in turn. Removal is
 * refused, so the list can only change through its owner.
 */
package com.tormerio.sync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class for iterating {@code WeakReferenceList}
 */
class WeakListIterator implements Iterator {

    final WeakReferenceList owner;
    private Iterator innerIterator;

    public WeakListIterator(WeakReferenceList owner, ArrayList list) {
        this.owner = owner;
        // The list is the snapshot made by the owner, so changes to the owner do not disturb this
        // walk.
        innerIterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return innerIterator.hasNext();
    }

    @Override
    public Object next() {
        WeakReference ref = (WeakReference)innerIterator.next();
        // Returns null if the referent has been garbage-collected, so callers must check for null.
        return ref.get();
    }

    @Override
    public void remove() {
        throw new RuntimeException("do not support remove() function");
    }

}
