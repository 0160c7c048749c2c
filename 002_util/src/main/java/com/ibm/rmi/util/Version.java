/*
 * Holds constant build and version strings, joining the project name and build into FULL, and FULL
 * plus the partner version into MAIN, which main prints.
 */
package com.ibm.rmi.util;

public class Version
{

        public static final String PROJECT_NAME = "IBM Java ORB";
        public static final String BUILD = "cn131w-20021107";
        public static final String FULL =
                PROJECT_NAME + " build " + BUILD;

        /**
         * Evaluates to "13(0xd):4", since Integer.toHexString(13) gives the lowercase hexadecimal
         * "d".
         */
        public static final String PARTNER_VERSION =
                "" + 13 + "(0x" + Integer.toHexString(13) + "):" + 4;

        public static final String MAIN =
                FULL + " version " + PARTNER_VERSION;

    /**
     * Construct this object.
     */
    public Version ()
    {

    }

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static void main(String[] args) {
        System.out.println(MAIN);
    }

} // class Version
