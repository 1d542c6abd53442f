package com.torderio.china.eshowcase.phone.sns;

/**
 * The app keys of the share networks: those of com.hp.torderio.sns2.SnsConstants, so the app and
 * the share services read the same values.
 */
public class SnsConstants extends com.hp.torderio.sns2.SnsConstants {
}
