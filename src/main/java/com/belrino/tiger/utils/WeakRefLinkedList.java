/*
 * Keeps an ordered set of objects, unique by identity, through weak references, so being held here
 * does not stop garbage collection. add and addFirst prune cleared references before the duplicate
 * check, and remove clears matching references and prunes. iterator walks a copy taken under the
 * lock, so later changes don't disturb a running iteration, but items collected in the meantime
 * come back as null.
 */
package com.belrino.tiger.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class WeakRefLinkedList<T> implements Iterable<T> {

    private LinkedList list;

    public WeakRefLinkedList() {
        list = new LinkedList();
    }

    /**
     * Compares by identity, not equals; every caller is synchronized, so it runs under the lock.
     */
    private boolean contain(Object obj) {
        boolean contain = false;

        int listSize = list.size();

        for (int index = 0; index < listSize; index++) {
            WeakReference weakRef = (WeakReference) list.get(index);

            if (weakRef == null) {
                continue;
            }

            if (weakRef.get() == obj) {
                contain = true;

                break;
            }
        }

        return contain;
    }

    private synchronized void removeCleared() {
        // Walks backwards so removals don't shift entries not yet visited; WeakReference uses
        // identity equality, so remove(weakRef) drops that exact entry.
        for (int index = list.size() - 1; index >= 0; index--) {
            WeakReference weakRef = (WeakReference) list.get(index);

            if (weakRef == null || weakRef.get() == null) {
                list.remove(weakRef);
            }
        }
    }

    public synchronized void add(Object obj) {
        removeCleared();
        if (!this.contain(obj)) {
            list.add(new WeakReference(obj));
        }
    }

    public synchronized void addFirst(Object obj) {
        removeCleared();
        if (!this.contain(obj)) {
            list.addFirst(new WeakReference(obj));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Iterator<T> iterator() {
        return new WeakRefLinkedListItr(this, new ArrayList(list));
    }

    public synchronized void remove(Object obj) {
        int listSize = list.size();

        for (int index = 0; index < listSize; index++) {
            WeakReference weakRef = (WeakReference) list.get(index);

            if (weakRef == null) {
                continue;
            }

            Object element = weakRef.get();

            if (element == obj) {
                weakRef.clear();
            }
        }

        removeCleared();
    }

    @Override
    public String toString() {
        String retVal = "";
        int listSize = list.size();

        for (int index = 0; index < listSize; index++) {
            WeakReference weakRef = (WeakReference) list.get(index);

            if ((weakRef != null) && (weakRef.get() != null)) {
                retVal += "\n " + index + ": " + weakRef.get();
            }
        }
        return retVal;
    }
}
