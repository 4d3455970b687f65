/*
 * Starts the app from the splash screen and checks what it leaves behind: a uid from registration,
 * stored menu and share info, the home tab selected and the feed loaded. It also checks whether
 * the version check opens an update dialog.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

import com.valrovo.video.util.CheckVersionUtil;
import com.valrovo.video.util.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: splash to main screen, registration and the version check. */
public class SplashTest extends AppTestBase {

    @Test
    public void splashRegistersChecksVersionAndOpensHomeTab() throws Exception {
        MainActivity main = startApp();
        waitUntil("registration", () -> Preference.getUid() > 0);
        // The test expects a registered uid of 1001 or more.
        assertTrue(Preference.getUid() >= 1001);
        assertEquals("1,2,3,4", new JSONObject(Preference.getMenusInfo()).getString("menu_keys"));
        assertFalse(Preference.getShareInfo().isEmpty());
        TextView home = main.findViewById(R.id.tabHomeText);
        assertEquals(Color.parseColor("#ee4d39"), home.getCurrentTextColor());
        waitUntil("the home feed", () -> !texts(main.getWindow().getDecorView(), R.id.video_title).isEmpty());
        // The server's default version code matches the app's, so no dialog is expected.
        assertNull("same versionCode shows no update dialog", ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionCodeShowsUpdateDialog() {
        server.setAppVersionCode(2);
        startApp();
        // There is no wait here: the dialog must already be showing when startApp returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
