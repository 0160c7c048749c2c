package com.ibm.net.ssl;

/**
 * A key manager of this package that hands its work to another key manager.
 */
public interface KeyManagerDelegate {

	/**
	 * Returns the key manager the work is handed to.
	 */
	Object getDelegate();
}
