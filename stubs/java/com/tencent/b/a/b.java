/*
 * Stand-in for the obfuscated Tencent helper that EffectController's static initialiser calls
 * once per process. Its real work is not known here; this one does nothing and never throws.
 */
package com.tencent.b.a;

public class b {

    public static void a() {
    }
}
