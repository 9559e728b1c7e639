/*
 * Plain mutable holder for two variable-symbol edit fields, an enabled flag and a length range.
 */
package com.telbelia.mpos.profile;

import com.telbelia.mpos.overview.VariableSymbolEditText;

public class VariableSymbolViews {

    public boolean enabled;
    public VariableSymbolEditText primaryEditText;
    public VariableSymbolEditText secondaryEditText;
    public int minLength;
    public int maxLength;


}
