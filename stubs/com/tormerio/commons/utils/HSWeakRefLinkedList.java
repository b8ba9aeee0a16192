package com.tormerio.commons.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the maker's app framework list that holds its entries weakly: an entry that was
 * collected iterates as null. Iterating walks a copy, so a callee may add or remove entries.
 */
public class HSWeakRefLinkedList<T> implements Iterable<T> {
    private final LinkedList<WeakReference<T>> refs = new LinkedList<>();

    public synchronized void add(T item) {
        refs.add(new WeakReference<>(item));
    }

    public synchronized void remove(T item) {
        refs.removeIf(ref -> ref.get() == item);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> items = new ArrayList<>();
        for (WeakReference<T> ref : refs) {
            items.add(ref.get());
        }
        return items.iterator();
    }
}
