package com.telbelia.cloud.merchantportal;

/**
 * One event of the page returned by secured/event/list; it carries the fields of a single event.
 */
public class Transaction extends EventResponse {
}
