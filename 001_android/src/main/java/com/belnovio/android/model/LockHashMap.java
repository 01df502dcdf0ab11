/*
 * Wraps a HashMap so that each overridden operation runs while holding one fair ReentrantLock
 * owned by the map, released in finally even if the super call throws. Each call locks separately,
 * so a get followed by put is two steps, not one atomic update.
 */
package com.belnovio.android.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LockHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 3407762151872536971L;

	/**
	 * Fair mode orders waiting threads by arrival. Being reentrant, it lets a super method that
	 * calls back into an overridden method, such as putAll calling put, relock on the same thread.
	 */
	private ReentrantLock mLock = new ReentrantLock(true);
	    
	   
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
	    public boolean containsKey(Object key) {
	        mLock.lock();
	        try {
	            return super.containsKey(key);
	        } finally {
	            mLock.unlock();
	        }
	    }
	
	    @Override
	    public boolean containsValue(Object value) {
	        mLock.lock();
	        try {
	            return super.containsValue(value);
	        } finally {
	            mLock.unlock();
	        }
	    }
	
	    @Override
	    public Set<Entry<K, V>> entrySet() {
	        mLock.lock();
	        try {
	            return super.entrySet();
	        } finally {
	            mLock.unlock();
	        }
	    }
	
	    @Override
	    public V get(Object key) {
	        mLock.lock();
	        try {
	            return super.get(key);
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
	    public Set<K> keySet() {
	        mLock.lock();
	        try {
	            return super.keySet();
	        } finally {
	            mLock.unlock();
	        }
	    }
	
	    @Override
	    public V put(K key, V value) {
	        mLock.lock();
	        try {
	            return super.put(key, value);
	        } finally {
	            mLock.unlock();
	        }
	    }
	
	    @Override
	    public void putAll(Map<? extends K, ? extends V> map) {
	        // The whole copy runs under one lock hold, so other threads see either none or all of
	        // the new entries.
	        mLock.lock();
	        try {
	            super.putAll(map);
	        } finally {
	            mLock.unlock();
	        }
	    }
	
	    @Override
	    public V remove(Object key) {
	        mLock.lock();
	        try {
	            return super.remove(key);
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
	    public Collection<V> values() {
	        mLock.lock();
	        try {
	            return super.values();
	        } finally {
	            mLock.unlock();
	        }
	    }
	


}
