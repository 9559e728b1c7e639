/*
 * Public marker interface with no members, implemented by IdmEmptyResponse.
 */
package com.telbelia.cloud.merchantportal;

public interface IdmResponse
{
}
