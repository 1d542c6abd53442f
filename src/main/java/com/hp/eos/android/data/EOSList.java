package com.hp.eos.android.data;

import java.util.ArrayList;

/**
 * A list shared between the framework and scripts; a Lua array (keys 1..n) arrives as one.
 */
public class EOSList extends ArrayList<Object> {
}
