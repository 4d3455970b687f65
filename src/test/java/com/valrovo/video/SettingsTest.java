/*
 * Drives SetActivity, opened through the personal menu, by clicking rows of its settings list and
 * checking the effect. Row 0 flips the static NetworkChangeDialog.isContinue flag together with
 * its checkbox. Row 1 asks the stub server for the app version and answers with a toast or an
 * update dialog. The shared server's version code and running state decide which of these appears.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.video.ui.NetworkChangeDialog;
import com.valrovo.video.ui.SetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the settings screen's mobile-network switch and update check. */
public class SettingsTest extends AppTestBase {

    private SetActivity open() {
        // Builds the screen from the intent that MyFragmentTest.openMenuRow returns for row 5 of
        // the started app.
        return Robolectric.buildActivity(SetActivity.class,
                MyFragmentTest.openMenuRow(startApp(), 5)).setup().get();
    }

    private static void tapRow(SetActivity set, int row) {
        ListView list = set.findViewById(R.id.setListView);
        list.performItemClick(list.getChildAt(row), row, row);
        // The short advance runs the work the click posted to the main looper.
        advance(10);
    }

    private static CheckBox mobileSwitch(SetActivity set) {
        return ((ListView) set.findViewById(R.id.setListView)).getChildAt(0).findViewById(R.id.item_checkBox);
    }

    @Test
    public void mobileNetworkSwitchToggles() {
        SetActivity set = open();
        assertEquals("移动网络下继续播放", texts(set.getWindow().getDecorView(), R.id.item_title).get(0));
        assertFalse(mobileSwitch(set).isChecked());
        tapRow(set, 0);
        // The flag starts false in this test, so one tap sets it and a second tap clears it again.
        assertTrue(NetworkChangeDialog.isContinue);
        assertTrue(mobileSwitch(set).isChecked());
        tapRow(set, 0);
        assertFalse(NetworkChangeDialog.isContinue);
        assertFalse(mobileSwitch(set).isChecked());
    }

    @Test
    public void updateCheckSaysUpToDateOrOffersTheNewerVersion() {
        SetActivity set = open();
        tapRow(set, 1);
        waitUntil("the up-to-date toast", () -> ShadowToast.showedToast("当前已是最新版本"));
        assertNull(ShadowDialog.getLatestDialog());

        // A version code of 2 is newer than the app's, so the same tap now opens the update dialog
        // instead of the toast.
        server.setAppVersionCode(2);
        tapRow(set, 1);
        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复了已知问题，播放更流畅。",
                ((TextView) dialog.findViewById(R.id.update_txt)).getText().toString());
        // The update button opens the download address with ACTION_VIEW and dismisses the dialog.
        dialog.findViewById(R.id.button_update).performClick();
        Intent download = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://video.example:7563/app/video.apk", download.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedUpdateCheckSaysSo() {
        SetActivity set = open();
        // With the server stopped, the check gets no reply and ends in the failure toast rather
        // than a dialog.
        server.stop();
        tapRow(set, 1);
        waitUntil("the failure toast", () -> ShadowToast.showedToast("检查更新失败"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
