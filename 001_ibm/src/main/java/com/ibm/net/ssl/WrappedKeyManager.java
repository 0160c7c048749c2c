package com.ibm.net.ssl;

/**
 * A key manager that stands for a key manager of this package.
 */
public interface WrappedKeyManager {

	/**
	 * Returns the key manager this one stands for.
	 */
	Object getWrapped();
}
