/*
 * Empty event the KNZ synchronization service posts after each run.
 */
package com.telbelia.mpos.kooperativa;

public class KnzMarker {
}
