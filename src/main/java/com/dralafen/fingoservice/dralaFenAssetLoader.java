/*
 * Copies a named app asset into a directory under the app's private files directory, then checks
 * that the copy exists and logs its path, readability and size. getConfigResourcePath builds the
 * target directory from the files directory plus two decoded path segments, and loadAsset reuses
 * one of those segments as the separator before the asset name. Every method also updates the
 * static sequenceIndex and sequenceCounter, which is state shared by all calls in the class.
 */
package com.dralafen.fingoservice;

import android.content.Context;
import android.util.Log;

import com.decode.cipher.KeyStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class dralaFenAssetLoader{
    public static final String LOG_TAG = "";
    public static final String CONFIG_RESOURCE = "";
    public final static String DEFAULT_CONFIG = "";
    /**
     * Both counters are kept in the range 0 to 127 by the modulo 128 applied after each positive
     * addition.
     */
    private static int sequenceIndex = 0;
    private static int sequenceCounter = 1;
    /**
     * XORed into every decoded character, on top of the key stream.
     */
    private static char decodeKey = 6211;
    /**
     * The result is built from the same decoded segments that loadAsset appends, so the directory
     * it creates and the file it writes agree.
     */
    public static final String getConfigResourcePath(Context context) {
        String path = new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append(decodeString("", "\0\0\0\0", -766959578, '\u7aa7', "").intern()).append(decodeString("", "\0\0\0\0", -424578814, '\u5848', "").intern()).toString();
        int next = sequenceCounter + 109;
        sequenceIndex = next % 128;
        // Obfuscator's opaque predicate
        if (next % 2 != 0) {
            int trap = 9 / 0;
        }
        return path;
    }
    /**
     * A null asset name returns without copying. Errors from opening or copying the asset
     * propagate, and a missing file after the copy is reported as an IOException.
     */
    public static void loadAsset(Context context, final String assetname) throws IOException {
        int next = sequenceIndex + 105;
        sequenceCounter = next % 128;
        // Obfuscator's opaque predicate
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        if (assetname == null) {
            return;
        }
        String configResourcePath = getConfigResourcePath(context);
        // The directory is created only when this decoded segment is non-empty, compared ignoring
        // case.
        if (!decodeString("", "\0\0\0\0", -424578814, '\u5848', "").intern().equalsIgnoreCase("")) {
            File f = new File(configResourcePath);

            if (!f.exists()) {
                next = sequenceIndex + 71;
                sequenceCounter = next % 128;
                // mkdir makes only the final path level, so the files directory must already
                // exist; its boolean result is not checked here.
                f.mkdir();
                next = sequenceCounter + 11;
                sequenceIndex = next % 128;
            }
        }
        // FileOutputStream truncates any earlier copy at this path, so each call rewrites the file
        // from the start.
        try (InputStream asset = context.getAssets().open(assetname)) {
            copyFile(asset, new BufferedOutputStream(new FileOutputStream(configResourcePath + decodeString("", "\0\0\0\0", -766959578, '\u7aa7', "").intern() + assetname)));
        }
        // The path is rebuilt from the same pieces as the output stream, so this checks the file
        // that was just written.
        File config = new File(configResourcePath + decodeString("", "\0\0\0\0", -766959578, '\u7aa7', "").intern() + assetname);
        if (!config.exists()) {

            Log.i(decodeString("", "\0\0\0\0", 0, '\u98a4', "").intern(), decodeString("", "\0\0\0\0", 1824115113, '\u106d', "").intern() + configResourcePath + decodeString("", "\0\0\0\0", -766959578, '\u7aa7', "").intern() + assetname + decodeString("", "\0\0\0\0", 0, '\0', "").intern());
            throw new IOException(decodeString("", "\0\0\0\0", -194250496, '\u44ed', "").intern());
        }
        Log.i(decodeString("", "\0\0\0\0", 0, '\u98a4', "").intern(), decodeString("", "\0\0\0\0", 0, '\u4f87', "").intern() + config.getAbsolutePath() + decodeString("", "\0\0\0\0", 0, '\0', "").intern() + config.canRead() + decodeString("", "\0\0\0\0", 1728766381, '\0', "").intern() + config.length());
    }
    /**
     * Reads up to 1024 bytes at a time and writes exactly the count read, stopping when read
     * returns -1. For example, a 2500-byte stream is copied as 1024, 1024 and 452 bytes.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int next = sequenceCounter + 37;
        sequenceIndex = next % 128;
        try {
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    int next2 = sequenceCounter + 57;
                    sequenceIndex = next2 % 128;
                    out.write(buffer, 0, read);
                    continue;
                }
                return;
            }
        } finally {
            // Both are closed when a read or a write throws too
            try {
                in.close();
            } finally {
                // The nested finally closes out even if in.close throws.
                out.close();
            }
        }
    }
    // Decodes an obfuscated string literal
    private static String decodeString(String key, String seed, int offset, char mask, String encoded) {
        // seed and key are cloned, so the caller's arrays stay unchanged while mask and offset are
        // mixed into the copies.
        char[] encodedChars = encoded.toCharArray();
        char[] seedChars = seed.toCharArray();
        char[] keyChars = key.toCharArray();
        char[] seedState = seedChars.clone();
        char[] keyState = keyChars.clone();
        keyState[0] ^= mask;
        seedState[2] += (char) offset;
        int length = encodedChars.length;
        char[] decoded = new char[length];
        int index = 0;
        while (index < length) {
            int next = sequenceCounter + 67;
            sequenceIndex = next % 128;
            KeyStream.advance(keyState, seedState, index);
            // The slot (index + 3) % 4 picks key slot 3 for the first character, then slots 0, 1,
            // 2 and 3 in turn.
            decoded[index] = (char) (encodedChars[index] ^ keyState[(index + 3) % 4] ^ decodeKey);
            index++;
            next = sequenceIndex + 19;
            sequenceCounter = next % 128;
        }
        return new String(decoded);
    }
}
