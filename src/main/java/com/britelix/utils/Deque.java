package com.britelix.utils;

import java.util.ArrayDeque;

/**
 * A double-ended queue. The capacity is only the initial size: the callers drop the oldest
 * entry themselves when they reach their cap. The poll methods return null when empty.
 */
public class Deque<T> {

	private final ArrayDeque<T> mDeque;

	public Deque(int capacity) {
		mDeque = new ArrayDeque<T>(capacity);
	}

	public void addFirst(T item) {
		mDeque.addFirst(item);
	}

	public void addLast(T item) {
		mDeque.addLast(item);
	}

	public T pollFirst() {
		return mDeque.pollFirst();
	}

	public T pollLast() {
		return mDeque.pollLast();
	}
}
