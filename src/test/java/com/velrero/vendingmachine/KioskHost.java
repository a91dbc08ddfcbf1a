package com.velrero.vendingmachine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.orhanobut.hawk.Hawk;
import com.velrero.vendingmachine.net.Api;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import kioskserver.KioskServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in a test as the system would: the server stand-in on a free port, the activities and services
 * the app starts are started, finished ones are closed, and the main looper runs while background threads work.
 */
public class KioskHost {
    /**
     * Port 0 lets the system pick a free port, so test runs don't collide.
     */
    public final KioskServer server = KioskServer.start(0);
    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** What the app started that is not one of its activities (e.g. the installer). */
    public final List<Intent> outsideIntents = new ArrayList<>();

    public KioskHost() {
        // Api.baseUrl is static; it is set before any screen builds a request. Tests that point it
        // elsewhere do so after this.
        Api.baseUrl = server.baseUrl();
    }

    /** The login a machine keeps after it logged in once (the kiosk.json account). */
    public KioskHost loggedIn() {
        // The four values a finished login leaves; with only shop_id and machine_id the login
        // screen stays.
        Hawk.put("shop_id", "7");
        Hawk.put("machine_id", "31");
        Hawk.put("group_id", "1");
        Hawk.put("port", "/dev/ttyS2");
        return this;
    }

    /** Starts the app from its launcher. */
    public KioskHost launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public KioskHost start(Intent intent) {
        // The covered screen is paused and stopped first, as Android does when another activity
        // comes on top.
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        try {
            // Needs an explicit component; step() records intents without one in outsideIntents
            // instead of starting them.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    /**
     * Unchecked: the caller picks the type, and a wrong one fails with a ClassCastException at the
     * caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return (T) activities.peek().get();
    }

    public void click(int viewId) {
        View view = top().findViewById(viewId);
        // A click on a hidden view would pass without effect, so it must be shown; 200 ms then let
        // the handler run.
        assertTrue("view " + viewId + " shown", view.isShown());
        view.performClick();
        pump(200);
    }

    /**
     * One step per 100 ms, rounded up: pump(250) runs three steps, 300 ms of fake time.
     */
    public void pump(long fakeMillis) {
        for (long t = 0; t < fakeMillis; t += 100) {
            step();
        }
    }

    public void pumpUntil(BooleanSupplier done) {
        // At most 3000 steps, 300 s of fake time and about 15 s real, before the assertion fails
        // instead of hanging.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            step();
        }
        assertTrue(done.getAsBoolean());
    }

    public <T extends Activity> T awaitTop(Class<T> cls) {
        // The empty check comes first because top() has no screen to return on an empty stack.
        pumpUntil(() -> !activities.isEmpty() && cls.isInstance(top()));
        return top();
    }

    private void step() {
        // The main looper moves 100 ms of fake time; the real 5 ms sleep gives background threads
        // time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(5);
            // At most one service and one activity are taken per step; further ones wait for the
            // next steps.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            if (next.getComponent() != null) {
                start(next);
            } else {
                outsideIntents.add(next);
            }
        }
        // Several screens can finish together, so pop until the top is live; the one beneath is
        // restarted and resumed.
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().start().resume();
            }
        }
    }

    /** Closes the screens left open, as leaving the app would, and stops the server. */
    public void stop() {
        // let each screen settle before it is closed
        for (pump(1000); !activities.isEmpty(); pump(1000)) {
            // step() in the next pump pops the finished screen; the loop ends once the stack is
            // empty.
            top().finish();
        }
        // The server stops last so the screens being closed still get answers.
        server.stop();
    }
}
