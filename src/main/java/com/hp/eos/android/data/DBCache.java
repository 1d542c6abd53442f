package com.hp.eos.android.data;

/**
 * One cached HTTP response, as the image cache database stores it.
 */
public class DBCache {

    public String url_key;
    public String etag;
    public String header;
    public String type;
    public long expired;
    public short cacheable;
    /**
     * Held by reference; the array is not copied in or out.
     */
    public byte[] data;
}
