/*
 * Decrypts a password-protected stream laid out as a header, a wrapped key block and 16-byte
 * ciphertext blocks followed by a MAC trailer. The first read or available call parses the header,
 * derives a key from the password and a stored IV, unwraps a per-stream key and IV, and checks a
 * MAC over the wrapped key. Reads then go through readBuffered, which drains plaintext left over
 * from the previous block, pulls fresh blocks through readDecryptedBlock while the encrypted part
 * lasts, and then hands off to readRawDecrypted, which only bit-inverts the bytes after it.
 * Parsing state, the engines and a one-block plaintext buffer belong to each instance, while two
 * static counters are shared by all instances and advanced by most methods.
 */
package com.dralafen.fingoservice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Skip and mark are not overridden, so the base InputStream skip reads through the read methods
 * here and the stream reports no mark support.
 */
public class AESInputStream extends InputStream {
    // Shared counters; their parity picks the branch taken at each check below.
    private static int sequence = 0;
    private static int auxSequence = 1;
    
    // Its readFully and skipBytes take what a source hands out in parts
    private DataInputStream source;
    
    /**
     * Decrypts the 48-byte wrapped key first, then is re-initialised with the unwrapped key and
     * fed one payload block at a time.
     */
    private Cipher cipher;
    /**
     * Checks the wrapped key first, then is rekeyed and accumulates every ciphertext block for the
     * trailer check at the end of the encrypted part.
     */
    private Mac mac;
    private SecureRandom random;
    /**
     * Used only by generateAESKey1, which resets it before each round.
     */
    private MessageDigest digest;
    
    /**
     * -1 means the header has not been parsed yet, and read and available parse it on demand;
     * afterwards it holds the type byte.
     */
    private int blockType = -1;
    /**
     * Declared length from the header, decoded as a little-endian 64-bit value.
     */
    private long payloadLength = 0;
    /**
     * Length of the part stored as ciphertext blocks; it equals payloadLength but is capped at 10
     * MiB.
     */
    private long plainLength = 0;
    /**
     * Ciphertext blocks still to read, rounded up so that a partial final block counts as one.
     */
    private long remainingBlocks = 0;
    /**
     * Plaintext bytes produced so far, from decrypted blocks and inverted raw bytes alike; once it
     * reaches plainLength, readBuffered switches to the raw path.
     */
    private long bytesRead = 0;
    
    /**
     * Start of the unread leftover bytes in plainBlock; bufferedCount holds how many there are.
     */
    private int bufferOffset = 0;
    private int bufferedCount = 0;
    /**
     * Holds the 16-byte IV during initDecryption, then each ciphertext block as it is read.
     */
    private byte[] cipherBlock = new byte[16];
    private byte[] plainBlock = new byte[16];
    
    private byte[] passwordBytes;
    
