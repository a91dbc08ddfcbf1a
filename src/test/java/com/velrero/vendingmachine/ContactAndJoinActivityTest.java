/*
 * Drives the contact and join pages from the logged-in home screen and checks that each shows what
 * the server sent, then closes itself when its countdown ends. The countdowns are made to run on a
 * TestScheduler: @Before routes Rx's computation scheduler to it, and @After routes it back.
 * Between steps the host pumps the main looper, so virtual seconds pass only when
 * closesAfterItsCountdown advances them.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact and join pages opened from the home screen: the server's text and images, closed by their countdowns. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndJoinActivityTest {
    /** The countdowns tick on Rx's computation scheduler, in real seconds: here they tick when the test says. */
    private final TestScheduler seconds = new TestScheduler();
    /**
     * Logged in, so launching goes straight to MainActivity and not to the login form.
     */
    private final KioskHost host = new KioskHost().loggedIn();

    @Before
    public void countdownClock() {
        // Rx looks this handler up when a countdown is built, so it has to be in place before any
        // page starts counting.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> seconds);
    }

    @After
    public void stop() {
        // A null handler restores Rx's own computation scheduler, so later tests in the same JVM
        // count in real time again.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        host.stop();
    }

    @Test
    public void contactAndJoinShowTheServersTextAndImagesAndCloseByThemselves() {
        host.launch().awaitTop(MainActivity.class);
        // Lets the home screen finish loading before its buttons are clicked.
        host.pump(2000);
        host.click(R.id.ivService);
        ContactActivity contact = host.awaitTop(ContactActivity.class);
        // The QR code's drawable stays null until the server's image has loaded, so this waits
        // instead of asserting at once.
        host.pumpUntil(() -> image(R.id.ivWeChatQrCode) != null);
        assertEquals("400-800-1234", text(R.id.tvContact));
        closesAfterItsCountdown(contact);

        host.awaitTop(MainActivity.class);
        host.click(R.id.ivTake);
        JoinActivity join = host.awaitTop(JoinActivity.class);
        // The join page gets its image address from the intent, built from the server's base URL.
        assertEquals(host.server.baseUrl() + "media/join.png", join.getIntent().getStringExtra("url"));
        host.pumpUntil(() -> image(R.id.ivImage) != null);
        closesAfterItsCountdown(join);

        // opened without an image it shows none, and its back closes it
        host.start(new Intent(host.app, JoinActivity.class));
        host.pump(1000);
        assertNull(image(R.id.ivImage));
        // The host's step pops the finishing page and resumes MainActivity beneath it.
        host.click(R.id.layerBottomBack);
        assertTrue(host.top() instanceof MainActivity);
    }

    /**
     * Advancing 239 of the page's 240 virtual seconds leaves "1s" on the back label with the page
     * still open, and the last second finishes it. Each pump gives the main looper time to apply
     * the tick.
     */
    private void closesAfterItsCountdown(Activity page) {
        seconds.advanceTimeBy(239, TimeUnit.SECONDS);
        host.pump(200);
        assertEquals("返回(1s)", text(R.id.tvBack));
        assertFalse(page.isFinishing());
        seconds.advanceTimeBy(1, TimeUnit.SECONDS);
        host.pump(200);
        assertTrue(page.isFinishing());
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable, which is null while the ImageView shows nothing.
     */
    private Object image(int id) {
        return ((ImageView) host.top().findViewById(id)).getDrawable();
    }
}
