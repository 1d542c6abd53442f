package com.hp.torderio.sns;

/**
 * The share networks' base class, as the app declares it.
 */
public abstract class SnsService extends com.torderio.china.eshowcase.phone.sns.SnsService {
}
