/*
 * A stereoscopy type for HTC devices that adds nothing to Stereoscopy.DummyStereoscopy.
 */
package com.nordanix.android;

public class HTCStereoscopy extends Stereoscopy.DummyStereoscopy
{
}
