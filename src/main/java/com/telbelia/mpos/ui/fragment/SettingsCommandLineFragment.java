/*
 * Settings screen where a typed command turns on a named option kept by the CommandLineCheats
 * singleton, and where active options are listed in a RecyclerView and can be removed. onCreate
 * loads the active list, onCreateView binds views and builds the list, onEnterCommandClick checks
 * and enables a command, and onRemove disables one. Turning any of the three PMG commands on or
 * off rewrites the host connection preferences from a PmgEnvironment. While one PMG command is on,
 * this screen refuses another. The "no active commands" label fades in whenever the list is empty.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.telbelia.mpos.adapter.CommandLineCheatAdapter;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.model.ActiveCommand;
import com.telbelia.mpos.util.PmgEnvironment;
import com.telbelia.mpos.util.StringUtils;

import java.util.List;

import securetrading.mpos.trust.R;

public class SettingsCommandLineFragment extends TitledFragment implements CommandLineCheatAdapter.CheatRemovedListener {

    public static final String TAG = SettingsCommandLineFragment.class.getSimpleName();
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.lbl_no_active_command) TextView lblNoActiveCommands;
    @BindView(R.id.input_command_propt) EditText inputCommandPrompt;
    @BindView(R.id.btn_enter_command) Button confirmButton;
    CommandLineCheatAdapter adapter;
    /**
     * The same list is given to the adapter in setupRecyclerView, so adding or removing here
     * changes the adapter's data.
     */
    List<ActiveCommand> commands;
    private Unbinder unbinder;
    private CommandLineCheats commandLineHelper;

    @Override
    public int getTitleResId() {
        return R.string.settings_command_line;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_command_line, container, false);
        unbinder = ButterKnife.bind(this, view);
        setupRecyclerView();
        return view;
    }

    private void setNoActiveCommandsVisible(boolean visible) {
        // Showing fades to alpha 1 over 500 ms; hiding sets alpha 0 with zero duration, so it
        // vanishes at once.
        ViewPropertyAnimator anim = visible ? lblNoActiveCommands.animate().alpha(1) : lblNoActiveCommands.animate().alpha(0);
        anim.setDuration(visible ? 500 : 0);
    }
    @Override
    public void onRemove(ActiveCommand removedActiveCommand) {
        // Upper-cased to match onEnterCommandClick, which enables commands in upper case. The list
        // entry is removed only if the helper still reports the command enabled; the label is
        // refreshed either way.
        String commandName = removedActiveCommand.getCommand().toUpperCase();
        if (commandLineHelper.isCheatEnabled(commandName)) {
            commandLineHelper.setCheat(commandName, false);
            commands.remove(removedActiveCommand);

            // applyPmgEnvironment works from the flags that remain, so with no PMG flag left it
            // writes the build type's default environment.
            if (commandName.equalsIgnoreCase("PMGUAT") ||
                    commandName.equalsIgnoreCase("PMGDEMO") ||
                    commandName.equalsIgnoreCase("PMGDEMO2")) {
                applyPmgEnvironment();
            }
        }

        setNoActiveCommandsVisible(commands.isEmpty());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before onCreateView, because setupRecyclerView builds the adapter from
        // commands.
        loadCommands();
    }

    private void loadCommands() {
        commandLineHelper = CommandLineCheats.getInstance();
        commands = commandLineHelper.getActiveCheats();
    }

    @OnClick(R.id.btn_enter_command)
    public void onEnterCommandClick() {
        // Trimmed and upper-cased, so " pmguat " and "PMGUAT" are the same command.
        String text = inputCommandPrompt.getText().toString().trim().toUpperCase();

        // Checked before the empty test and the lookup, so entering CRASH throws a
        // RuntimeException at once.
        if ("CRASH".equals(text)) {
            throw new RuntimeException("Test Crash");
        }
        if (!StringUtils.isEmpty(text)) {
            hideKeyboard();
            // Unknown text and an already active command each set a different error on the field.
            // Only a known, inactive command that rejectExcludedCommand lets through is enabled.
            if (commandLineHelper.isKnownCheat(text)) {

                if (!commandLineHelper.isCheatEnabled(text)) {
                    if (!rejectExcludedCommand(text)) {
                        commandLineHelper.setCheat(text, true);
                        // The command is appended at the end, which matches
                        // notifyItemInserted(size - 1).
                        commands.add(new ActiveCommand(text, commandLineHelper.getCheatTitle(text)));
                        adapter.notifyItemInserted(commands.size() - 1); // Add at the end
                        // The input is cleared only on success, so after an error the text stays
                        // for editing.
                        inputCommandPrompt.getText().clear();

                        if (text.equalsIgnoreCase("PMGUAT") ||
                                text.equalsIgnoreCase("PMGDEMO") ||
                                text.equalsIgnoreCase("PMGDEMO2")) {
                            applyPmgEnvironment();
                        }
                    }
                } else {
                    inputCommandPrompt.setError(getString(R.string.command_line_command_already_active));
                }
            } else {
                inputCommandPrompt.setError(getString(R.string.command_line_unknown_command));
            }
        }

        // Runs on every click, including empty input.
        setNoActiveCommandsVisible(commands.isEmpty());
    }

    private boolean rejectExcludedCommand(final String commandName) {
        // Any command containing PMG is refused while one of the three PMG flags is on, and the
        // error names the active one. Example: PMGUAT is on and PMGDEMO is typed, so the error
        // names PMGUAT, the method returns true and nothing is enabled.
        if (commandName.toUpperCase().contains("PMG")) {
            String sEnvironmentName;
            if (commandLineHelper.isPmgUatEnabled()) {
                sEnvironmentName = "PMGUAT";
            } else if (commandLineHelper.isPmgDemoEnabled()) {
                sEnvironmentName = "PMGDEMO";
            } else if (commandLineHelper.isPmgDemo2Enabled()) {
                sEnvironmentName = "PMGDEMO2";
            } else {
                return false;
            }
            inputCommandPrompt.setError(
                    String.format(getString(R.string.command_line_excluded_command), sEnvironmentName));
            return true;
        }
        return false;
    }

    private void applyPmgEnvironment() {
        PmgEnvironment environment;

        // If more than one flag is set, PMGDEMO wins over PMGDEMO2, which wins over PMGUAT.
        // Example: demo off and demo2 on gives AEVI_DEMO_2.
        if (commandLineHelper.isPmgUatEnabled() || commandLineHelper.isPmgDemoEnabled() ||
                commandLineHelper.isPmgDemo2Enabled()) {
            if (commandLineHelper.isPmgDemoEnabled()) {
                environment = PmgEnvironment.AEVI_DEMO;
            } else if (commandLineHelper.isPmgDemo2Enabled()) {
                environment = PmgEnvironment.AEVI_DEMO_2;
            } else {
                environment = PmgEnvironment.UAT_TEST;
            }
        } else {
            environment = SmartPosApp.getProfile().buildType.defaultPmgEnvironment;
        }

        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(SmartPosApp.getContext()).edit();
        preferences.putString("prefPmgEnvironment", environment.name());
        // ips[0] becomes the main host and ips[1], if present, the backup. Example: with one
        // address the backup is the empty string. ips must not be empty.
        preferences.putString("prefHostAddress", environment.ips[0]);
        preferences.putString("prefHostAddressBackup", environment.ips.length > 1 ? environment.ips[1] : "");
        preferences.putString("prefHostPort", String.valueOf(environment.port));
        preferences.putBoolean("prefHostSsl", environment.tls);
        preferences.putString("prefServerCertificate", environment.getEnvironmentName());
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.apply();

    }

    private void setupRecyclerView() {
        // The font is loaded from assets each time the view is built; this needs an attached
        // activity.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        confirmButton.setTypeface(typeface);

        adapter = new CommandLineCheatAdapter(commands, this);
        // Returning true lets the item animator run predictive animations for inserts and
        // removals.
        LinearLayoutManager layoutManager = new LinearLayoutManager(SmartPosApp.getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Sets the label's first state from the loaded list.
        setNoActiveCommandsVisible(commands.isEmpty());
    }

    private void hideKeyboard() {
        // Uses the focused view's window token when there is one; otherwise a new View is created
        // so the call has a view to read from.
        View hack = getActivity().getCurrentFocus();
        hack = hack == null ? new View(getActivity()) : hack;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(hack.getWindowToken(), 0);
    }
}
