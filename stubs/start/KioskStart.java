/*
 * The app's start on this machine, where Robolectric is its host (there is no Android device here).
 * Robolectric creates MyApplication and the launcher activity from the manifest; this class plays the
 * part of the system around them: it starts the activities and services the app asks for, finishes the
 * ones that finish, runs the main looper for a while, and for each screen that comes to the front writes
 * a PNG (target/screens/) and prints the texts it shows. The kiosk's cloud server is the in-process stand-in
 * (stubs/kioskserver), Api.baseUrl points at it, and the boards are the serial-port stand-in.
 * It only starts the app: it taps nothing. Not part of the test run.
 * Run: mvn -q test-compile exec:exec
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrero.vendingmachine.net.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import kioskserver.KioskServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class KioskStart {
    private static final int SECONDS = 60;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(KioskStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private int screens = 0;

    @Test
    public void start() throws Exception {
        KioskServer server = KioskServer.start(0);
        Api.baseUrl = server.baseUrl();
        System.out.println("kiosk server stand-in at " + Api.baseUrl);
        Application app = RuntimeEnvironment.getApplication();
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity shown = null;
        for (long t = 0; t < SECONDS * 1000L; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Every start intent builds a new service with flags 0 and start id 1, whereas
                // Android reuses a running service and raises the start id on each start.
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                startActivity(next);
            }
            while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                // No result goes back to the activity below, unlike Android, which passes a
                // finished activity's setResult to its caller's onActivityResult.
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().start().resume();
                }
            }
            if (activities.isEmpty()) {
                System.out.println("the app has closed");
                break;
            }
            Activity top = activities.peek().get();
            if (top != shown && top.getWindow().getDecorView().getWidth() > 0) {
                shown = top;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                show(top);
            }
        }
        server.stop();
    }

    private void startActivity(Intent intent) throws ClassNotFoundException {
        // Activities of other packages are only logged here, whereas Android would start them.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("not an activity of the app: " + intent);
            return;
        }
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.push(Robolectric.buildActivity(cls, intent).setup());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(activity.getClass().getSimpleName() + " (" + file + "):" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
