/*
 * Static helpers that convert between hex strings and byte arrays and that read a whole stream
 * into memory.
 */
package com.veltalix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ByteUtil {

    public static final Pattern HEX_STRING_REGEX = Pattern.compile("^[0-9a-fA-F]*$");

    private ByteUtil(){

    }

    /**
     * Rejects odd lengths and non-hex characters before decoding. A null string throws
     * NullPointerException at length(), and "" yields an empty array. Each pair forms one byte,
     * with the high digit shifted left four bits: "0aFf" gives {10, -1}.
     */
    public static byte[] hexStringToBytes(String str) {
        if(str.length()%2 != 0) throw new IllegalArgumentException("A hex string must have an even number of characters");
        if(!HEX_STRING_REGEX.matcher(str).matches()) throw new IllegalArgumentException("Invalid character in hex string");
        final int dataLength = str.length() / 2;
        byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            final int pos = i * 2;
            data[i] = (byte) ((Character.digit(str.charAt(pos), 16) << 4)
                    + Character.digit(str.charAt(pos + 1), 16));
        }
        return data;
    }
    
    /**
     * Output is lowercase, two characters per byte. %x formats a byte as unsigned, so -1 becomes
     * "ff", not "ffffffff".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buff.append(String.format("%02x", bytes[i]));
        }
        return buff.toString();
    }

    /**
     * Reads in 10000-byte chunks until end of stream. The input stream is left open for the caller
     * to close.
     */
    public static byte[] toByteArray(InputStream ins) throws IOException{

        byte[] buff = new byte[10000];
        int n;

        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            while (-1 != (n = ins.read(buff))) {
                output.write(buff, 0, n);
            }
            return output.toByteArray();
        }
    }

}
