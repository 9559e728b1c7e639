/*
 * A response with no content; the protected constructor limits creation to this package and to
 * subclasses.
 */
package com.telbelia.cloud.merchantportal;

public class IdmEmptyResponse implements IdmResponse
{
    protected IdmEmptyResponse()
    {

    }

    @Override
    public String toString()
    {
        return "IdmEmptyResponse{}";
    }
}
