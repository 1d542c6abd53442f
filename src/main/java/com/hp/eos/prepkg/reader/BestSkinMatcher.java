package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.util.List;

// Chooses the skin of an app that fits the device window best.
public class BestSkinMatcher {

    private final DeviceInfo deviceInfo;

    public BestSkinMatcher(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Rule: exact width and height; else the widest sized skin not wider than the device; else a
     * 0x0 ("any size") skin; else the skin whose width is closest to the device's. Null if none.
     */
    public MobilityAppSkin match(List<MobilityAppSkin> skins) {
        // An empty list gives null.
        int w = deviceInfo.getWidth();
        int h = deviceInfo.getHeight();
        MobilityAppSkin narrower = null;
        MobilityAppSkin anySize = null;
        MobilityAppSkin closest = null;
        for (MobilityAppSkin skin : skins) {
            // A 0x0 skin is never an exact, narrower or closest candidate; the first one found
            // wins.
            if (isAnySize(skin)) {
                if (anySize == null) {
                    anySize = skin;
                }
                continue;
            }
            if (skin.getWidth() == w && skin.getHeight() == h) {
                return skin;
            }
            // Device width 720 with skins 480, 640 and 800 picks 640; on equal widths the earlier
            // skin stays.
            if (skin.getWidth() <= w && (narrower == null || skin.getWidth() > narrower.getWidth())) {
                narrower = skin;
            }
            // Used only when every sized skin is wider and there is no 0x0 skin: width 320 with
            // skins 480 and 800 picks 480.
            if (closest == null || Math.abs(skin.getWidth() - w) < Math.abs(closest.getWidth() - w)) {
                closest = skin;
            }
        }
        if (narrower != null) {
            return narrower;
        }
        return anySize != null ? anySize : closest;
    }

    private static boolean isAnySize(MobilityAppSkin skin) {
        return skin.getWidth() == 0 && skin.getHeight() == 0;
    }
}
