/*
 * Declares one cleanup hook, releaseResources, for implementing classes.
 */
package com.belrorio.alwaysondisplay;

public interface ServiceDynamics {
	public void releaseResources();
}
