package com.ibm.net.ssl;

/**
 * A trust manager that stands for a trust manager of this package.
 */
public interface WrappedTrustManager {

	/**
	 * Returns the trust manager this one stands for.
	 */
	Object getWrapped();
}
