/*
 * Launches the logged-in app and checks that the home part of MainActivity fills its banner and
 * product list from the server. Each home button is checked to open its screen, and back() returns
 * to MainActivity before the next step. A second test checks that server answers arriving after
 * MainActivity has closed cause no Rx errors.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.youth.banner.Banner;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home part of MainActivity: banner, recommended products and the buttons to the other screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Closes the top screen and waits until the host has resumed MainActivity, then pumps a second
     * so the next click lands on a settled home screen.
     */
    private void back() {
        host.top().onBackPressed();
        host.awaitTop(MainActivity.class);
        host.pump(1000);
    }

    @Test
    public void homeShowsTheServersItemsAndOpensTheirScreens() {
        MainActivity main = host.launch().awaitTop(MainActivity.class);
        RecyclerView products = main.findViewById(R.id.rvList);
        // The server lists two recommended products and two banners.
        host.pumpUntil(() -> products.getChildCount() == 2);
        assertEquals(2, ((Banner<?, ?>) main.findViewById(R.id.banner)).getRealCount());

        // Titles in row order: row i must open the detail page of titles[i].
        List<String> titles = List.of("可乐 330ml", "薯片 70g");
        for (int i = 0; i < titles.size(); i++) {
            products.getChildAt(i).performClick();
            ShopDetailActivity detail = host.awaitTop(ShopDetailActivity.class);
            TextView title = detail.findViewById(R.id.tv_title);
            String expected = titles.get(i);
            // The detail title arrives from the server after the page opens, so this polls for it.
            host.pumpUntil(() -> expected.equals(title.getText().toString()));
            back();
        }

        host.click(R.id.ivJoin);
        host.awaitTop(TakeCodeActivity.class);
        back();
        host.click(R.id.ivTake);
        assertEquals(host.server.baseUrl() + "media/join.png",
                host.awaitTop(JoinActivity.class).getIntent().getStringExtra("url"));
        back();
        // a double tap opens one screen
        main.findViewById(R.id.ivService).performClick();
        main.findViewById(R.id.ivService).performClick();
        host.awaitTop(ContactActivity.class);
        back();

        // leaving the kiosk app needs the admin password first
        main.findViewById(R.id.ivJoin).performLongClick();
        host.pump(1000);
        assertEquals("请先输入密码！", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void answersAfterTheScreenClosedAreLetGo() {
        List<Throwable> errors = new ArrayList<>();
        // Rx hands errors that have no subscriber left to this handler, and here they are
        // collected so the test can check for them.
        RxJavaPlugins.setErrorHandler(errors::add);
        // MainActivity is launched, finished and closed while this block holds the server's
        // monitor.
        synchronized (host.server) { // the server answers once main is closed
            host.launch().awaitTop(MainActivity.class).finish();
            host.pump(1000);
        }
        // Waits for the banner request to reach the server, then pumps so its answer reaches the
        // closed screen.
        host.pumpUntil(() -> host.server.calls("client/machine/index/banners").size() > 0);
        host.pump(1000);
        // An empty list shows that the late answers raised no errors.
        assertEquals(List.of(), errors);
    }
}
