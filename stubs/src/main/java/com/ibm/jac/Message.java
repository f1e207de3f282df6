/*
 * Stand-in for the host's message API: the host program can't be had here. It is
 * written from this project's callers only.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * The rows a collector returns for one table: each element of the data vector is one row.
 */
public class Message {

	private String table;

	private Vector data = new Vector();

	public Message(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public Vector getDataVector() {
		return data;
	}

	public void setDataVector(Vector data) {
		this.data = (data == null) ? new Vector() : data;
	}
}
