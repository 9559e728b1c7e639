/*
 * Declares an empty package-private class with no members.
 */
package com.telbelia.mpos.settings.cards.activation;

class EmptyPlaceholder {
}
