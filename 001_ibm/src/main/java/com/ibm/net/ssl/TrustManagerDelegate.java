package com.ibm.net.ssl;

/**
 * A trust manager of this package that hands its work to another trust manager.
 */
public interface TrustManagerDelegate {

	/**
	 * Returns the trust manager the work is handed to.
	 */
	Object getDelegate();
}
