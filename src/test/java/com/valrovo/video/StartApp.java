/*
 * Runs the app the same way the tests do, but reports the main screen instead of asserting on it.
 * It waits for the home feed, then prints the selected tab, the category titles with the checked
 * one marked, and each video title. Last, it draws the window into a bitmap and saves it as a PNG.
 */
package com.valrovo.video;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (not one of the tests): brings up the stub server, launches the app
 * from WelcomeActivity, lets the home feed load, prints what the main screen shows and saves a
 * picture of it to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();
        waitUntil("the home feed", () -> !texts(root, R.id.video_title).isEmpty());
        // The extra time lets images and layout settle before the picture is taken.
        advance(1500);

        System.out.println("Activity: " + main.getClass().getSimpleName());
        // Ids are kept as strings so that each name and id fit in one String array; they are
        // parsed back below.
        String[][] tabs = {{"home", "" + R.id.tabHomeText}, {"follow", "" + R.id.tabFollowText},
                {"personal", "" + R.id.tabPersonalText}};
        for (String[] tab : tabs) {
            TextView text = main.findViewById(Integer.parseInt(tab[1]));
            // The selected tab is recognised only by its highlight colour, the same colour
            // SplashTest checks.
            if (text.getCurrentTextColor() == Color.parseColor("#ee4d39")) {
                System.out.println("Selected tab: " + tab[0] + " (" + text.getText() + ")");
            }
        }
        RadioGroup menu = main.findViewById(R.id.rg_items);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i);
            // An asterisk marks the checked category.
            titles.add(item.getText() + (item.getId() == menu.getCheckedRadioButtonId() ? "*" : ""));
        }
        System.out.println("Categories: " + titles);
        for (String title : texts(root, R.id.video_title)) {
            System.out.println("Video: " + title);
        }

        // Native graphics mode makes the draw produce real pixels, and the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already; otherwise it throws.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + out.getAbsolutePath());
    }
}
