/*
 * Two actions, ADD and REMOVE, with no behavior of their own.
 */
package com.telbelia.mpos.wizard;

public enum ScenarioBlacklist {
    ADD, REMOVE
}
