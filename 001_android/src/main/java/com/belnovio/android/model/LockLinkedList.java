/*
 * Wraps every LinkedList operation that this class overrides in one fair reentrant lock, so
 * threads sharing the list run those operations one at a time. Each override takes the lock,
 * delegates to the same LinkedList method through super, and releases the lock in a finally block.
 * An exception from the list, such as getFirst on an empty list, therefore still frees the lock.
 * Any method not overridden here runs without the lock.
 */
package com.belnovio.android.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

public class LockLinkedList<T> extends LinkedList<T> {
	private static final long serialVersionUID = -877805030956531302L;
	/**
	 * Fair mode hands the lock to waiting threads roughly in arrival order. Reentrancy matters
	 * because several LinkedList methods call other overridable methods on this object, for
	 * example addAll(Collection) calling addAll(int, Collection). The thread already holding the
	 * lock must be able to take it again without blocking itself.
	 */
	private ReentrantLock mLock = new ReentrantLock(true);
	/**
	 * The index must lie in 0..size(); outside that range LinkedList throws
	 * IndexOutOfBoundsException, and the finally block still unlocks.
	 */
	public void add(int location, T object) {
		mLock.lock();
		try {
			super.add(location, object);
		} finally {
			mLock.unlock();
		}
	}

	public boolean add(T object) {
		mLock.lock();
		try {
			return super.add(object);
		} finally {
			mLock.unlock();
		}
	}

