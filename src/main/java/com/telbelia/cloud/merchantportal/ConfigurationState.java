/*
 * Lists the three configuration states that ConfigurationStateResponse carries, matched by exact
 * constant name.
 */
package com.telbelia.cloud.merchantportal;

public enum ConfigurationState {

    OLD_AT_CLIENT,

    OLD_AT_SERVER,

    LATEST
}
