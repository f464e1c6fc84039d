/*
 * Holds a friend's index, name and uid; the private constructor makes callers supply all three.
 */
package com.nordanix.android;

public class FriendInfo
{
	public String name = null;
	public String uid  = null;
	public int friendIdx = -1;
	private FriendInfo(){}
	public FriendInfo(int _friendIdx, String _name, String _uid)
	{
		name = _name;
		uid = _uid;
		friendIdx = _friendIdx;
	}
}
