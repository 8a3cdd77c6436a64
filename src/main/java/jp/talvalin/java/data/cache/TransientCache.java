/*
 * Cache that also takes a per-entry lifetime in milliseconds when storing.
 */
package jp.talvalin.java.data.cache;

public interface TransientCache<TKey, TValue> extends Cache<TKey, TValue>{
	public void put(TKey key, TValue value, long term);
}
