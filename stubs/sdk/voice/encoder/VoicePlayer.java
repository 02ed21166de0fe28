/*
 * Stand-in for the sound pairing SDK's voice.encoder.VoicePlayer (not served by any registry).
 * Plays each symbol of a text as a short sine tone of its frequency through android.media.AudioTrack,
 * on its own thread. Symbol '0'..'9' takes freqs[0..9], 'a'.. the following ones.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VoicePlayer {

    private static final int SAMPLE_RATE = 44100;
    private static final int TONE_MILLIS = 50;

    private int[] mFreqs;
    private Thread mPlayThread;

    public void setFreqs(int[] freqs) {
        this.mFreqs = freqs;
    }

    /**
     * Plays the text the given number of times with muteIntervalMs of silence in between. A new
     * call stops the text still playing.
     */
    public synchronized void play(final String text, final int times, final int muteIntervalMs) {
        if (mPlayThread != null) {
            mPlayThread.interrupt();
        }
        final int[] freqs = mFreqs;
        mPlayThread = new Thread("VoicePlayer") {
            @Override
            public void run() {
                playTones(freqs, text, times, muteIntervalMs);
            }
        };
        mPlayThread.start();
    }

    private static void playTones(int[] freqs, String text, int times, int muteIntervalMs) {
        int toneSamples = SAMPLE_RATE * TONE_MILLIS / 1000;
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuffer, toneSamples * 2), AudioTrack.MODE_STREAM);
        byte[] silence = new byte[SAMPLE_RATE * muteIntervalMs / 1000 * 2];
        try {
            track.play();
            for (int n = 0; n < times && !Thread.currentThread().isInterrupted(); n++) {
                if (n > 0) {
                    track.write(silence, 0, silence.length);
                }
                for (int i = 0; i < text.length() && !Thread.currentThread().isInterrupted(); i++) {
                    int symbol = Character.digit(text.charAt(i), freqs.length);
                    if (symbol >= 0) {
                        byte[] tone = tone(freqs[symbol], toneSamples);
                        track.write(tone, 0, tone.length);
                    }
                }
            }
            track.stop();
        } finally {
            track.release();
        }
    }

    /** 16-bit samples, little-endian, as the byte form of AudioTrack.write takes them. */
    private static byte[] tone(int freq, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * Short.MAX_VALUE * 0.8);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
