package com.nordanix.android;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The tree GluUtil.parseJSONAsMixedHash builds and parseMixedHashAsJSON writes: string keys whose
 * values are a String, an int, a MixedHash or a Vector of MixedHash. Keys keep the order they
 * were first put in.
 */
public class MixedHash
{
	private LinkedHashMap<String, Object> m_values = new LinkedHashMap<String, Object>();

	public void putString(String key, String value)
	{
		m_values.put(key, value);
	}

	public void putInt(String key, int value)
	{
		m_values.put(key, Integer.valueOf(value));
	}

	public void putMixedHash(String key, MixedHash value)
	{
		m_values.put(key, value);
	}

	public void putMixedHashVector(String key, Vector<MixedHash> value)
	{
		m_values.put(key, value);
	}

	/**
	 * null for a missing key.
	 */
	public String getString(String key)
	{
		return (String)m_values.get(key);
	}

	/**
	 * Throws for a missing key.
	 */
	public int getInt(String key)
	{
		return ((Integer)m_values.get(key)).intValue();
	}

	public MixedHash getMixedHash(String key)
	{
		return (MixedHash)m_values.get(key);
	}

	/**
	 * null for a missing key.
	 */
	@SuppressWarnings("unchecked")
	public Vector<MixedHash> getMixedHashVector(String key)
	{
		return (Vector<MixedHash>)m_values.get(key);
	}

	public boolean isInteger(String key)
	{
		return m_values.get(key) instanceof Integer;
	}

	public boolean isString(String key)
	{
		return m_values.get(key) instanceof String;
	}

	public boolean isMixedHash(String key)
	{
		return m_values.get(key) instanceof MixedHash;
	}

	public boolean isVector(String key)
	{
		return m_values.get(key) instanceof Vector;
	}

	public Vector<String> getKeysAsStringVector()
	{
		return new Vector<String>(m_values.keySet());
	}
}
