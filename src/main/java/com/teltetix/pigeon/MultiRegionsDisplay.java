/*
 * A read-only view of the split-screen layout that PigeonClient records from answers and
 * notifications.
 */
package com.teltetix.pigeon;

/**
 * The projector's split screen as last granted or announced: 0 regions when none is known, else
 * 1, 2 or 4 regions with a 1-based position.
 */
public interface MultiRegionsDisplay {
    int getNumberOfRegions();

    int getPosition();
}
