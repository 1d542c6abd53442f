/*
 * Checks that WidgetFactory keeps only the latest registration of a kind name. After "probe" is
 * registered twice, a widget built from JSON with that kind has the second widget class.
 */
package com.hp.eos.android.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.TestPages;
import com.hp.eos.android.widget.VBoxWidget;
import com.hp.eos.android.widget.ViewWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLaterRegistrationOfANameWins() throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        WidgetFactory.register("probe", ViewModel.class, ViewWidget.class);
        // The second call reuses the name with a different model class and widget class, so the
        // built widget's class shows which registration was used.
        WidgetFactory.register("probe", VBoxModel.class, VBoxWidget.class);

        Object widget = WidgetFactory.createWidget(ModelDataFactory.parse("{\"kind\": \"probe\"}"), page);

        assertEquals(VBoxWidget.class, widget.getClass());
    }
}
