/*
 * Holds container settings as public mutable fields with defaults, such as a 240000 HTTP timeout
 * and proxy port 8080. The constructor needs CAPManager to already hold a context.
 */
package com.hp.eos.android.conf;

import java.io.File;

public class CAPContainerOption {
    public String app_bootstrap;
    public String app_name;
    public String app_version;
    public String http_serverAddress;
    public String httpProxyHost;
    public int httpProxyPort = 8080;
    public String http_userAgentSuffix;
    public int http_timeout = 240000;
    public String storage_home = "";
    public String storage = "sdcard";
    public int storage_minlimit = 150;
    public String storage_mode = "prod";
    public String runtime = "off";
    public String fileprovider = "fileprovider";
    public String env = "prod";
    public String imagesavedir = "capdownload";
    public String preInstallPackagePath;

    public CAPContainerOption() {
        // getFilesDir().getParentFile() is the app's data directory, so the default package path
        // is lib/libapps.so inside it.
        File libDir = new File(CAPManager.getContext().getFilesDir().getParentFile(),"lib");
        preInstallPackagePath = new File(libDir,"libapps.so").getAbsolutePath();

    }
}
