/*
 * Stand-in for the host's collector API: the host program can't be had here. It is
 * written from this project's callers only, so that the collectors build and run.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * Base of every collector the host loads by class name. The host calls
 * <code>executeV2()</code> and stores the returned messages, one per table.
 */
public abstract class CollectorV2 {

	public CollectorV2() {
	}

	public abstract Message[] executeV2();

	public abstract CollectorTable[] getTables();

	public abstract String getDescription();

	public abstract int getReleaseNumber();

	public abstract String[] getCompatibleOS();

	public abstract Vector getParameters();

	/**
	 * Returns a message that carries only the given error text.
	 */
	public Message errorMessage(String text) {
		Message message = new Message("ERROR");
		message.getDataVector().add(new Object[] { text });
		return message;
	}

	/**
	 * Table definition: a name and its columns in insertion order.
	 */
	public static class CollectorTable {

		private String tableName;

		private Vector columns = new Vector();

		public CollectorTable(String tableName) {
			this.tableName = tableName;
		}

		public void addColumn(Column column) {
			columns.add(column);
		}

		public String getTableName() {
			return tableName;
		}

		public Vector getColumns() {
			return columns;
		}

		/**
		 * Column definition: name, java.sql.Types type, length and default value.
		 */
		public static class Column {

			private String name;

			public Column(String name, int sqlType, int length) {
				this(name, sqlType, length, null);
			}

			public Column(String name, int sqlType, int length, Object defaultValue) {
				this.name = name;
			}

			public String getName() {
				return name;
			}
		}
	}
}
