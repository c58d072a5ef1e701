package be.jalrovan.doip.processcontrol.clc;

import java.util.ArrayDeque;

/**
 * Keeps the newest capacity elements, oldest first; a full buffer drops its oldest on add.
 */
public class CircularBuffer<T>
{
	private final ArrayDeque<T> elements = new ArrayDeque<T>();
	private final int capacity;

	public CircularBuffer(int capacity) { this.capacity = capacity; }

	/** filled with initial, oldest first */
	public CircularBuffer(T[] initial, int capacity)
	{
		this(capacity);
		for (T element : initial)
			add(element);
	}

	public void add(T element)
	{
		if (elements.size() == capacity)
			elements.removeFirst();
		elements.addLast(element);
	}

	public int getNumerOfElements() { return elements.size(); }

	/** the newest element */
	public T getLastElement() { return elements.peekLast(); }

	public int size() { return elements.size(); }

	/** oldest first */
	public T[] toArray(T[] a) { return elements.toArray(a); }

	public void clear() { elements.clear(); }

	public boolean isEmpty() { return elements.isEmpty(); }
}