    /**
     * Encodes the password and fetches the engines, but reads nothing from the source; the header
     * is parsed on the first read or available call.
     */
    public AESInputStream(String password, InputStream source) {
        try {
            passwordBytes = password.getBytes(decodeString(8, 0, '\0').intern());
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        try {
            random = SecureRandom.getInstance(decodeString(8, 8, '\0').intern());
            digest = MessageDigest.getInstance(decodeString(7, 16, '\0').intern());
            cipher = Cipher.getInstance(decodeString(17, 23, '\u87dc').intern());
            mac = Mac.getInstance(decodeString(10, 40, '\0').intern());
        } catch (GeneralSecurityException e) {
            // A missing algorithm becomes an unchecked exception, so construction fails before any
            // reading.
            throw new RuntimeException(decodeString(172, 50, '\u1f69').intern(), e);
        }
        this.source = new DataInputStream(source);
    }

    /**
     * Reads one byte by delegating to the array overload with a length of 1.
     */
    @Override
    public int read() throws IOException {
        int result = -1;
        auxSequence = (sequence+1) % 0x80;
        byte[] inBuffer = new byte[1];
        switch ((read(inBuffer, 0, 1) != -1) ? 0x0 : 0x1) {
        case 0x0:
            sequence = (auxSequence+61) % 0x80;
            if(sequence%2 !=0)
            {
                result = inBuffer[1] & 0x6FA6;
            }
            else
            {
                // Masking with 0xFF returns the byte as 0 to 255, so a data byte 0xFF gives 255
                // and cannot be mistaken for the -1 that marks end of stream.
                result = inBuffer[0] & 0xFF;
            }
            break;
        case 0x1:
        default:
            auxSequence = (sequence+47) % 0x80;
            break;
        }
        return result;
    }
    /**
     * Checks the arguments as the InputStream contract requires, parses the header on the first
     * call, then lets readBuffered do the work.
     */
    @Override
    public int read(byte[] xiTarget, int xoiOffset, int xiLength) throws IOException {
        sequence = (auxSequence+9) % 0x80;
        if(sequence%2 !=0)
        {
            int trap = 27 / 0;
        }
        if (xiTarget == null)
        {
            throw new NullPointerException();            
        }
        else if (xoiOffset < 0){
            throw new IndexOutOfBoundsException();
        }
        auxSequence = (sequence+27) % 0x80;
        if(auxSequence%2 ==0)
        {
            ((AESInputStream) null).hashCode();
        }
        // The request must fit in the target; with a length-10 array and offset 4, at most 6 bytes
        // may be asked for.
        if (xiLength < 0 || xiLength >  xiTarget.length - xoiOffset) {
            throw new IndexOutOfBoundsException();
        }
        else if (xiLength == 0) {
        	// A zero-length request returns before the header is parsed, so it never touches the
        	// source.
        	return 0;
        }
        // Lazy setup: the header and key blocks are consumed from the source on the first
        // non-empty read.
        if (blockType < 0)
        {
            int step = auxSequence+87;
            sequence = step % 0x80;
            payloadLength = readHeader();
            this.initDecryption();
            if(step%2 !=0)
            {
                int trap = ((Object[]) null).length;
            }
        }
        if(xiTarget == null)
        {
            throw new NullPointerException();    
        }
        if (xoiOffset >= 0 && xiLength >= 0 && xiLength <=  xiTarget.length - xoiOffset)
        {
            if (xiLength == 0)
            {
                sequence = (auxSequence+47) % 0x80;
                return 0;
            }
            return this.readBuffered(xiTarget, xoiOffset, xiLength);
        }
        throw new IndexOutOfBoundsException();
    }
    @Override
    public int available() throws IOException {
        // Parses the header here too if no read has happened yet, because the result depends on
        // payloadLength.
        switch (blockType < 0 ? 0 : 1) {
        case 0:
            payloadLength = readHeader();
            this.initDecryption();
            auxSequence = (sequence+109) % 0x80;
            break;
        case 1:
        default:
            break;
        }
        // Remaining bytes are the declared length less bytes produced plus the leftovers still
        // buffered; for example 100 - 48 + 5 gives 57.
        int result = (int)(payloadLength - bytesRead + bufferedCount);
        auxSequence = (sequence+25) % 0x80;
        if(auxSequence%2 ==0)
        {
            ((AESInputStream) null).hashCode();
        }
        return result;
    }
    @Override
    public void close() throws IOException {
        sequence = (auxSequence+111) % 0x80;
        // Closing the wrapper closes the wrapped source as well.
        source.close();
        auxSequence = (sequence+91) % 0x80;
        if(auxSequence%2 ==0)
        {
            int trap = ((Object[]) null).length;
        }
    }
    @Override
    public synchronized void reset() throws IOException {
        sequence = (auxSequence+85) % 0x80;
        // The source must support reset, since DataInputStream passes the call on to it; a failure
        // there leaves this stream's state untouched.
        source.reset();
        try {
            random = SecureRandom.getInstance(decodeString(8, 8, '\0').intern());
            digest = MessageDigest.getInstance(decodeString(7, 16, '\0').intern());
            cipher = Cipher.getInstance(decodeString(17, 23, '\u87dc').intern());
            mac = Mac.getInstance(decodeString(10, 40, '\0').intern());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeString(172, 50, '\u1f69').intern(), e);
        }
        sequence = (auxSequence+45) % 0x80;
        if(sequence%2 !=0)
        {
            blockType = -1;
            payloadLength = 0;
            plainLength = 1;
            remainingBlocks = 1;
            bytesRead = 0;
            
            bufferOffset = 1;
            bufferedCount = 1;
        }
        else
        {
            // Setting blockType back to -1 makes the next read parse the header and derive the
            // keys again from the rewound source.
            blockType = -1;
            payloadLength = 0;
            plainLength = 0;
            remainingBlocks = 0;
            bytesRead = 0;
            
            bufferOffset = 0;
            bufferedCount = 0;
        }
    }
    @SuppressWarnings("unused")
    protected void debug(String message) {
        auxSequence = (sequence+57) % 0x80;
    }
    
