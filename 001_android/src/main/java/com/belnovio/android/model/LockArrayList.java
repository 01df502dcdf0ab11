/*
 * Wraps an ArrayList so that each overridden operation runs while holding one fair ReentrantLock
 * owned by the list. Each method takes the lock, delegates to the ArrayList implementation and
 * releases the lock in finally, so an exception from the super call still unlocks. Every call
 * locks on its own, so a sequence such as contains followed by add is not one atomic step.
 * Iterators, list iterators and sublists are only created under the lock; their own later
 * operations do not take mLock.
 */
package com.belnovio.android.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

public class LockArrayList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order. Because the lock is
     * reentrant, a super method that calls another overridden method on this list takes it again
     * on the same thread instead of blocking.
     */
    private ReentrantLock mLock = new ReentrantLock(true);

    public LockArrayList() {
        super();
    }

    public LockArrayList(int capacity) {
        super(capacity);
    }

    public LockArrayList(Collection<? extends T> collection) {
        super(collection);
    }

    @Override
    public void add(int location, T object) {
        mLock.lock();
        try {
            super.add(location, object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean add(T object) {
        mLock.lock();
        try {
            return super.add(object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        mLock.lock();
        try {
            return super.addAll(location, collection);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        mLock.lock();
        try {
            return super.addAll(collection);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void clear() {
        mLock.lock();
        try {
            super.clear();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public Object clone() {
        mLock.lock();
        try {
            return super.clone();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean contains(Object object) {
        mLock.lock();
        try {
            return super.contains(object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void ensureCapacity(int minimumCapacity) {
        mLock.lock();
        try {
            super.ensureCapacity(minimumCapacity);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean equals(Object o) {
        mLock.lock();
        try {
            return super.equals(o);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public T get(int location) {
        mLock.lock();
        try {
            return super.get(location);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int hashCode() {
        mLock.lock();
        try {
            return super.hashCode();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int indexOf(Object object) {
        mLock.lock();
        try {
            return super.indexOf(object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        mLock.lock();
        try {
            return super.isEmpty();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public Iterator<T> iterator() {
        // The lock covers only creating the iterator. Its later next and remove calls go straight
        // to ArrayList without mLock.
        mLock.lock();
        try {
            return super.iterator();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int lastIndexOf(Object object) {
        mLock.lock();
        try {
            return super.lastIndexOf(object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public T remove(int location) {
        mLock.lock();
        try {
            return super.remove(location);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean remove(Object object) {
        mLock.lock();
        try {
            return super.remove(object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    protected void removeRange(int start, int end) {
        mLock.lock();
        try {
            super.removeRange(start, end);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public T set(int location, T object) {
        mLock.lock();
        try {
            return super.set(location, object);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int size() {
        mLock.lock();
        try {
            return super.size();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public Object[] toArray() {
        mLock.lock();
        try {
            return super.toArray();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] contents) {
        mLock.lock();
        try {
            return super.toArray(contents);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void trimToSize() {
        mLock.lock();
        try {
            super.trimToSize();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public ListIterator<T> listIterator() {
        mLock.lock();
        try {
            return super.listIterator();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        mLock.lock();
        try {
            return super.listIterator(location);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public List<T> subList(int start, int end) {
        // The returned view is backed by this list, but its own get, set and size calls do not
        // take mLock.
        mLock.lock();
        try {
            return super.subList(start, end);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        mLock.lock();
        try {
            return super.containsAll(collection);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        mLock.lock();
        try {
            return super.removeAll(collection);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        mLock.lock();
        try {
            return super.retainAll(collection);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public String toString() {
        mLock.lock();
        try {
            return super.toString();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        mLock.lock();
        try {
            super.finalize();
        } finally {
            mLock.unlock();
        }
    }
}
