package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Exception thrown while using SSL sockets.  Different kinds of problems
 * are distinguished by the values of the "reason" and "alert" fields.
 */
public class SslException extends IOException {

    /**
     * Alert descriptions, indexed by alert value minus one.
     **/
    final static String[] alertNames = {null, null, null, null, null, null, null, null, null,
            decode(""), null, null, null, null, null, null,
            null, null, null, decode(""),
            decode(""),
            decode(""), null, null, null, null, null, null, null,
            decode(""), null, null, null, null,
            null, null, null, null, null, decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""), decode(""),
            decode(""), decode(""),
            decode(""), null, null, null, null, null, null, null, null,
            decode(""), null, null, null, null, null, null,
            null, null, null, decode(""),
            decode(""), null, null, null, null, null, null,
            null, null, decode(""), null, null, null, null, null,
            null, null, null, null, decode("")};

    /**
     * Reason descriptions, indexed by reason value minus one.
     **/
    private final static String[] reasonNames = {decode(""), decode(""),
            decode(""), decode("")};

    public final static int REASON_10 = 10;
    public final static int REASON_20 = 20;
    public final static int REASON_21 = 21;
    public final static int REASON_22 = 22;
    public final static int REASON_30 = 30;
    public final static int REASON_40 = 40;
    public final static int REASON_41 = 41;
    public final static int REASON_42 = 42;
    public final static int REASON_43 = 43;
    public final static int REASON_44 = 44;
    public final static int REASON_45 = 45;
    public final static int REASON_46 = 46;
    public final static int REASON_47 = 47;
    public final static int REASON_48 = 48;
    public final static int REASON_49 = 49;
    public final static int REASON_50 = 50;
    public final static int REASON_51 = 51;
    public final static int REASON_60 = 60;
    public final static int REASON_70 = 70;
    public final static int REASON_71 = 71;
    public final static int REASON_80 = 80;
    public final static int REASON_90 = 90;

    public final static int ALERT_1 = 1;
    public final static int ALERT_2 = 2;
    public final static int ALERT_3 = 3;
    public final static int ALERT_4 = 4;

    /**
     * Contains the reason given for termination of the connection.
     */
    public int reason;

    /**
     * Contains the SSL alert for the exception.
     */
    public int alert;

    /**
     * Contains the underlying cause of this exception.
     */
    public Exception exception;

    /**
     * Optionally recorded ... more debugging help.
     */
    public Object correlator;

    /**
     * If available, this is the address of the peer socket.
     */
    public InetAddress peer;

    public SslException() {
    }

    SslException(int reason, int alert, Exception exception) {
        this.reason = reason;
        this.alert = alert;
        this.exception = exception;
    }

    /**
     * Used to describe what happened.
     */
    public String getMessage() {
        return new StringBuffer(decode(""))
        .append(reason)
        .append(decode(""))
        .append(reason >= 1 && reason <= reasonNames.length ? reasonNames[reason - 1] : "")
        .append(decode(""))
        .append(decode(""))
        .append(alert)
        .append(decode(""))
        .append(alert >= 1 && alert <= alertNames.length ? alertNames[alert - 1] : "")
        .append(decode(""))
        .append(decode(""))
        .append(exception).toString();
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 111;
                break;
            case 1:
                key = 99;
                break;
            case 2:
                key = 103;
                break;
            case 3:
                key = 52;
                break;
            default:
                key = 60;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}