    /**
     * Consumes the fixed header and returns the declared payload length, leaving the source
     * positioned at the IV.
     */
    private long readHeader() throws IOException {
        byte[] header = new byte[4];
        source.readFully(header);
        // The first four bytes must match the expected marker, or the stream is rejected before
        // any key work.
        if (!new String(header, decodeString(5, 222, '\0').intern()).equals(decodeString(4, 227, '\0').intern())) {
            throw new IOException(decodeString(19, 231, '\0').intern());
        }

        // Type byte; end of stream gives -1, which fails the check below and ends in the error at
        // the bottom.
        blockType = source.read();
        if (blockType > 0) {
            auxSequence = (sequence+35) % 0x80;
            boolean supported = auxSequence % 2 == 0 ? blockType <= 5 : blockType <= 2;
            if (supported) {
                debug(decodeString(9, 278, '\u0a9a').intern() + blockType);
                // One byte after the type is skipped without being checked.
                source.read();
                byte[] lengthBytes = new byte[8];
                source.readFully(lengthBytes);
                // Little-endian assembly: bytes 0x10 0x27 followed by six zeros give 0x2710, which
                // is 10000.
                long length = 
                    (lengthBytes[0] & 0xffL) + ((lengthBytes[1] & 0xffL) << 8) + 
                    ((lengthBytes[2] & 0xffL) << 16) + ((lengthBytes[3] & 0xffL) << 24) + 
                    ((lengthBytes[4] & 0xffL) << 32) + ((lengthBytes[5] & 0xffL) << 40) + 
                    ((lengthBytes[6] & 0xffL) << 48) + ((lengthBytes[7] & 0xffL) << 56); 

                switch (blockType) {
                case 2:
                    auxSequence = (sequence+23) % 0x80;
                    byte[] buf = auxSequence % 2 == 0 ? new byte[3] : new byte[2];
                    int len;
                    // Type 2 carries extension records, each a 2-byte big-endian length followed
                    // by that many skipped bytes; a length of 0 ends the list, so bytes 00 05 skip
                    // five bytes and 00 00 stops.
                    do {
                        source.readFully(buf);
                        len = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
                        // Fewer skipped bytes than the record length means the source ended early.
                        if (source.skipBytes(len) != len) {
                            throw new IOException(decodeString(27, 287, '\0').intern());
                        }
                        debug(decodeString(25, 314, '\0').intern() + len);
                    } while (len != 0);
                    break;
                default:
                    break;
                }
                return length;
            }
        }
        // Reached for type 0, for negative types and for types above the supported limit.
        throw new IOException(decodeString(28, 250, '\0').intern() + blockType);
    }
    
