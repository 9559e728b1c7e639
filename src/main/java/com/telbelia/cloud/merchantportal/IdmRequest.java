/*
 * Marker interface with no members, visible only within this package.
 */
package com.telbelia.cloud.merchantportal;

interface IdmRequest
{
}
