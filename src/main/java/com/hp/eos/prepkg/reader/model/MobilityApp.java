package com.hp.eos.prepkg.reader.model;

import java.util.List;

// One app of a prepkg package: its name and the skins it ships.
public class MobilityApp {

    private final String appName;

    private final List<MobilityAppSkin> skins;

    public MobilityApp(String appName, List<MobilityAppSkin> skins) {
        this.appName = appName;
        // The list is kept as given; the reader builds a new one per app.
        this.skins = skins;
    }

    public String getAppName() {
        return appName;
    }

    public List<MobilityAppSkin> getSkins() {
        return skins;
    }
}
