package com.hp.eos.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import android.support.v4.app.FragmentActivity;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.RootLayout;

import java.util.List;

/**
 * The activity that shows the pages, once the launcher has started the system: it takes the
 * global sandbox over from the launcher, holds the page container, opens the boot app after its
 * first layout, and passes results, permissions, the back key, configuration changes and its
 * lifecycle on.
 */
public class PageContainerActivity extends FragmentActivity implements SizeManager {

    /** A result of an activity started for a page. */
    public interface PageActivityIntentCallback extends PageController.PageActivityIntentCallback {
    }

    protected GlobalSandbox globalSandbox;
    protected RootLayout rootLayout;
    private ESize size;
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        globalSandbox = RuntimeContext.getGlobalSandbox();
        RuntimeContext.setRootActivity(this);
        CAPManager.setCurrentActivity(this);
        // Without a sandbox nothing has started the system in this process, so there are no pages
        // to show. Root and current activity were already set, and onDestroy clears the root
        // again.
        if (globalSandbox == null) {
            finish();
            return;
        }
        // the sandbox is known by the activity it lives on; from now on that is this one alone
        for (List<GlobalSandbox> listed : CAPManager.ALL_GLOBALSANDBOX.values()) {
            listed.remove(globalSandbox);
        }
        // Listed once more, now under this activity only.
        CAPManager.addGlobalSandbox(globalSandbox);
        globalSandbox.mContext = this;

        rootLayout = new RootLayout(this);
        // The page container finds its layer by id, so each view gets a fresh id that cannot
        // collide.
        rootLayout.setId(View.generateViewId());
        rootLayout.globalSandbox = globalSandbox;
        setContentView(rootLayout);
        // the pages go in a layer of their own, below the dialog service's overlays
        FrameLayout pages = new FrameLayout(this);
        pages.setId(View.generateViewId());
        rootLayout.addView(pages, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Fragments go into the pages layer through this activity's fragment manager.
        globalSandbox.pageContainer = new PageControllerImpl(getSupportFragmentManager(), globalSandbox, pages.getId(), this);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes can report a width of 0. Booting waits for a real size, so
                // size is known before the first page opens.
                if (rootLayout.getWidth() == 0) {
                    return;
                }
                // Removed first, so layouts caused by bootApp itself don't boot a second time.
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                size = new ESize(rootLayout.getWidth(), rootLayout.getHeight());
                bootApp();
            }
        });
    }

    /** Opens the boot app, and hands a push notification's payload ("body") to the scripts. */
    protected void bootApp() {
        // The dialog overlays need the root layout before the first page can use them.
        globalSandbox.dialogService.initDialogService(rootLayout, this);
        Action action = new Action();
        action.setApplicationId(globalSandbox.getConfig().getAppBootstrap());
        globalSandbox.pageContainer.push(action);
        // Runs the boot page's transaction now, so its fragment exists before the push event is
        // dispatched.
        getSupportFragmentManager().executePendingTransactions();
        Object body = getIntent().getExtras() == null ? null : getIntent().getExtras().get("body");
        if (body != null) {
            globalSandbox.dispatchEvent(new PushNotificationEvent(String.valueOf(body)));
        }
    }

    @Override
    public ESize getSize() {
        // Before the first real layout this falls back to the current measured size, which may be
        // 0 by 0.
        return size != null ? size : new ESize(rootLayout.getWidth(), rootLayout.getHeight());
    }

    /** Starts an activity whose result goes to {@code callback}. */
    public void startActivityForResult(Intent intent, int requestCode, PageController.PageActivityIntentCallback callback) {
        globalSandbox.pageContainer.startActivityForResult(intent, requestCode, callback);
    }

    public void pop() {
        globalSandbox.pageContainer.pop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (globalSandbox != null && globalSandbox.pageContainer != null) {
            globalSandbox.pageContainer.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CAPManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Back goes to the page container; where it would leave, a second back within 3 s does. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts. A held key's repeats, like other keys, get the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        if (globalSandbox != null && globalSandbox.pageContainer != null
                && globalSandbox.pageContainer.onKeyBack() == PageController.ONKEY_BACK_STATE_LASTBACK) {
            long now = System.currentTimeMillis();
            // The window is 3000 ms. Presses at 0 and 2500 ms leave; presses at 0 and 3500 ms show
            // the toast again. The first press always shows it, since lastBackTime starts at 0.
            if (now - lastBackTime > 3000) {
                lastBackTime = now;
                Toast.makeText(this, CAPManager.getString("exit_toast"), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
        // Back is always consumed here, whether the container handled it or not.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CAPManager.onConfigurationChanged(newConfig);
        if (globalSandbox != null && globalSandbox.pageContainer != null) {
            globalSandbox.pageContainer.reLoadRect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CAPManager.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CAPManager.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only the activity still registered as root clears it, because a newer page activity may
        // already have replaced this one.
        if (RuntimeContext.getRootActivity() == this) {
            RuntimeContext.setRootActivity(null);
            if (isFinishing()) {
                // the app is left: its pages and sandbox go, and the next launch starts anew
                RuntimeContext.stop();
            }
        }
        super.onDestroy();
    }
}