	public boolean addAll(int location, Collection<? extends T> collection) {
		mLock.lock();
		try {
			return super.addAll(location, collection);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The whole collection is appended in one locked call, so another thread's add cannot land
	 * between its elements.
	 */
	public boolean addAll(Collection<? extends T> collection) {
		mLock.lock();
		try {
			return super.addAll(collection);
		} finally {
			mLock.unlock();
		}
	}

	public void addFirst(T object) {
		mLock.lock();
		try {
			super.addFirst(object);
		} finally {
			mLock.unlock();
		}
	}

	public void addLast(T object) {
		mLock.lock();
		try {
			super.addLast(object);
		} finally {
			mLock.unlock();
		}
	}

	public void clear() {
		mLock.lock();
		try {
			super.clear();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The copy is made while the lock is held, so no locked mutation can run while the elements
	 * are being copied.
	 */
	public Object clone() {
		mLock.lock();
		try {
			return super.clone();
		} finally {
			mLock.unlock();
		}
	}

	public boolean contains(Object object) {
		mLock.lock();
		try {
			return super.contains(object);
		} finally {
			mLock.unlock();
		}
	}

	public Iterator<T> descendingIterator() {
		mLock.lock();
		try {
			return super.descendingIterator();
		} finally {
			mLock.unlock();
		}
	}

	public T get(int location) {
		mLock.lock();
		try {
			return super.get(location);
		} finally {
			mLock.unlock();
		}
	}

	public T getFirst() {
		mLock.lock();
		try {
			return super.getFirst();
		} finally {
			mLock.unlock();
		}
	}

	public T getLast() {
		mLock.lock();
		try {
			return super.getLast();
		} finally {
			mLock.unlock();
		}
	}

	public int indexOf(Object object) {
		mLock.lock();
		try {
			return super.indexOf(object);
		} finally {
			mLock.unlock();
		}
	}

	public int lastIndexOf(Object object) {
		mLock.lock();
		try {
			return super.lastIndexOf(object);
		} finally {
			mLock.unlock();
		}
	}

	public ListIterator<T> listIterator(int location) {
		mLock.lock();
		try {
			return super.listIterator(location);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * offer, push, pop and the other Deque methods below share the same lock as the List methods,
	 * so queue-style and index-style callers are serialized against each other.
	 */
	public boolean offer(T o) {
		mLock.lock();
		try {
			return super.offer(o);
		} finally {
			mLock.unlock();
		}
	}

	public T element() {
		mLock.lock();
		try {
			return super.element();
		} finally {
			mLock.unlock();
		}
	}

	public boolean offerFirst(T e) {
		mLock.lock();
		try {
			return super.offerFirst(e);
		} finally {
			mLock.unlock();
		}
	}

	public boolean offerLast(T e) {
		mLock.lock();
		try {
			return super.offerLast(e);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * peek and the poll methods return null on an empty list, whereas element, pop and the remove
	 * methods throw NoSuchElementException.
	 */
	public T peek() {
		mLock.lock();
		try {
			return super.peek();
		} finally {
			mLock.unlock();
		}
	}

	public T peekFirst() {
		mLock.lock();
		try {
			return super.peekFirst();
		} finally {
			mLock.unlock();
		}
	}

	public T peekLast() {
		mLock.lock();
		try {
			return super.peekLast();
		} finally {
			mLock.unlock();
		}
	}

	public T poll() {
		mLock.lock();
		try {
			return super.poll();
		} finally {
			mLock.unlock();
		}
	}

	public T pollFirst() {
		mLock.lock();
		try {
			return super.pollFirst();
		} finally {
			mLock.unlock();
		}
	}

	public T pollLast() {
		mLock.lock();
		try {
			return super.pollLast();
		} finally {
			mLock.unlock();
		}
	}

	public T pop() {
		mLock.lock();
		try {
			return super.pop();
		} finally {
			mLock.unlock();
		}
	}

	public void push(T e) {
		mLock.lock();
		try {
			super.push(e);
		} finally {
			mLock.unlock();
		}
	}

	public T remove(int location) {
		mLock.lock();
		try {
			return super.remove(location);
		} finally {
			mLock.unlock();
		}
	}

	public boolean remove(Object object) {
		mLock.lock();
		try {
			return super.remove(object);
		} finally {
			mLock.unlock();
		}
	}

	public T removeFirst() {
		mLock.lock();
		try {
			return super.removeFirst();
		} finally {
			mLock.unlock();
		}
	}

	public T remove() {
		mLock.lock();
		try {
			return super.remove();
		} finally {
			mLock.unlock();
		}
	}
	
	public boolean removeFirstOccurrence(Object o) {
		mLock.lock();
		try {
			return super.removeFirstOccurrence(o);
		} finally {
			mLock.unlock();
		}
	}

	public T removeLast() {
		mLock.lock();
		try {
			return super.removeLast();
		} finally {
			mLock.unlock();
		}
	}

	public boolean removeLastOccurrence(Object o) {
		mLock.lock();
		try {
			return super.removeLastOccurrence(o);
		} finally {
			mLock.unlock();
		}
	}

	public T set(int location, T object) {
		mLock.lock();
		try {
			return super.set(location, object);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Even reading the size takes the lock, so it waits for any locked mutation in progress and
	 * never sees one halfway done.
	 */
	public int size() {
		mLock.lock();
		try {
			return super.size();
		} finally {
			mLock.unlock();
		}
	}

	public Object[] toArray() {
		mLock.lock();
		try {
			return super.toArray();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The type parameter T here belongs to the method and hides the list's T. If contents is too
	 * small, a new array of the same runtime type is returned; otherwise contents is filled and
	 * returned.
	 */
	public <T> T[] toArray(T[] contents) {
		mLock.lock();
		try {
			return super.toArray(contents);
		} finally {
			mLock.unlock();
		}
	}

	public Iterator<T> iterator() {
		mLock.lock();
		try {
			return super.iterator();
		} finally {
			mLock.unlock();
		}
	}

	public boolean equals(Object object) {
		mLock.lock();
		try {
			return super.equals(object);
		} finally {
			mLock.unlock();
		}
	}

	public int hashCode() {
		mLock.lock();
		try {
			return super.hashCode();
		} finally {
			mLock.unlock();
		}
	}

	public ListIterator<T> listIterator() {
		mLock.lock();
		try {
			return super.listIterator();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * start is inclusive and end is exclusive, e.g. removeRange(1, 3) on [a, b, c, d] leaves [a,
	 * d].
	 */
	protected void removeRange(int start, int end) {
		mLock.lock();
		try {
			super.removeRange(start, end);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The returned view is backed by this list.
	 */
	public List<T> subList(int start, int end) {
		mLock.lock();
		try {
			return super.subList(start, end);
		} finally {
			mLock.unlock();
		}
	}

	public boolean containsAll(Collection<?> collection) {
		mLock.lock();
		try {
			return super.containsAll(collection);
		} finally {
			mLock.unlock();
		}
	}

	public boolean isEmpty() {
		mLock.lock();
		try {
			return super.isEmpty();
		} finally {
			mLock.unlock();
		}
	}

	public boolean removeAll(Collection<?> collection) {
		mLock.lock();
		try {
			return super.removeAll(collection);
		} finally {
			mLock.unlock();
		}
	}

	public boolean retainAll(Collection<?> collection) {
		mLock.lock();
		try {
			return super.retainAll(collection);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The text is built while holding the lock, so the elements listed come from a single state of
	 * the list.
	 */
	public String toString() {
		mLock.lock();
		try {
			return super.toString();
		} finally {
			mLock.unlock();
		}
	}
	
}
