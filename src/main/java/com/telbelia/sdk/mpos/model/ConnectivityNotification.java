package com.telbelia.sdk.mpos.model;

/**
 * Holds the title, text and channel settings for a connectivity notification, plus an enabled
 * flag. It is built by chaining setters that each return the same instance, for example new
 * ConnectivityNotification().setEnabled(true).setChannelId(id). Getters return whatever was last
 * set.
 */
public class ConnectivityNotification {

    /**
     * None of the four strings has a default, so each stays null until its setter is called.
     */
    private String contentTitle;
    private String contentText;
    private String channelId;
    private String channelName;

    /** Defaults to false */
    private boolean enabled = false;

    /**
     * Like every setter here, it stores the value without checking it, so null or empty strings
     * are kept as given.
     */
    public ConnectivityNotification setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    /**
     * Set whether the notification is enabled.
     * Default is false.
     *
     * @param enabled enabled or not
     * @return this instance
     */
    public ConnectivityNotification setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public ConnectivityNotification setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public ConnectivityNotification setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public String getContentText() {
        return contentText;
    }

    public ConnectivityNotification setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "ConnectivityNotification{" +
                "contentTitle='" + contentTitle + '\'' +
                ", contentText='" + contentText + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
