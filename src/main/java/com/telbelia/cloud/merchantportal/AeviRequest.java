/*
 * Declares no members; it only marks types meant as request payloads.
 */
package com.telbelia.cloud.merchantportal;

interface AeviRequest {

}
