// Stand-in for the native Opus encoder com.score.rahasak.utils.OpusEncoder, encoding with the pure-Java Concentus port.
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusEncoder {
    public static final int OPUS_APPLICATION_VOIP = 2048;
    public static final int OPUS_APPLICATION_AUDIO = 2049;
    public static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private int channels = 1;

    /** Returns 0, or a negative Opus error code. */
    public int init(int sampleRate, int channels, int application) {
        try {
            this.channels = channels;
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, applicationOf(application));
            return 0;
        } catch (OpusException e) {
            return -1;
        }
    }

    /** -1 asks for the highest bitrate, -1000 for automatic. */
    public int setBitrate(int bitrate) {
        encoder.setBitrate(bitrate);
        return 0;
    }

    public int setComplexity(int complexity) {
        encoder.setComplexity(complexity);
        return 0;
    }

    /** Encodes frameSize samples per channel of 16-bit little-endian PCM; returns the packet length or a negative error. */
    public int encode(byte[] pcm, int frameSize, byte[] out) {
        short[] samples = new short[frameSize * channels];
        for (int i = 0; i < samples.length && 2 * i + 1 < pcm.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        try {
            return encoder.encode(samples, 0, frameSize, out, 0, out.length);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void close() {
        encoder = null;
    }

    private static OpusApplication applicationOf(int application) {
        switch (application) {
            case OPUS_APPLICATION_AUDIO:
                return OpusApplication.OPUS_APPLICATION_AUDIO;
            case OPUS_APPLICATION_RESTRICTED_LOWDELAY:
                return OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY;
            default:
                return OpusApplication.OPUS_APPLICATION_VOIP;
        }
    }
}
