package com.ibm.jacx;

/**
 * <b>CollectorContext holds the named attributes that a collector shares with its
 * activities and tasks.</b>
 */
public interface CollectorContext {

	/**
	 * Returns the attribute, or null if there is none by that name.
	 */
	public Object getAttribute(String key);

	/**
	 * Sets attribute.
	 */
	public void setAttribute(String key, Object obj);

	/**
	 * Removes attribute by name.
	 */
	public void removeAttribute(String key);
}
