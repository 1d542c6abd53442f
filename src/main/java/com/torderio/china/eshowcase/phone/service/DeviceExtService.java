/*
 * Declares three operations that take a package name or URL string and report success as a
 * boolean.
 */
package com.torderio.china.eshowcase.phone.service;

public interface DeviceExtService {
    
    public boolean openApp(String appName);
    
    public boolean openURL(String urlString);
    
    public boolean hasApp(String appName);
}
