package com.tallanor.springboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The caller's handler in the driver tests: keeps what a driver posts to it and waits for it while the main looper runs. */
public class Recorder extends Handler {
    /**
     * Copy-on-write lets await remove a match inside its for-each without a
     * ConcurrentModificationException.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public Recorder() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // Copied because the looper recycles msg once handleMessage returns.
        messages.add(Message.obtain(msg));
    }

    /** The first message of this kind that matches, taken from those received. */
    public Message await(int what, Predicate<Message> match) {
        Message[] found = new Message[1];
        pumpUntil(() -> {
            for (Message m : messages) {
                if (m.what == what && match.test(m)) {
                    // Removed, so the next await of the same kind gets the next message.
                    messages.remove(m);
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        // If nothing matched, pumpUntil has already failed its assert, so null is never returned.
        return found[0];
    }

    /** Runs the main looper, 100 ms of the app's time to 10 ms of real time, until done (at most 200 s of the app's time). */
    public static void pumpUntil(BooleanSupplier done) {
        boolean ok = false;
        // 2000 rounds of 100 ms make 200 s of looper time and at least 20 s of real time.
        for (int i = 0; i < 2000 && !(ok = done.getAsBoolean()); i++) {
            pump(Duration.ofMillis(100));
        }
        assertTrue(ok);
    }

    public static void pump(Duration fakeTime) {
        // This runs in steps of 100 ms, rounded up: 50 ms runs one step and 250 ms runs three.
        for (long t = 0; t < fakeTime.toMillis(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives threads outside the main looper time to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
