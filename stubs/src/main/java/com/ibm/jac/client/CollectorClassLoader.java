/*
 * Stand-in for the host's class loader: the host program can't be had here. It is
 * written from this project's callers only.
 */
package com.ibm.jac.client;

/**
 * The loader the host loads a collector with; it knows that collector's class name.
 */
public class CollectorClassLoader extends ClassLoader {

	private String collectorClassName;

	public CollectorClassLoader(ClassLoader parent, String collectorClassName) {
		super(parent);
		this.collectorClassName = collectorClassName;
	}

	public String getCollectorClassName() {
		return collectorClassName;
	}
}
