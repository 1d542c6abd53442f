package com.hp.eos.android.service;

/**
 * A service that scripts fetch by name from the {@link ESRegistry}.
 */
public interface IService {

    /** True when one instance serves every lookup; false for a new instance per lookup. */
    default boolean singleton() {
        // One cached instance unless overridden to return false.
        return true;
    }
}
