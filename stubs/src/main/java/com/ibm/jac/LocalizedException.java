/*
 * Stand-in for the host's localized exception: the host program can't be had here. It is
 * written from this project's callers only. It has no message catalogues: the default
 * message, with its parameters filled in, is the text.
 */
package com.ibm.jac;

import java.io.IOException;
import java.text.MessageFormat;

public class LocalizedException extends IOException {

	public LocalizedException(String key, String catalogue, String defaultMsg) {
		this(key, catalogue, defaultMsg, null);
	}

	public LocalizedException(String key, String catalogue, String defaultMsg, Object[] params) {
		super(defaultMsg == null || params == null ? defaultMsg : MessageFormat.format(defaultMsg, params));
	}
}
