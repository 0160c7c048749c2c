/*
 * Runs Version.main with System.out swapped for an in-memory buffer, restores it in a finally
 * block, and expects the trimmed output to be one exact build and version line.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsTheBuildAndPartnerVersion() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertEquals("IBM Java ORB build cn131w-20021107 version 13(0xd):4", out.toString().trim());
    }
}
