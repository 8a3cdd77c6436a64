/*
 * Key-value cache contract; pop reads and removes an entry in one call.
 */
package jp.talvalin.java.data.cache;

public interface Cache<TKey, TValue> {
	public TValue get(TKey key);
	public boolean has(TKey key);
	public TValue pop(TKey key);
	public void put(TKey key, TValue value);
	public void clear();
}
