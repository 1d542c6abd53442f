/*
 * Builds the app's startup settings (name, version, bootstrap, server addresses, storage, HTTP and
 * database) in one of two ways. load() takes a Properties set and lets keys prefixed with
 * "%<env>." override their plain counterparts. The private constructor then reads each key with a
 * default, fails on a missing app.name or server.http, and publishes the result in the static
 * CURRENT. The public constructor instead copies values from a CAPContainerOption through
 * setOption, which also rebuilds properties from those values. Most setters update both the field
 * and its key in properties, so get() and getProperties() agree with the getters; setEnv,
 * setStorageRequiredApps, the proxy setters and setPreInstallPackagePath change only the field.
 */
package com.hp.eos.android.conf;

import android.util.Log;

import com.hp.eos.android.exception.InitializeException;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SystemConfig {
    private static final String TAG = SystemConfig.class.getSimpleName();
    /**
     * Set only by setOption; stays null for configs built by load.
     */
    public CAPContainerOption mOption;
    /**
     * Database name used when database.system is missing or empty.
     */
    public static final String DEFAULT_SYSTEM_DATABASE = "eos.sqlite";
    public static boolean isDebug = false;

    /**
     * 当前的系统配置对象
     */
    public static SystemConfig CURRENT;

    /**
     * 启动时的屏幕方向
     */
    public static int DEFAULT_CONFIG_ORIENTATION;

    /**
     * 载入系统配置文件
     * @param env - 加载的配置名称
     * @param properties - Properties
     * @return - 加载完后的config
     */
    public static SystemConfig load(String env, Properties properties) throws InitializeException {
        // For example, env "dev" gives "%dev.", and a key "%dev.server.http" then copies its value
        // onto "server.http", replacing the plain one; the prefixed keys stay in the set.
        String envPrefix = "%" + env + ".";

        // 根据环境参数进行匹配过滤
        Object[] keys = properties.keySet().toArray();
        // Iterates over a snapshot array because setProperty adds keys, which would make the
        // Hashtable's fail-fast keySet iterator throw ConcurrentModificationException.
        for (Object keyObject : keys) {
            // Any key that is not a String throws ClassCastException here.
            String key = (String)keyObject;
            if (key.startsWith(envPrefix)) {
                properties.setProperty(key.substring(envPrefix.length()), properties.getProperty(key));
            }
        }

        // Filtering must run first, because the constructor reads only the plain keys.
        SystemConfig config = null;

        try {
            config = new SystemConfig(env, properties);
        } catch (ConfigurationException e) {
            Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", e);
            // Only the two required keys raise ConfigurationException; the cause is logged, and
            // callers get an InitializeException carrying the string CAPManager gives for
            // boot_error_property_notfound.
            throw new InitializeException(CAPManager.getString("boot_error_property_notfound"));
        }

        return config;
    }

    public void setOption(CAPContainerOption option){
        mOption = option;
        // Copies every value from the option object; storageRequiredApps and databaseSystem keep
        // their field defaults, and properties holds the option's values under the keys of
        // app.properties, from which the runtime chooser loads a config.
        String[] settings = {"app.name", option.app_name, "app.version", option.app_version,
                "app.bootstrap", option.app_bootstrap, "server.http", option.http_serverAddress,
                "http.userAgent", option.http_userAgentSuffix, "http.timeout", "" + option.http_timeout,
                "http.proxyHost", option.httpProxyHost, "http.proxyPort", "" + option.httpProxyPort,
                "storage", option.storage, "storage.home", option.storage_home, "storage.mode", option.storage_mode,
                "storage.minlimit", "" + option.storage_minlimit, "storage.imagesavedir", option.imagesavedir,
                "fileprovider", option.fileprovider, "runtime", option.runtime};
        // The previous properties object is dropped, so values written into it earlier no longer
        // show through get().
        properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            // A null option value gets no key, so get() returns null for it; numbers are written
            // as decimal text, e.g. a timeout of 10000 becomes "10000".
            if (settings[i + 1] != null) {
                properties.setProperty(settings[i], settings[i + 1]);
            }
        }
        this.env = mOption.env;  
        this.appName = mOption.app_name;  
        this.appVersion = mOption.app_version;  
        this.appBootstrap = mOption.app_bootstrap;

        // 服务地址
        this.serverHttp =  mOption.http_serverAddress;
        // The single server address serves both HTTP and HTTPS, while load reads a separate
        // server.https.
        this.serverHttps = mOption.http_serverAddress;

        //http相关配置
        this.httpUserAgent = mOption.http_userAgentSuffix;
        this.httpTimeout = mOption.http_timeout;

        // 存储方式
        this.storage =  Storage.valueOf(mOption.storage.toUpperCase());
        this.storageHome = mOption.storage_home;
        // Any storage_mode other than "prod" in any case, null included, means false.
        this.storageProdMode = "prod".equalsIgnoreCase(mOption.storage_mode);

        this.storageMinLimit = mOption.storage_minlimit;

        // A null path here lets getPreInstallPackagePath compute its default later.
        this.preInstallPackagePath = mOption.preInstallPackagePath;
        fileprovider = mOption.fileprovider;

        this.httpProxyHost = mOption.httpProxyHost;
        this.httpProxyPort = mOption.httpProxyPort;
        this.imagesavedir= mOption.imagesavedir;
    }

    public CAPContainerOption getOption(){
        return mOption;
    }
    /**
     * Unlike load, this path neither checks the required keys nor sets CURRENT.
     */
    public SystemConfig(CAPContainerOption option){
        setOption(option);
    }
    /**
     * 从app.properties加载配置初始化
     *
     * @param env - config name
     * @param properties - Properties
     */
    private SystemConfig(String env, Properties properties) throws ConfigurationException {
        // 当前加载的配置文件
        this.env = env;

        // app name
        this.appName = properties.getProperty("app.name");
        // A missing or empty app.name fails the load, and load turns this into an
        // InitializeException.
        if (StringUtils.isEmpty(this.appName)) {
            throw new ConfigurationException("app.name");
        }
        // A present fileprovider is taken even when empty, while a present but empty
        // storage.imagesavedir falls back to "mkdownload" just below.
        if(properties.containsKey("storage.imagesavedir")){
            this.imagesavedir = properties.getProperty("storage.imagesavedir");
        }
        if(properties.containsKey("fileprovider")){
            this.fileprovider = properties.getProperty("fileprovider");
        }
        if(StringUtils.isEmpty(this.imagesavedir)){
            this.imagesavedir = "mkdownload";
        }
        // app version
        this.appVersion = properties.getProperty("app.version", "0.0.0");

        // bootstrap
        this.appBootstrap = properties.getProperty("app.bootstrap", "Bootstrap");
        if (StringUtils.isEmpty(this.appBootstrap)) {
            this.appBootstrap = "Bootstrap";
        }

        // 服务地址
        this.serverHttp = properties.getProperty("server.http");
        if (StringUtils.isEmpty(this.serverHttp)) {
            throw new ConfigurationException("server.http");
        }
        // With no server.https, the HTTP address is used for both.
        this.serverHttps = properties.getProperty("server.https");
        if (StringUtils.isEmpty(this.serverHttps)) {
            this.serverHttps = this.serverHttp;
        }

        // 存储方式
        this.storage = Storage.valueOf(
                properties.getProperty("storage", Storage.AUTO.toString()).toUpperCase());
        // storage.home defaults to the app name.
        this.storageHome = properties.getProperty("storage.home", appName);
        this.storageProdMode = "prod".equalsIgnoreCase(properties.getProperty("storage.mode"));
        // toLong returns 300 both when the key is missing and when its text is not a valid long,
        // e.g. "abc".
        this.storageMinLimit = NumberUtils.toLong(properties.getProperty("storage.minlimit"), 300);
        // split treats adjacent commas as one, so "a,,b" gives {a, b}; a missing key gives null
        // and an empty one an empty array, and both are replaced by the two defaults.
        this.storageRequiredApps = StringUtils.split(properties.getProperty("storage.requiredApps"), ",");
        if (this.storageRequiredApps == null || this.storageRequiredApps.length == 0) {
            this.storageRequiredApps = new String[] {"Bootstrap", "framework"};
        }

        // http配置
        this.httpTimeout = NumberUtils.toInt(properties.getProperty("http.timeout"), 10 * 1000);
        this.httpUserAgent = properties.getProperty("http.userAgent", "EOS Client");
        this.httpProxyHost = properties.getProperty("http.proxyHost", "");
        this.httpProxyPort = NumberUtils.toInt(properties.getProperty("http.proxyPort"), 8080);

        // database配置
        this.databaseSystem = properties.getProperty("database.system");
        if (StringUtils.isEmpty(this.databaseSystem)) {
            this.databaseSystem = DEFAULT_SYSTEM_DATABASE;
        }

        // 保存properties
        this.properties = properties;

        // Only this constructor, reached through load, publishes the instance, so the latest
        // successful load wins.
        CURRENT = this;
    }
    public String getImagesavedir() {
        return imagesavedir;
    }


    public String getEnv() {
        return env;
    }
    public String getAppName() {
        return appName;
    }
    public String getFileprovider() {
        return fileprovider;
    }
    /**
     * The default stays when load finds no fileprovider key; setOption overwrites it with the
     * option's value, even when that value is null.
     */
    private String fileprovider = "fileprovider";

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppBootstrap() {
        return appBootstrap;
    }

    public String getServerHttp() {
        return serverHttp;
    }

    public String getServerHttps() {
        return serverHttps;
    }

    public Storage getStorage() {
        return storage;
    }

    public String getStorageHome() {
        return storageHome;
    }

    public boolean isStorageProdMode() {
        return storageProdMode;
    }

    public String[] getStorageRequiredApps() {
        return storageRequiredApps;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    /**
     * Appends the version, e.g. "EOS Client" and "1.2.0" give "EOS Client/1.2.0".
     */
    public String getHttpUserAgent() {
        return httpUserAgent + "/" + appVersion;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    /**
     * Only the field changes; http.proxyHost in properties keeps its old value, and the port
     * setter below behaves the same way.
     */
    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(int httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    /**
     * A setting of app.properties by its key; null when there is none.
     */
    public String get(String key) {
        return properties == null ? null : properties.getProperty(key);
    }

    public String getSystemDatabase() {
        return databaseSystem;
    }

    public long getStorageMinLimit() {
        return storageMinLimit;
    }

    public Properties getProperties() {
        return properties;
    }


    private String env;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用版本号
     */
    private String appVersion = "0.0.0";

    /**
     * 应用程序启动入口
     */
    private String appBootstrap = "Bootstrap";

    /**
     * 服务地址
     */
    private String serverHttp;
    private String serverHttps;

    /**
     * application 存储方式
     */
    private Storage storage;
    private String storageHome;
    private boolean storageProdMode;


    /**
     * 在启动时，载入时的必要检测的APP应用
     */
    private String[] storageRequiredApps = {"Bootstrap", "framework"};

    /**
     * 本地存储的最低限制
     */
    private long storageMinLimit = 300L;

    /**
     * HTTP请求超时时间
     */
    private int httpTimeout = 10000;

    /**
     * HTTP 请求的user-agent
     */
    private String httpUserAgent;

    /**
     * HTTP Proxy Host
     */
    private String httpProxyHost;

    /**
     * HTTP Proxy Port
     */
    private int httpProxyPort = 8080;

    /**
     * system数据库名称
     */
    private String databaseSystem = "eos.sqlite";

    /**
     * 所有属性
     */
    private Properties properties;


    private String imagesavedir = "mkdownload";
    /**
     * Changes only the field; no key in properties holds env.
     */
    public void setEnv(String env){
        this.env = env;
    }
    public void setAppName(String appName){
        this.appName = appName;

        // Writing the key keeps properties in step with the field; properties must be non-null,
        // and a null value throws NullPointerException because Properties is a Hashtable.
        properties.setProperty("app.name", appName);
    }
    public void setAppVersion(String appVersion){
        this.appVersion = appVersion;

        properties.setProperty("app.version", appVersion);
    }
    public void setAppBootstrap(String appBootstrap){
        this.appBootstrap = appBootstrap;

        properties.setProperty("app.bootstrap", appBootstrap);
    }

    public void setServerHttp(String serverHttp){
        this.serverHttp = serverHttp;

        properties.setProperty("server.http", serverHttp);
    }
    public void setServerHttps(String serverHttps){
        this.serverHttps = serverHttps;

        properties.setProperty("server.https", serverHttps);
    }
    public void setStorage(String storage){
        // valueOf runs first, so an unknown name throws before properties changes; the key keeps
        // the caller's text, not the upper-cased form.
        this.storage = Storage.valueOf(storage.toUpperCase());
        properties.setProperty("storage", storage);
    }
    public void setStorageHome(String storageHome){
        this.storageHome = storageHome;

        properties.setProperty("storage.home", storageHome);
    }
    public void setStorageProdMode(boolean storageProdMode){
        this.storageProdMode = storageProdMode;


        // Writes "prod" when true, the value that loading treats as true; otherwise "false".
        properties.setProperty("storage.mode", storageProdMode ? "prod" : "" + storageProdMode);
    }
    public void setStorageMinLimit(long storageMinLimit){
        this.storageMinLimit = storageMinLimit;


        properties.setProperty("storage.minlimit", "" + storageMinLimit);
    }
    /**
     * storage.requiredApps in properties is left as it was.
     */
    public void setStorageRequiredApps(String[] storageRequiredApps){
        this.storageRequiredApps = storageRequiredApps;


    }
    public void setHttpTimeout(int httpTimeout){
        this.httpTimeout = httpTimeout;


        properties.setProperty("http.timeout", "" + httpTimeout);
    }
    public void setHttpUserAgent(String httpUserAgent){
        this.httpUserAgent = httpUserAgent;


        properties.setProperty("http.userAgent", httpUserAgent);
    }
    public void setDatabaseSystem(String databaseSystem){
        this.databaseSystem = databaseSystem;


        properties.setProperty("database.system", databaseSystem);
    }
    public void setImagesavedir(String imagesavedir){
        this.imagesavedir = imagesavedir;

        properties.setProperty("storage.imagesavedir",  imagesavedir);
    }
    private String preInstallPackagePath ;
    public String getPreInstallPackagePath(){
        if(preInstallPackagePath == null){
            // The default is <app data dir>/lib/libapps.so, since getFilesDir() sits directly
            // under the app's data directory; CAPManager.appContext must be set before the first
            // call, and the result is cached.
            File dir = new File(CAPManager.appContext.getFilesDir().getParentFile(),"lib");
            preInstallPackagePath =  new File(dir,"libapps.so").getAbsolutePath();
        }
        return preInstallPackagePath;
    }
    /**
     * Passing null makes the next get recompute the default.
     */
    public void setPreInstallPackagePath(String path){
        preInstallPackagePath = path;
    }
}
