/*
 * Walks the admin path from MainActivity. A long press on the join icon before the password only
 * warns, and a tap leads through TakeCodeActivity to UpdateActivity. There the right password sets
 * Api.canExit and offers an update. Accepting the offer first asks for the storage permission;
 * once that is granted and the offer accepted again, update.apk is downloaded and handed to the
 * package installer through a content URI. With canExit set, the same long press finishes
 * MainActivity.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrero.vendingmachine.net.Api;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The admin screen behind the pickup screen: the password, the offered update handed to the installer, the exit. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theAdminPasswordUnlocksTheUpdateAndTheExit() {
        // update.apk is written to external storage, checked at the end, so storage is reported as
        // mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = host.launch().awaitTop(MainActivity.class);
        host.pump(1000);
        main.findViewById(R.id.ivJoin).performLongClick();
        assertEquals("请先输入密码！", ShadowToast.getTextOfLatestToast());
        host.click(R.id.ivJoin);
        host.awaitTop(TakeCodeActivity.class);
        host.click(R.id.layerUpdate);
        host.awaitTop(UpdateActivity.class);
        host.click(R.id.tvTake);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type("1234");
        host.click(R.id.tvTake);
        host.pumpUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the exit locked.
        assertFalse(Api.canExit);
        host.click(R.id.tv_reset);
        // The field is cleared first so 8888 is not appended to 1234.
        type("8888");
        host.click(R.id.tvTake);
        host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(Api.canExit);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新的版本：2.2.0\n修复若干问题", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // without the storage permission it is asked for, and the update is confirmed again once granted
        host.pumpUntil(() -> !host.outsideIntents.isEmpty());
        // The first accept only asks for the permission; its intent is removed so the later wait
        // sees only the install.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.outsideIntents.remove(0).getAction());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The typed password is still in the field, so pressing take again brings a new offer.
        host.click(R.id.tvTake);
        host.pumpUntil(() -> ShadowDialog.getLatestDialog() != offer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pumpUntil(() -> !host.outsideIntents.isEmpty());
        Intent install = host.outsideIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is shared through the app's FileProvider, with read permission granted to the
        // installer.
        assertEquals("content://com.velrero.vendingmachine.fileprovider/external/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "update.apk").length() > 0);

        host.click(R.id.layerBack);
        host.awaitTop(TakeCodeActivity.class);
        host.click(R.id.layerBack);
        host.awaitTop(MainActivity.class);
        host.pump(1000);
        main.findViewById(R.id.ivJoin).performLongClick();
        // canExit was set by the password, so the long press now finishes MainActivity instead of
        // warning.
        assertTrue(main.isFinishing());
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            host.click(host.app.getResources().getIdentifier("tv_" + key, "id", host.app.getPackageName()));
        }
    }
}
