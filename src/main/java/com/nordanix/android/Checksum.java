/*
 * Holds two fixed public long constants named for a resource file's checksum and size.
 */
package com.nordanix.android;

@SuppressWarnings("unchecked")
public class Checksum
{
    static public final long RESOURCE_FILE_CHECKSUM = 197525568;
    static public final long RESOURCE_FILE_SIZE = 84418;
}
