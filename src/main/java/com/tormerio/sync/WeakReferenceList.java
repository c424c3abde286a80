package com.tormerio.sync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * List class that has WeakReference to its items.
 * Items in this list are weakly referenced. Calling {@link Iterator#remove()} is not supported
 * and will result in {@link RuntimeException}.
 * Dead references (referenced object has been garbage-collected) are lazily removed
 * when an item is added or removed.
 */
@Deprecated
public class WeakReferenceList implements Iterable {

    /**
     * Holds only WeakReference entries, so items listed here can still be garbage-collected.
     */
    private LinkedList list = new LinkedList();
    
    private synchronized void removeClearedRefs() {
        // Walk backwards so removals do not shift entries not yet visited.
        for (int i = list.size()-1; i >= 0; --i) {
            WeakReference ref = (WeakReference) list.get(i);
            if (ref == null || ref.get() == null) {
                list.remove(ref);
            }
        }
    }
    
    /**
     * Matches by identity, not equals(), so equal but distinct objects are both kept. Callers hold
     * the lock.
     */
    private boolean contains(Object obj) {
        int size = list.size();
        for (int i = 0 ; i < size; ++i) {
            WeakReference ref = (WeakReference) list.get(i);
            if (ref != null && ref.get() == obj) {
                return true;
            }
        }
        return false;
    }
    
     /**
     * Add an item to the list
     * @param item the item to add
     */
    public synchronized void add(Object item) {
        // Prunes first so a dead entry is never counted as present.
        removeClearedRefs();
        if (!contains(item)) {
            list.add(new WeakReference(item));
        }
    }
    
    /**
    * Remove an item from the list
    * @param item the item to remove
    */
    public synchronized void remove(Object item) {
        //find my WeakReference by comparing object.
        int size = list.size();
        for (int i = 0 ; i < size; ++i) {
            WeakReference ref = (WeakReference) list.get(i);
            if (ref != null && ref.get() == item) {
                // Clearing instead of removing keeps indices stable within this loop. Every
                // matching entry is cleared, and removeClearedRefs then drops them all.
                ref.clear();
            }
        }
        removeClearedRefs();
    }

    @Override
    public synchronized Iterator iterator() {
        // Iterates over a snapshot copy, so add and remove during iteration do not affect it.
        return new WeakListIterator(this, new ArrayList(list));
    }
    
    
    @Override
	public String toString() {
    	String logs = "";    	
    	int size = list.size();
    	for (int i = 0; i < size; i++) {    		
    		WeakReference ref = (WeakReference) list.get(i);
    		if (ref != null && ref.get() != null) {
    			logs += "\n " + i + ": " + ref.get();
    		}
    	}
		return logs;
	}
}
