// Stand-in for the native Opus decoder com.score.rahasak.utils.OpusDecoder, decoding with the pure-Java Concentus port.
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    /** Returns 0, or a negative Opus error code. */
    public int init(int sampleRate, int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
            return 0;
        } catch (OpusException e) {
            return -1;
        }
    }

    /** Decodes one packet into at most frameSize samples per channel; returns the samples per channel decoded, or a negative error. */
    public int decode(byte[] packet, short[] out, int frameSize) {
        try {
            return decoder.decode(packet, 0, packet.length, out, 0, frameSize, false);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void close() {
        decoder = null;
    }
}
