/*
 * Lua-callable singleton that opens a full-window live video player and forwards control calls to
 * it. show picks a player container type from a numeric status in the params, builds it on the UI
 * thread and adds it to the current activity's decor view. The container field then holds that one
 * player: the setters post their calls to the UI thread, while the frame widget calls run
 * directly. Until show has built a container, every forwarded call does nothing. The static track
 * helpers invoke a Lua callback when one is given.
 */
package com.torderio.china.eshowcase.phone.service;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.torderio.china.eshowcase.phone.live.PLVideoViewContainer;
import com.torderio.china.eshowcase.phone.live.VideoViewContainer;

import java.util.Map;

public class LUA_LivePlayerService extends AbstractLuaTableCompatible implements IService, LuaTableCompatibleState {
    public interface PlayerContainer {
        void setPause(boolean pause);

        void setInfo(String info);

        void setDownloadStatus(String state);

        void setFavorite(boolean doFavorite);

        boolean isDestory();

        void pushFrameWidget(String userAgent, String title);

        void popFrameWidget();


    }

    /**
     * Set by setCurrentState and used by show to find the app sandbox, so that call must come
     * before show.
     */
    LuaState L;
    /**
     * Time of the last show call in milliseconds; the starting value of 0 lets the first call
     * through.
     */
    long timeMillis = 0;

    public void show(final Map params) {
        try {
            // A call less than 2 ms after the previous one only refreshes the timestamp and
            // returns, so near-simultaneous duplicate calls open a single player.
            if (System.currentTimeMillis() - timeMillis < 2) {
                timeMillis = System.currentTimeMillis();
                return;
            } else {
                // A player that exists and is not destroyed is kept, and no second one is opened.
                if (container != null && !container.isDestory()) {
                    return;
                }
            }
        } catch (Exception e) {

        }

        timeMillis = System.currentTimeMillis();
        // Drops the reference to a destroyed player, so forwarded calls skip it until the new one
        // is built.
        container = null;
        // The sandbox is resolved on the calling thread before the work moves to the UI thread.
        final AppSandbox sandbox = OSUtils.getSandbox(L);
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because another posted show may have built a
                // player in between.
                if (container != null && !container.isDestory()) {
                    return;
                }
                if (null != params && params.containsKey("params")) {
                    Map open_params = (Map) params.get("params");
                    if (null == open_params || !open_params.containsKey("status"))
                        return;
                    // The status may arrive as a number or a string; going through String and then
                    // Double accepts both, so "1", 1 and 1.0 all count as 1.
                    String status = String.valueOf(open_params.get("status"));
                    try {
                        double status_int = Double.parseDouble(status);
                        // Status 0, 1 or 3 builds a PLVideoViewContainer and 2 builds a
                        // VideoViewContainer; any other value returns with no player. A
                        // non-numeric status lands in the NumberFormatException handler, also with
                        // no player.
                        if (status_int == 0 || status_int == 1 || status_int == 3) {
                            container = new PLVideoViewContainer(RuntimeContext.getCurrentActivity(), params, sandbox);

                        } else if (status_int == 2) {
                            container = new VideoViewContainer(RuntimeContext.getCurrentActivity(), params, sandbox);

                        } else
                            return;

                        ViewGroup vg = (ViewGroup) RuntimeContext.getCurrentActivity().getWindow().getDecorView();
                        ESize esz = sandbox.getGlobalSandbox().deviceService.getAppWindowSize();
                        // The player is sized to the sandbox's app window size, truncated to whole
                        // pixels.
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) esz.width, (int) esz.height);
                        vg.addView((View) container, lp);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }


                }


            }
        });
    }

    /**
     * Written only inside show's UI-thread runnable and read by the forwarding methods.
     */
    PlayerContainer container;

    /**
     * Posting to the UI thread keeps changes to the player's views on the thread that built it.
     */
    public void setPause(final boolean isPause) {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != container) {
                    container.setPause(isPause);
                }
            }
        });
    }

    public void setDownloadStatus(final String info) {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != container) {
                    container.setDownloadStatus(info);
                }
            }
        });
    }

    public void setInfo(final String info) {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != container) {
                    container.setInfo(info);
                }
            }
        });
    }

    public void setFavorite(final boolean isFavorite) {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != container) {
                    container.setFavorite(isFavorite);
                }
            }
        });
    }

    /**
     * Unlike the setters, this runs on the caller's thread and does nothing until show has
     * created a container.
     */
    public void pushFrameWidget(String userAgent, String title) {
        // Reads the field once, so the null check and the call use the same player.
        PlayerContainer c = container;
        if (null != c) {
            c.pushFrameWidget(userAgent, title);
        }
    }

    public void popFrameWidget() {
        PlayerContainer c = container;
        if (null != c) {
            c.popFrameWidget();
        }
    }

    @Override
    public boolean singleton() {
        return true;
    }

    @Override
    public void setCurrentState(LuaState L) {
        this.L = L;
    }

    /**
     * Passes event_type as a fourth argument only when it is non-empty; otherwise the callback
     * gets three arguments. A cb that is not a LuaFunction is ignored.
     */
    public static void trackData(Object cb, String key, String dataType, String dataValue, String event_type) {
        if (null != cb && cb instanceof LuaFunction) {
            if (!TextUtils.isEmpty(event_type)) {
                ((LuaFunction) cb).executeWithoutReturnValue(key, dataType,
                        dataValue, event_type);
            } else {
                ((LuaFunction) cb).executeWithoutReturnValue(key, dataType,
                        dataValue);
            }
        }
    }

    /**
     * Forwards any argument list unchanged to a LuaFunction callback; other values are ignored.
     */
    public static void trackData(Object cb, Object... args) {
        if (null != cb && cb instanceof LuaFunction) {
            ((LuaFunction) cb).executeWithoutReturnValue(args);
        }
    }

    /**
     * Invokes the callback with no arguments when it is a LuaFunction, and does nothing otherwise.
     */
    public static void trackPlayCount(Object callback){
        if (null != callback && callback instanceof LuaFunction) {
            ((LuaFunction) callback).executeWithoutReturnValue();
        }
    }


}
