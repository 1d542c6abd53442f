/*
 * Checks that EditImage, given a bitmap and an output size in its intent, saves the default crop
 * scaled to that size and finishes with RESULT_OK. The input is blue, with a red rectangle exactly
 * where the default crop falls, so red corners in the output show the crop was placed there.
 * Before the button labelled Save is clicked, the wait dialog must close.
 */
package com.hp.torderio.utils.imagehandle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The crop screen EditImage, given a bitmap and an output size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {

    @Test
    public void savesTheCenteredCropAtTheOutputSize() throws Exception {
        // blue, with red where the default crop (a centered square of 4/5 the short side) falls
        Bitmap input = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(input);
        canvas.drawColor(Color.BLUE);
        // For a 400 x 300 input, the short side is 300 and 4/5 of it is 240. Centered, the crop
        // spans x from 80 to 320 and y from 30 to 270.
        canvas.clipRect(80, 30, 320, 270);
        canvas.drawColor(Color.RED);
        Intent intent = new Intent().putExtra("data", input).putExtra("outputX", 100).putExtra("outputY", 80);

        EditImage screen = Robolectric.buildActivity(EditImage.class, intent).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Polls every 10 ms, for at most about 5 seconds, until the wait dialog closes. The main
        // looper is idled each round so queued main-thread work runs.
        for (int i = 0; i < 500 && wait.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<View> save = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(100, EditImage.OUTPUT_BITMAP.getWidth());
        assertEquals(80, EditImage.OUTPUT_BITMAP.getHeight());
        // Pixels one step in from opposite corners of the 100 x 80 output must both be red, so no
        // blue from outside the crop was included.
        assertEquals(Color.RED, EditImage.OUTPUT_BITMAP.getPixel(1, 1));
        assertEquals(Color.RED, EditImage.OUTPUT_BITMAP.getPixel(98, 78));
    }
}
