/*
 * Stand-in for the host program, which can't be had here: it does the host's part and no
 * more. Given a collector's class name, it creates the collector, calls executeV2() and
 * prints every returned message: its table name, then each row.
 */
package com.ibm.jac.client;

import java.util.Iterator;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

public class CollectorHost {

	/**
	 * Creates the collector of that class name and returns what its executeV2() returns.
	 */
	public static Message[] run(String collectorClassName) throws Exception {
		CollectorV2 collector = (CollectorV2) Class.forName(collectorClassName).newInstance();
		return collector.executeV2();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: CollectorHost <collector class name>");
			System.exit(2);
		}
		Message[] messages = run(args[0]);
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] == null) continue;
			System.out.println(messages[i].getTable());
			for (Iterator rows = messages[i].getDataVector().iterator(); rows.hasNext();) {
				Object[] row = (Object[]) rows.next();
				StringBuffer line = new StringBuffer();
				for (int j = 0; j < row.length; j++) {
					line.append(j == 0 ? "  " : " | ").append(row[j] == null ? "" : row[j]);
				}
				System.out.println(line);
			}
			System.out.println();
		}
	}
}
