/*
 * Checks that ShareBillBoardActivity keeps the model stored in the application under
 * "modelShareBillBoardInfo" through a recreate, and that the value is null once the activity has
 * been finished and destroyed.
 */
package com.torderio.china.eshowcase.phone.live.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torderio.china.eshowcase.phone.EShowcaseApplication;
import com.torderio.china.eshowcase.phone.live.sns.ModelShareBillBoardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The billboard screen that the share popup opens with the model it leaves in the application. */
@RunWith(RobolectricTestRunner.class)
public class ShareBillBoardActivityTest {

    @Test
    public void theBillboardStaysOpenWhenTheScreenTurnsAndLetsItsModelGoWhenClosed() {
        EShowcaseApplication application = (EShowcaseApplication) RuntimeEnvironment.getApplication();
        ModelShareBillBoardInfo info = new ModelShareBillBoardInfo();
        info.setBillboardImageUrl("http://127.0.0.1/billboard.png");
        // The key must match the one the activity reads; assertSame below checks that the very
        // same object survives.
        application.setValue("modelShareBillBoardInfo", info);
        ActivityController<ShareBillBoardActivity> screen = Robolectric.buildActivity(ShareBillBoardActivity.class).setup();

        // Recreate stands in for a configuration change such as a screen turn, which is not a
        // finish.
        screen.recreate();
        assertFalse(screen.get().isFinishing());
        assertSame(info, application.getValue("modelShareBillBoardInfo"));

        // finish is called before pause, stop and destroy so the activity goes down as finishing,
        // unlike during the recreate above.
        screen.get().finish();
        screen.pause().stop().destroy();
        assertNull(application.getValue("modelShareBillBoardInfo"));
    }
}
