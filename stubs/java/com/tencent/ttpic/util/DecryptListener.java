/*
 * Stand-in for the ttpic sticker SDK's DecryptListener: turns the bytes of an encrypted material
 * file into plain bytes.
 */
package com.tencent.ttpic.util;

public interface DecryptListener {

    byte[] decrypt(byte[] bytes);
}
