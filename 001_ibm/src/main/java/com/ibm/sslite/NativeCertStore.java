/*
 * Declares static native entry points for certificate and key-pair store work: querying, adding
 * and deleting certificates, importing, generating and deleting key pairs, signing, setting names
 * and flags, listing providers and generating random bytes. A static initializer runs once when
 * the class loads. It looks up one of two classes by name and loads a native library only if
 * neither is found. The public flag nativeUnavailable records whether any step of that setup
 * threw.
 */
package com.ibm.sslite;

/**
 * Native certificate and key store access.
 */
public class NativeCertStore {

    /**
     * Set once by the static initializer; true means class lookup or library loading threw a
     * Throwable.
     */
    public static boolean nativeUnavailable;
    private static final String EMPTY_TEXT = "";

    static {
        // A local flag lets the field be assigned exactly once, after every path of the setup has
        // finished.
        boolean unavailable = false;
        try {
            Class nativeClass = null;
            try {
                nativeClass = Class.forName(decode(""));
            } catch (Throwable err) {
                try {
                    // The second lookup runs only if the first one throws; if it fails too,
                    // nativeClass stays null.
                    nativeClass = Class.forName(decode(""));
                } catch (Throwable ignored) {
                }
            }

            // Load the native library only when neither class is present
            if (nativeClass == null) {
                // System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found,
                // and the outer catch turns that into unavailable = true.
                System.loadLibrary(decode(""));
            }
        } catch (Throwable err) {
            // This catches Throwable, so linkage and other Errors also mark the native code as
            // unavailable instead of failing class loading.
            unavailable = true;
        }
        nativeUnavailable = unavailable;
    }



    public static native byte[] queryCerts(int storeType) throws Exception;

    public static native byte[] queryKeyPairs() throws Exception;

    public static native byte[] sign(String containerID, String provID, int flags, byte[] data, int hashAlg, int signingTime) throws Exception;

    public static native byte[] addCertToStore(byte[] certEnc, String containerID, String provName, int provType, String storeID, int dwKeySpec) throws Exception;

    public static native void importKeyPair(String containerID,
            String keyName,
            int containerType,
            byte[] privateKeyBlob,
            int modulus,
            int exponent,
            byte[] p,
            byte[] q,
            byte[] g,
            byte[] j,
            byte[] seed,
            byte[] pgenCounter
            ) throws Exception;


    public static native void deleteCertFromStore(byte[] certEnc, byte[] storeID, int storeType) throws Exception;

    public static native void deleteKeyPair(String containerID, String provName) throws Exception;

    public static native byte[] generateKeyPair(String contID
                                                , String provName
                                                , int keyLen
                                                , int digLen) throws Exception;


    public static native void setFriendlyName(String containerName
            , byte[] certEnc
            , byte[] friendlyName
            , int dwKeySpec) throws Exception;


    public static native void setFlags(byte[] storeName
                                       , byte[] certEnc
                                       , byte[] flags
                                       , int dwKeySpec) throws Exception;


    public static native byte[] queryProviders() throws Exception;

    public static native byte[] generateRandom(String prov, int size) throws Exception;

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decodeText(String message) {
        char[] msg = message.toCharArray();
        int messageLen = msg.length;
        int index = 0;
        while (index < messageLen) {
            int keyVal;
            // The key cycles through five values by position, so index 7 gives 7 % 5 = 2 and key
            // 12. Because XOR undoes itself, applying the same key twice gives back the input.
            switch (index % 5) {
            case 0:
                keyVal = 61;
                break;
            case 1:
                keyVal = 16;
                break;
            case 2:
                keyVal = 12;
                break;
            case 3:
                keyVal = 16;
                break;
            default:
                keyVal = 126;
                break;
            }
            msg[index] = (char) (msg[index] ^ keyVal);
            index++;
        }

        return new String(msg);
    }

    private static String decode(String message) {
        return decodeText(message);
    }

}
