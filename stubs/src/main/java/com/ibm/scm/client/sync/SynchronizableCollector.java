/*
 * Stand-in for the host's marker interface: the host program can't be had here.
 */
package com.ibm.scm.client.sync;

public interface SynchronizableCollector {
}
