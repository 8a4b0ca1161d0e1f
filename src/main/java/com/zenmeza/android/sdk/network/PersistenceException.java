/*
 * Checked exception that carries only a message string, passed unchanged to Exception.
 */
package com.zenmeza.android.sdk.network;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 5326458803268855071L;

	/**
	 * Constructs a new <code>PersistenceException</code>
	 */
	public PersistenceException(String msg) {
		super(msg);
	}

}