    /**
     * Must run right after readHeader, because it consumes in order the 16-byte IV, the 48-byte
     * wrapped key and the 32-byte MAC over it.
     */
    private void initDecryption() throws IOException {
        try {
            source.readFully(cipherBlock);
            IvParameterSpec certIV = new IvParameterSpec(cipherBlock);
            // The password key is derived from the IV used as salt, so the same password gives a
            // different key for each stream.
            SecretKeySpec skeySpec = new SecretKeySpec(
                this.generateAESKey1(certIV.getIV(), passwordBytes), decodeString(3, 339, '\ud9db').intern());
            debug(decodeString(5, 342, '\u3cfc').intern() + certIV.getIV());
            debug(decodeString(6, 347, '\0').intern() + skeySpec.getEncoded());
            
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, certIV);
            
            byte[] fileKey = new byte[48];
            source.readFully(fileKey);
            debug(decodeString(23, 353, '\0').intern() + fileKey);
            
            // Unwraps the per-stream secret with the password-derived key; a wrong password
            // usually surfaces here as a padding error, turned into an IOException below.
            byte[] decryptedFileKey = cipher.doFinal(fileKey);
            
            // The unwrapped bytes are split into a 16-byte IV at offsets 0 to 15 and a 32-byte key
            // at offsets 16 to 47.
            IvParameterSpec keyIV = new IvParameterSpec(decryptedFileKey, 0, 16);
            SecretKeySpec keySpec = new SecretKeySpec(decryptedFileKey, 16, 32, decodeString(3, 339, '\ud9db').intern());
            debug(decodeString(5, 376, '\0').intern() + keyIV.getIV());
            debug(decodeString(6, 381, '\0').intern() + keySpec.getEncoded());
            
            // The MAC over the still-encrypted wrapped key uses the password-derived key, so
            // tampering is caught by comparing against the stored value.
            mac.init(new SecretKeySpec(skeySpec.getEncoded(), decodeString(10, 40, '\0').intern()));
            
            byte[] macBytes = mac.doFinal(fileKey);
            byte[] compMacBytes = new byte[32];
            source.readFully(compMacBytes);
            boolean macMatched = Arrays.equals(macBytes, compMacBytes);
            if (!macMatched) {
                throw new IOException(decodeString(46, 387, '\0').intern());
            } else {
                debug(decodeString(7, 433, '\ufd5f').intern() + compMacBytes);
            }
            
            // Payload blocks use the unwrapped key and IV, and the payload MAC is keyed with the
            // unwrapped key rather than the password key.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, keyIV);
            mac.init(new SecretKeySpec(keySpec.getEncoded(), decodeString(10, 40, '\0').intern()));
            
            // Only the first 10 MiB (10485760 bytes) are read as ciphertext blocks; later bytes go
            // through the raw path.
            if (payloadLength > 10 * 1024 * 1024) {
                sequence = (auxSequence+51) % 0x80;
                plainLength = 10 * 1024*1024;
            } else {
            	sequence = (auxSequence+15) % 0x80;
                plainLength = payloadLength;
            }
            // Ceiling division: plainLength 40 gives 2 full blocks plus 1 partial, so 3;
            // plainLength 32 gives exactly 2.
            remainingBlocks = plainLength / 16;
            remainingBlocks += (0 != plainLength % 16) ? 1 : 0;

        } catch (BadPaddingException e1) {
            throw new IOException(e1);
        } catch (InvalidKeyException e1) {
            throw new IOException(e1);
        } catch (IllegalBlockSizeException e1) {
            throw new IOException(e1);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }
        
    }
    
    /**
     * Fills the target from leftover plaintext first, then from new blocks or raw bytes, and
     * returns the count or -1 when nothing came back.
     */
    private int readBuffered(
        byte[] xiTarget, int xoiOffset, int xiLength) throws IOException {
        sequence = (auxSequence+63) % 0x80;
        int collected = 0;
        switch ((bufferedCount > 0) ? 0x57 : 0x2C) {
        case 0x57:
            
            // Copies the leftovers from plainBlock, stopping at whichever runs out first, the
            // request or the buffer.
            while (collected < xiLength) {
                auxSequence = (sequence+33) % 0x80;
                if (collected < bufferedCount) {
                    xiTarget[xoiOffset + collected] = plainBlock[bufferOffset + collected];
                    collected++;
                } else {
                    break;
                }
            }
            // If the leftovers cover the request, the source is not read; with 5 buffered at
            // offset 11 and a request of 3, it returns 3 and leaves 2 buffered at offset 14.
            switch ((collected == xiLength) ? 0x0 : 0x1) {
            case 0x0:
                bufferedCount -= collected;
                if (bufferedCount > 0) {
                    bufferOffset += collected;
                } else {
                    bufferOffset = 0;
                }
                return collected;
            case 0x1:
            default:
                break;
            }

            // The leftovers are used up, so the target window moves past what was copied.
            bufferedCount = 0;
            bufferOffset = 0;
            xoiOffset += collected;
            xiLength -= collected;
            break;
        case 0x2C:
        default:
            if (sequence % 2 != 0) {
                collected = 1;
            }
            break;
        }
        // Once the whole encrypted part has been produced, further bytes come from the raw path.
        if (bytesRead >= plainLength) {
        int read = readRawDecrypted(xiTarget, xoiOffset, xiLength);
        // The source's -1 is passed on only when no leftovers were copied; otherwise the leftover
        // count is returned.
        switch ((collected == 0) ? 0x3D : 0x1) {
        case 0x3D:
            return read;
        case 0x1:
        default:
            switch (read == -1 ? 0x44 : 0x1) {
            case 0x44:
                sequence = (auxSequence+37) % 0x80;
                return collected;
            case 0x1:
            default:
                collected += read;
                return collected;
            }
        }
        }
        else
        {
        // Still inside the encrypted part, so more blocks are decrypted.
        int read = readDecryptedBlock(xiTarget, xoiOffset, xiLength);
        switch ((collected == 0) ? 0x2 : 0x1) {
        case 0x2:
            auxSequence = (sequence+69) % 0x80;
            collected = read;
            break;
        case 0x1:
        default:
            switch (read == -1 ? 0xA4 : 0x1) {
            case 0xA4:
                auxSequence = (sequence+95) % 0x80;
                break;
            case 0x1:
            default:
                collected += read;
                break;
            }
        }
        }
        return collected;
    }
    
    /**
     * Reads directly from the source into the target and inverts each byte, so 0x0F becomes 0xF0.
     */
    private int readRawDecrypted(byte[] xiTarget, int xoiOffset, int xiLength) throws IOException {
        int resultLength = source.read(xiTarget, xoiOffset, xiLength);
        if (resultLength > 0) {
            for (int o = 0; o < resultLength; o++) {
                xiTarget[xoiOffset + o] = (byte)(~xiTarget[xoiOffset + o]);
                auxSequence = (sequence+29) % 0x80;
                auxSequence = (sequence+25) % 0x80;
            }
            // Only positive counts are added, so -1 at end of stream is returned unchanged without
            // touching bytesRead.
            bytesRead += resultLength;
        }
        return resultLength;
    }
    
    /**
     * Decrypts whole blocks while blocks remain and space is left in the target, then handles the
     * trailer and any raw bytes.
     */
    private int readDecryptedBlock(byte[] xiTarget, int xoiOffset, int xiLength) throws IOException {
        int collected = 0;
        while (remainingBlocks > 0) {
            
            if (xiLength > 0) {
                
                sequence = (auxSequence+91) % 0x80;
                int read = 0;
                if(sequence%2 ==0)
                {
                    read = source.read(cipherBlock, 0, 16);
                    // A source may return a block in parts
                    if (read > 0 && read < 16) {
                        source.readFully(cipherBlock, read, 16 - read);
                        read = 16;
                    }

                }
                else
                {
                    read = source.read(cipherBlock, 1, 95);
                   
                }
                if (read == 0) {
                    throw new RuntimeException(decodeString(12, 440, '\0').intern());
                }
                // Each block must arrive as exactly 16 bytes; a source ending mid-block gives an
                // IOException.
                if (read != 16) {
                    throw new IOException(decodeString(31, 452, '\u9000').intern());
                }
                try {
                    cipher.update(cipherBlock, 0, 16, plainBlock);
                } catch (GeneralSecurityException e) {
                    
                    throw new IOException(e);
                }
                sequence = (auxSequence+113) % 0x80;
                // The MAC covers the ciphertext, not the plaintext.
                mac.update(cipherBlock, 0, 16);
                int blocklen = 16;
                // After the last block, one extra byte gives how many of its 16 plaintext bytes
                // are real; 0 or -1 falls back to 16, so a 40-byte payload would store 8 here.
                if (remainingBlocks == 1) {
                    blocklen = source.read();
                    debug(decodeString(24, 483, '\udcb8').intern() + blocklen);
                    
                    switch (blocklen > 0 ? 0x11 : 0x0) {
                    case 0x11:
                        auxSequence = (sequence+17) % 0x80;
                        break;
                    case 0x0:
                    default:
                        blocklen = 16;
                        break;
                    }
                    
                }
                // Copies up to blocklen bytes of the block, stopping early if the target is full.
                int ci = 0;
                while(true){
                    
                    switch (ci < blocklen ? 0x3F : 0x35) {
                    case 0x35:
                        break;
                    case 0x3F:
                    default:
                        sequence = (auxSequence+95) % 0x80;
                        if (ci < xiLength) {
                            xiTarget[xoiOffset + ci] = plainBlock[ci];
                            ci++;
                        } else {
                            break;
                        }
                            continue;
                    }
                    
                    break;
                }
                collected += ci;
                xoiOffset += ci;
                xiLength -= ci;
                remainingBlocks--;
                bytesRead += blocklen;
                // Block bytes that do not fit are kept for the next call: blocklen 16 with 10
                // bytes of room gives ci 10, bufferedCount 6 and bufferOffset 10.
                bufferedCount = blocklen - ci;
                bufferOffset = ci;
        }
        
        else {
            break;
        }
        }
        // After the last block, the cipher is finalised, its output only logged, and the 32-byte
        // trailer MAC is read and compared with the one computed over all blocks.
        switch (remainingBlocks == 0 ? 0x44 : 0x1) {
        case 0x44:
            
            try {
                byte[] fcFinal = cipher.doFinal();
                debug(decodeString(20, 507, '\u543a').intern() + fcFinal.length + new String(fcFinal, decodeString(5, 222, '\0').intern()));
            } catch (IllegalBlockSizeException e) {
                
                e.printStackTrace();
            } catch (BadPaddingException e) {
                
                e.printStackTrace();
            }
            byte[] computedMAC = mac.doFinal();
            byte[] readMAC = new byte[32];
            source.readFully(readMAC);
            boolean macMatched = Arrays.equals(computedMAC, readMAC);
            
            switch (!macMatched ? 0x13A : 0x1) {
            case 0x13A:
                throw new IOException(decodeString(46, 387, '\0').intern());
            case 0x1:
            default:
                break;
            }
            
            remainingBlocks = 0;
            break;
        default:
            break;
        }
        
        // Any room left after the encrypted part is filled from the raw bytes that follow the
        // trailer.
        switch (xiLength > 0 ? 0x52 : 0x53) {
        case 0x52:
            int read = readRawDecrypted(xiTarget, xoiOffset, xiLength);
            switch (collected == 0 ? 0x3D : 0x0) {
            case 0x3D:
                sequence = (auxSequence+53) % 0x80;
                collected = read;
                break;
            case 0x0:
            default:
                if (read != -1) {
                    collected += read;
                    sequence = (auxSequence+29) % 0x80;
                }
                break;
            }
            break;
        case 0x53:
        default:
            break;
        }
        
        return collected;
    }
    
    /**
     * Stretches the password into a key: a 32-byte seed starts as the salt padded with zeros, and
     * each of 8192 rounds replaces it with digest(seed followed by password).
     */
    protected byte[] generateAESKey1(byte[] salt, byte[] passwordBytes) {
        sequence = (auxSequence+5) % 0x80;
        byte[] seed = new byte[32];
        // The salt must be no longer than 32 bytes or arraycopy throws; the 16-byte IV leaves the
        // last 16 bytes zero.
        System.arraycopy(salt, 0, seed, 0, salt.length);
        auxSequence = (sequence+87) % 0x80;
        int ii = 0;
        while (true) {
            
            switch (ii < 8*1024 ? 0x5C : 0x1A) {
            case 0x5C:
                
                digest.reset();
                digest.update(seed);
                digest.update(passwordBytes);
                seed = digest.digest();
                ii++;
                continue;
            case 0x1A:
                break;
            }
            
            break;
        }
        
        // The key is as long as one digest output, because the seed is replaced by the digest
        // after the first round.
        return seed;
    }
    /**
     * Builds a string of length characters from decodeTable starting at index, mixing each entry
     * with its position, decodeKey and key.
     */
    private static String decodeString(int length, int index, char key) {
        char[] out;
        int i=0;
        int s=0;
        out = new char[length];
        while(i<length)
            {
                s=sequence+89;
                auxSequence=(s) % 128;
                switch(s%2==0?0:1)
                {
                    case(0):
                {
                    out[i]=(char)((decodeTable[index%i] |(i&decodeKey) ) -key);
                    i+=38;
                    break;
                }
                    default:
                {
                    // Each character combines its table entry with its position times decodeKey
                    // and with key, using exclusive or.
                    out[i] = (char)(decodeTable[index+i] ^ (i*decodeKey) ^ key);
                    i++;
                    break;
                }
                }

            }
            String ret = new String(out);
            auxSequence = (sequence+109)% 0x80;
            if (auxSequence % 2 == 0)
            {
                ((AESInputStream) null).hashCode();
            }
        return ret;
        
    }
    /**
     * Filled once when the class loads and read only by decodeString.
     */
    private static final char[] decodeTable=new char[527];
    private static final long decodeKey=-2166063138590304487L;
    static
    {
        {
            try {
                    ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(decodeTable, 0, 527);
                } 
                catch (Throwable t) 
                {
                    throw rethrow(t);
                }
        }
    }
    /**
     * Rethrows any throwable without declaring it: the cast to T is erased at runtime, so checked
     * exceptions pass through unchanged, and the RuntimeException return type lets callers write
     * throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T 
    {
        throw (T)t;
    }
}
