// Stand-in for the obfuscator's string-decoding runtime, which is not part of these sources. The
// hidden strings stay hidden: it decodes nothing and leaves the key and seed as they are.
package com.decode.cipher;

public class KeyStream {
    public static void advance(char[] key, char[] seed, int index) {
    }
}
