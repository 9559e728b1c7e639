package com.telbelia.mpos.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.ActiveCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import securetrading.mpos.trust.R;

/**
 * Helper class providing cheats.
 * <p/>
 * The class is Singleton, so you need to call getInstance() to obtain the instance.
 */
public class CommandLineCheats {

    private static CommandLineCheats instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    // names of available cheats (please keep in UPPERCASE)
    private String[] cheatNames = {
            "RECUNK",
            "TESCO",
            "PRESALES",
            "PMGUAT",
            "PMGDEMO",
            "PMGDEMO2",
            "QRFIX"
    };

    /**
     * Private constructor, so that nobody can directly instantiate this class.
     */
    private CommandLineCheats() {
        // Every cheat lives in this one private preference file. getActiveCheats and
        // getActiveCheatsKey read all of its entries, so any true value stored here counts as an
        // active cheat.
        prefs = SmartPosApp.getContext().getSharedPreferences("commandLineCheats_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Singleton static factory method.
     *
     * @return instance of CommandLineCheats class
     */
    public static CommandLineCheats getInstance() {
        if (instance == null) {
            instance = new CommandLineCheats();
        }
        return instance;
    }

    /**
     * Turn cheat ON or OFF.
     *
     * @param cheatName The name of a cheat (please keep in UPPERCASE)
     * @param cheatOn   The new state of the cheat
     */
    public void setCheat(String cheatName, boolean cheatOn) {
        // apply updates the in-memory preferences at once and writes to disk later, so the report
        // below already sees the new value.
        editor = prefs.edit();
        editor.putBoolean(cheatName, cheatOn);
        editor.apply();
        // Each toggle reports the whole active set, not only the changed cheat.
        getInstance().reportActivatedCheats();
    }

    /**
     * Method to check if entry command is a valid one.
     *
     * @param cmd command
     * @return true if cheat is known by us, false if not
     */
    public boolean isKnownCheat(String cmd) {
        // Matching is case-sensitive: "recunk" is not known, so callers must upper-case the input.
        for (String name : cheatNames) {
            if (name.equals(cmd)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecunkEnabled() {
        return prefs.getBoolean("RECUNK", false);
    }

    /**
     * Get state of a cheat.
     *
     * @param cheatName The name of a cheat (please keep in UPPERCASE)
     * @return true if cheat is ON, false if it is OFF
     */
    public boolean isCheatEnabled(String cheatName) {
        return prefs.getBoolean(cheatName, false);
    }

    /**
     * Get desired title of a cheat. Used also for enable/disable cheat dialog text
     *
     * @param cheatName The name of a cheat (please keep in UPPERCASE)
     * @return String. It can be "" if cheat is invalid
     */
    public String getCheatTitle(String cheatName) {
        Context context = SmartPosApp.getContext();
        // A null name throws NullPointerException from the String switch. Unknown names give "".
        // PMGDEMO and PMGDEMO2 share one title.
        switch (cheatName) {
            case "RECUNK":
                return context.getString(R.string.command_line_command_recunk);
            case "TESCO":
                return context.getString(R.string.command_line_command_tesco);
            case "PRESALES":
                return context.getString(R.string.command_line_command_presales);
            case "PMGUAT":
                return context.getString(R.string.command_line_command_pmguat);
            case "PMGDEMO":
            case "PMGDEMO2":
                return context.getString(R.string.command_line_command_pmgdemo);
            case "QRFIX":
                return context.getString(R.string.command_line_command_qrfix);
            default:
                return "";
        }
    }

    public boolean isRetailCheatEnabled() {
        return prefs.getBoolean("TESCO", false);
    }

    public boolean isPresalesEnabled() {
        return prefs.getBoolean("PRESALES", false);
    }

    public boolean isPmgUatEnabled() {
        return prefs.getBoolean("PMGUAT", false);
    }

    public boolean isPmgDemoEnabled() {
        return prefs.getBoolean("PMGDEMO", false);
    }

    public boolean isPmgDemo2Enabled() {
        return prefs.getBoolean("PMGDEMO2", false);
    }

    public boolean isQrFixEnabled() {
        return prefs.getBoolean("QRFIX", false);
    }

    /**
     * Clears all three PMG cheats in a single edit. Unlike setCheat, this does not report to
     * analytics.
     */
    public void disablePmgCheats() {
        editor = prefs.edit();
        editor.putBoolean("PMGUAT", false);
        editor.putBoolean("PMGDEMO", false);
        editor.putBoolean("PMGDEMO2", false);
        editor.apply();
    }

    /**
     * Get active cheats.
     *
     * @return list of active cheats
     */
    public List<ActiveCommand> getActiveCheats() {
        List<ActiveCommand> activeCheats = new ArrayList<>();
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // True only when the value's text is "true", ignoring case, so non-boolean entries
            // count as off.
            if (Boolean.valueOf(entry.getValue().toString())) {
                // Keys are upper-cased so the title lookup hits the upper-case switch cases.
                activeCheats.add(new ActiveCommand(entry.getKey().toUpperCase(), getCheatTitle(entry.getKey().toUpperCase())));
            }
        }
        return activeCheats;
    }

    /**
     * Report to Analytics list of active cheats.
     */
    public void reportActivatedCheats() {
        GoogleAnalyticsEvents.logEvent("activated_cheats", getInstance().getActiveCheatsKey());
    }

    /**
     * Get list of active cheats in a String format.
     *
     * @return cheats key as a String, i.e. RECUNK|PMGDEMO
     */
    public String getActiveCheatsKey() {
        // With RECUNK and PMGDEMO on, this gives "RECUNK|PMGDEMO"; with none on, it gives "". The
        // order follows getAll's map iteration, which is not guaranteed.
        StringBuilder strBuilder = new StringBuilder();
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (Boolean.valueOf(entry.getValue().toString())) {
                strBuilder.append(entry.getKey().toUpperCase());
                strBuilder.append("|");
            }
        }

        // Guard needed because an empty builder would fail on deleteCharAt(-1).
        if (strBuilder.length() != 0) {
            strBuilder.deleteCharAt(strBuilder.length() - 1); // remove last "|"
        }

        return strBuilder.toString();
    }

}
