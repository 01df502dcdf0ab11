package com.belnovio.android.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Observers under string keys; notify calls each observer of the key on the caller's thread.
 */
public class ObserverManager {
	private static ObserverManager _instance;
	private final Map<String, ArrayList<MRObserver>> _observers = new LinkedHashMap<String, ArrayList<MRObserver>>();

	public static synchronized ObserverManager getInstance() {
		if (_instance == null) _instance = new ObserverManager();
		return _instance;
	}

	public synchronized void addObserver(String name, MRObserver observer) {
		if (name == null || observer == null) return;
		ArrayList<MRObserver> list = _observers.get(name);
		if (list == null) _observers.put(name, list = new ArrayList<MRObserver>());
		if (!list.contains(observer)) list.add(observer);
	}

	/** Removes the observer from every key. */
	public synchronized void removeObserver(MRObserver observer) {
		for (ArrayList<MRObserver> list : _observers.values())
			list.remove(observer);
	}

	/** Removes every observer of the key. */
	public synchronized void removeObserver(String name) {
		_observers.remove(name);
	}

	public synchronized void removeObserver(String name, MRObserver observer) {
		ArrayList<MRObserver> list = _observers.get(name);
		if (list != null) list.remove(observer);
	}

	/** A copy of the key's observers, or null when it has none. */
	public synchronized ArrayList<MRObserver> getObserver(String name) {
		ArrayList<MRObserver> list = _observers.get(name);
		return list == null || list.isEmpty() ? null : new ArrayList<MRObserver>(list);
	}

	public void notify(String name, Object sender, Object data) {
		ArrayList<MRObserver> list = getObserver(name);
		if (list == null) return;
		for (MRObserver observer : list) {
			try {
				observer.notify(name, sender, data);
			} catch (Exception e) {
				Utility.LogE("ObserverManager", name + ": " + e);
			}
		}
	}

	public void notifyAsync(final String name, final Object sender, final Object data) {
		Utility.runInBackgroundAsync(new Runnable() {
			@Override
			public void run() {
				ObserverManager.this.notify(name, sender, data);
			}
		});
	}

	public synchronized void log() {
		for (Map.Entry<String, ArrayList<MRObserver>> e : _observers.entrySet())
			Utility.LogD("ObserverManager", e.getKey() + ": " + e.getValue().size() + " " + e.getValue());
	}
}
