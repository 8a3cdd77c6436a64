/*
 * In-memory cache whose entries may each carry an absolute expiry time. Expired entries are
 * dropped only when has is asked about them, and every access goes through methods synchronized on
 * the instance. Both maps are weak-keyed, so an entry can also vanish once its key is no longer
 * strongly referenced elsewhere.
 */
package jp.talvalin.java.data.cache;

import java.util.AbstractMap;
import java.util.WeakHashMap;

/**
 * Transient memory cache class.
 */
public class TransientMemoryCache<Tkey, TValue> implements TransientCache<Tkey, TValue>{
	/*
	 * ===========================================================================
	 * Instance Field
	 * ===========================================================================
	 */
	protected AbstractMap<Tkey, TValue> mData = new WeakHashMap<Tkey, TValue>();
	/**
	 * Holds each key's expiry in epoch milliseconds, or 0 for no expiry; has checks presence here,
	 * not in mData.
	 */
	protected AbstractMap<Tkey, Long> mExpiresIn = new WeakHashMap<Tkey, Long>();



	@Override
	public synchronized TValue get(Tkey key) {
		return (has(key)? this.mData.get(key) : null);
	}

	@Override
	public synchronized boolean has(Tkey key) {
		if(this.mExpiresIn.containsKey(key)){
			long expiresIn = this.mExpiresIn.get(key);
			
			// 0 means the entry never expires
			if((0 == expiresIn) || (expiresIn > System.currentTimeMillis())){
				return true;
			} else{
				this.mData.remove(key);
				this.mExpiresIn.remove(key);
			}
		}
		return false;
	}

	@Override
	public synchronized TValue pop(Tkey key) {
		if(!has(key)) return null;
		this.mExpiresIn.remove(key);
		return this.mData.remove(key);
	}
	

	@Override
	public synchronized void put(Tkey key, TValue value) {
		this.mExpiresIn.put(key, 0L);
		this.mData.put(key, value);
	}

	
	@Override
	public synchronized void put(Tkey key, TValue value, long lifetime) {
		// At clock 1000 with lifetime 500 the stored expiry is 1500, and has stays true only while
		// the clock is below 1500.
		long expiresIn = System.currentTimeMillis() + lifetime;
		this.mExpiresIn.put(key, expiresIn);
		this.mData.put(key, value);
	}

	
	@Override
	public synchronized void clear() {
		this.mData.clear();
		this.mExpiresIn.clear();
	}
}
