/*
 * Marker for response payload types; extending Serializable lets implementations go through Java
 * serialization.
 */
package com.telbelia.cloud.merchantportal;

import java.io.Serializable;

public interface AeviResponse extends Serializable {

}
