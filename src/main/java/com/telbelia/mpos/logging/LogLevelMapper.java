/*
 * Holds two fixed lookup tables filled at class load: java.util.logging level values to the
 * one-letter codes printed in log lines, and Android priority numbers 2 to 6 to levels.
 */
package com.telbelia.mpos.logging;

import android.util.SparseArray;

import java.util.logging.Level;

class LogLevelMapper {

    static final SparseArray<Character> levelToChar;
    static final SparseArray<Level> intToLevel;

    static {
        levelToChar = new SparseArray<>(6);
        levelToChar.put(Level.FINER.intValue(), 'V');
        levelToChar.put(Level.FINE.intValue(), 'D');
        levelToChar.put(Level.INFO.intValue(), 'I');
        levelToChar.put(Level.WARNING.intValue(), 'W');
        levelToChar.put(Level.SEVERE.intValue(), 'E');
        levelToChar.put(Level.ALL.intValue(), 'A');

        intToLevel = new SparseArray<>(5);
        // Keys match Android's Log.VERBOSE through Log.ERROR constants.
        intToLevel.put(2, Level.FINER);
        intToLevel.put(3, Level.FINE);
        intToLevel.put(4, Level.INFO);
        intToLevel.put(5, Level.WARNING);
        intToLevel.put(6, Level.SEVERE);
    }

    static char toLogChar(Level level) {
        // Levels not in the table, such as CONFIG or FINEST, give '?'.
        return levelToChar.get(level.intValue(), '?');
    }

}
