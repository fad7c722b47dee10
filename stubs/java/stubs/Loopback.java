// Stand-in for the native softphone library, for Robolectric: the call audio path behind
// VoiceUnit.send/recv, a loopback that plays the recorded frames back.
package stubs;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frames given to send (the microphone) are copied into a bounded queue, oldest dropped when
 * full; recv (the speaker) takes the oldest one, waiting at most one 20 ms frame, else plays
 * silence. While muted, sent frames are counted but not transmitted.
 */
public final class Loopback {

    static final int CAPACITY = 50;
    static final long FRAME_MS = 20;

    private static final ArrayBlockingQueue<short[]> frames = new ArrayBlockingQueue<short[]>(CAPACITY);
    static final AtomicLong sent = new AtomicLong();
    static final AtomicLong received = new AtomicLong();

    private Loopback() {
    }

    static void reset() {
        frames.clear();
        sent.set(0);
        received.set(0);
    }

    static void send(int sampleRate, short[] frame) {
        if (frame == null) {
            return;
        }
        sent.incrementAndGet();
        if (Engine.mute) {
            return;
        }
        short[] copy = frame.clone();
        while (!frames.offer(copy)) {
            frames.poll();
        }
    }

    static void recv(int sampleRate, short[] frame) {
        if (frame == null) {
            return;
        }
        short[] next = null;
        try {
            next = frames.poll(FRAME_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (next == null) {
            java.util.Arrays.fill(frame, (short) 0);
            return;
        }
        int n = Math.min(next.length, frame.length);
        System.arraycopy(next, 0, frame, 0, n);
        java.util.Arrays.fill(frame, n, frame.length, (short) 0);
        received.incrementAndGet();
    }
}
