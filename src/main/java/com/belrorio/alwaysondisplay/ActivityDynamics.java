/*
 * Contract for activities that free their held resources on demand.
 */
package com.belrorio.alwaysondisplay;

public interface ActivityDynamics {
    void releaseResources();
}
