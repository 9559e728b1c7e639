/*
 * Formats a string resource with arguments into display text.
 */
package com.telbelia.mpos.overview;

interface StringFormatter {

  CharSequence formatString(int resId, Object... formatArgs);
}
