package com.googlecode.compress_j2me.lzc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Stand-in for the compress-j2me LZC decoder (served by no registry): hands the Unix compress (.Z,
 * LZC) format on to commons-compress.
 */
public final class LZCInputStream {

    private LZCInputStream() {
    }

    /** Writes the decompressed content of {@code in} to {@code out}. */
    public static void uncompress(InputStream in, OutputStream out) throws IOException {
        ZCompressorInputStream decoder = new ZCompressorInputStream(in);
        byte[] buffer = new byte[8192];
        for (int length = decoder.read(buffer); length > 0; length = decoder.read(buffer)) {
            out.write(buffer, 0, length);
        }
    }
}
