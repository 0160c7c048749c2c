/*
 * A Hashtable from String keys to Boolean values, adding no behaviour.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.util.Hashtable;

class HostTable extends Hashtable<String, Boolean> {
}
