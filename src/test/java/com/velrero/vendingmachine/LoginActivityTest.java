/*
 * Walks the launcher's login form from empty through a wrong password to a right one. It then
 * checks what the login saved in Hawk, Api and TcnShareUseData. A second launch with that saved
 * login skips the form and sends no new login request.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.orhanobut.hawk.Hawk;
import com.tallanor.springboard.control.TcnShareUseData;
import com.velrero.vendingmachine.net.Api;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher: logging the machine in, and the next start with the saved login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Not logged in, so the launcher shows the login form.
     */
    private final KioskHost host = new KioskHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void logsInFromTheLauncherAndStartsStraightOnNextTime() {
        // Only two of the keys that KioskHost.loggedIn saves are present, so the form must still
        // be shown.
        Hawk.put("shop_id", "7"); // an incomplete saved login is not used
        Hawk.put("machine_id", "31");
        assertTrue(host.launch().top() instanceof LoginActivity);
        assertFalse(host.top().isFinishing());
        // An empty form only toasts: the server's login count below stays at two.
        host.click(R.id.btn_login);
        assertEquals("请输入", ShadowToast.getTextOfLatestToast());

        type(R.id.cet_phone, "13800000000");
        type(R.id.cet_passwd, "654321");
        type(R.id.cet_machine, "VM0031");
        host.click(R.id.btn_login);
        // The server refuses the password and the form stays on top.
        host.pumpUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.top() instanceof LoginActivity);

        type(R.id.cet_passwd, "123456");
        host.click(R.id.btn_login);
        host.awaitTop(MainActivity.class);
        assertEquals("7", Hawk.get("shop_id"));
        assertEquals("31", Hawk.get("machine_id"));
        assertEquals("VM0031", Hawk.get("machine_code"));
        assertEquals("13800000000", Hawk.get("mobile"));
        assertEquals("31", Api.machineId);
        assertEquals("1", TcnShareUseData.getInstance().getSerPortGroupMapSecond());
        assertEquals("/dev/ttyS2", TcnShareUseData.getInstance().getBoardSerPortSecond());
        // Two requests: the refused attempt and the accepted one.
        assertEquals(2, host.server.calls("client/machine/index/login").size());

        // the next start: the saved login goes straight on to the main screen
        TcnShareUseData.getInstance().setBoardSerPortSecond(null);
        host.launch();
        // With a full saved login, LoginActivity is already finishing right after setup.
        assertTrue(host.top() instanceof LoginActivity && host.top().isFinishing());
        host.awaitTop(MainActivity.class);
        assertEquals("/dev/ttyS2", TcnShareUseData.getInstance().getBoardSerPortSecond());
        // Still two, so the saved login was used without asking the server.
        assertEquals(2, host.server.calls("client/machine/index/login").size());
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }
}
