/*
 * Wraps one required configuration name as a request whose only value, returned by getValue, is
 * that name.
 */
package com.telbelia.cloud.merchantportal;

@SuppressWarnings( "WeakerAccess" )
class GetConfigurationRequest implements AeviRequest, OnlyStringRequest
{
    private final String configurationName;

    public GetConfigurationRequest(String configurationName)
    {
        // Objects.requireNonNull runs before the assignment, so a null name stops construction
        // with the given message.
        Objects.requireNonNull(configurationName, "configurationName == null");
        this.configurationName = configurationName;
    }

    @Override
    public String getValue()
    {
        return configurationName;
    }

    @Override
    public String toString()
    {
        // The label reads ConfigurationRequest, not the class name.
        return "ConfigurationRequest{" +
                "configurationName='" + configurationName + '\'' +
                '}';
    }
}
