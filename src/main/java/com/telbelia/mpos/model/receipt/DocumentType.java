/*
 * Document kinds with integer codes; sale is the only one.
 */
package com.telbelia.mpos.model.receipt;

public enum DocumentType {
  SALE(0x00);

  public final int value;

  DocumentType(int value) {
    this.value = value;
  }
}
