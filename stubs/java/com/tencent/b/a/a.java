/*
 * Stand-in for the obfuscated Tencent helper that decrypts pendant material files. No decoder is
 * written here: it hands back the bytes it is given, so materials must be plain.
 */
package com.tencent.b.a;

public class a {

    public static byte[] a(byte[] bytes) {
        return bytes;
    }
}
