package com.nordanix.android;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A Hashtable whose String keys match without regard to case: "Glu-Market-Type" and
 * "glu-market-type" are the same key. Keys are stored lower-cased.
 */
public class CaseInsensitiveHash<K, V> extends Hashtable<K, V>
{
	@Override
	public synchronized V put(K key, V value)
	{
		return super.put(fold(key), value);
	}

	/**
	 * null when the key is absent, and for a null key, which Hashtable itself would throw on.
	 */
	@Override
	public synchronized V get(Object key)
	{
		return key == null ? null : super.get(fold(key));
	}

	@SuppressWarnings("unchecked")
	private static <T> T fold(T key)
	{
		return key instanceof String ? (T)((String)key).toLowerCase(Locale.ROOT) : key;
	}
}
