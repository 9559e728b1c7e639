/*
 * Declares a checked exception that adds nothing to Exception.
 */
package com.telbelia.mpos.payment.card;

class CouldNotSaveSignature extends Exception {}
