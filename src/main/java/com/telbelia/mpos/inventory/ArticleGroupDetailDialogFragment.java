/*
 * Edits or creates an article group's name and colour in an AlertDialog, and saves through the
 * hosting activity, which acts as presenter and model listener. buildDialog inflates the view,
 * restores the chosen colour and builds a 4×5 grid of selectors from COLORS. onResume takes over
 * the OK button, validates the name on every edit and fixes the window width over two posted
 * frames. The presenter is taken from the activity in onStart, and model updates come back through
 * onChanged. Those updates enable or disable OK, or deliver the result and dismiss once the model
 * is idle.
 */
package com.telbelia.mpos.inventory;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

public class ArticleGroupDetailDialogFragment extends AppCompatDialogFragment implements ModelListener<ArticleGroupsState>
{
    /**
     * Twenty entries, one per cell of the 4 rows × 5 columns grid in buildColorGrid, so the grid's
     * index row * 5 + col covers every entry.
     */
    private static final String[] COLORS =
            {"#F44336", "#FFCCBC", "#C2185B", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#5D4037", "#795548", "#9E9E9E", "#607D8B"};

    @BindView(R.id.group_item_name)
    EditText name;
    @BindView(R.id.table_colors)
    TableLayout tableLayout;

    private final Handler handler = new Handler();

    private ArticleGroupItem groupItem;
    private GroupColorSelector[] colorSelectors;
    private String selectedColor;
    /**
     * Index of the checked selector in colorSelectors, used by the click listener to uncheck the
     * previous cell; it stays at its default 0 when selectedColor matches no entry.
     */
    private int selectedColorIndex;
    private Button positiveButton;

    private GroupListView presenter;

    /**
     * Selectors carry their COLORS index as tag, so one listener serves all twenty cells.
     */
    private final View.OnClickListener colorClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int tag = (int) v.getTag();

            // Clicking the already checked cell does nothing, so it cannot be unchecked and one
            // colour is always selected.
            if (tag != selectedColorIndex)
            {
                ((GroupColorSelector) v).setChecked(true);
                // The old cell is unchecked after the new one is checked; when both indices are
                // equal this branch is skipped, so a cell is never checked and unchecked in one
                // click.
                colorSelectors[selectedColorIndex].setChecked(false);
                selectedColorIndex = tag;
                selectedColor = COLORS[tag];
            }
        }
    };

    /**
     * Set on the OK button in onResume in place of the dialog's default handler, so OK does not
     * dismiss by itself; dismissal waits for onChanged to see an idle model.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            presenter.saveGroup(getGroupName(), selectedColor);
        }
    };

    /**
     * A null groupItem leaves "article_group" absent, which buildDialog reads back as null and
     * treats as a new group with the first colour; onDoneAction is handed to the activity's
     * deliverResult when saving finishes.
     */
    public static ArticleGroupDetailDialogFragment newInstance(ArticleGroupItem groupItem, int onDoneAction)
    {
        Bundle args = new Bundle();

        if (groupItem != null)
        {
            args.putParcelable("article_group", groupItem);
        }

        args.putInt("positive_action", onDoneAction);

        ArticleGroupDetailDialogFragment dialogFragment = new ArticleGroupDetailDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    private void setNameText(ArticleGroupItem groupItem)
    {
        if (groupItem != null)
        {
            name.setText(groupItem.getText());
        }
    }

    private AlertDialog getAlertDialog()
    {
        return (AlertDialog) getDialog();
    }

    /**
     * Must run after restoreColorState, since each selector is checked by comparing its colour
     * string with selectedColor.
     */
    private void buildColorGrid()
    {
        this.colorSelectors = new GroupColorSelector[COLORS.length];
        int margin = getResources().getDimensionPixelSize(R.dimen.group_color_margin);

        for (int row = 0; row < 4; row++)
        {
            TableRow tableRow = new TableRow(getActivity());
            for (int col = 0; col < 5; col++)
            {
                int index = row * 5 + col;
                String color = COLORS[index];

                GroupColorSelector colorSelect = new GroupColorSelector(getActivity());
                colorSelect.setTag(index);
                colorSelect.setOnClickListener(colorClickListener);

                // Plain string equality, so the stored colour must use the same case and format as
                // the COLORS entries to be shown as checked.
                if (color.equals(selectedColor))
                {
                    colorSelect.setChecked(true);
                    selectedColorIndex = index;
                }

                colorSelectors[index] = colorSelect;

                colorSelect.setBackground(Color.parseColor(color));
                // Width and height both use group_color_height, giving square cells, and weight 1
                // spreads the five cells across the row.
                TableRow.LayoutParams params = new TableRow.LayoutParams(getResources().getDimensionPixelSize(R.dimen.group_color_height), getResources().getDimensionPixelSize(R.dimen.group_color_height), 1f);
                params.setMargins(margin, margin, margin, margin);
                tableRow.addView(colorSelect, params);
            }

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            tableLayout.addView(tableRow, layoutParams);
        }
    }

    /**
     * Trimmed, so a name made only of spaces counts as empty in onChanged, while the watcher
     * passes the untrimmed text to validateGroupName, which validates it.
     */
    private String getGroupName()
    {
        return name.getText().toString().trim();
    }

    /**
     * Restored state wins over the group's own colour, so a rotation keeps the user's unsaved
     * choice.
     */
    private void restoreColorState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Both values are written in onSaveInstanceState(Bundle). The index is needed so the next click unchecks
            // the right selector.
            selectedColor = savedInstanceState.getString("selected_color");
            selectedColorIndex = savedInstanceState.getInt("selected_color_index");
        }
        else
        {
            // A new group starts with the first palette colour; an existing group keeps its stored
            // colour even if the palette lacks it.
            selectedColor = groupItem == null ? COLORS[0] : groupItem.getColor();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AlertDialog dialog = getAlertDialog();
        // The AlertDialog's buttons only exist once the dialog is shown, which is why the button
        // is fetched here rather than in buildDialog.
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(saveClickListener);

        final TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                presenter.validateGroupName(s.toString());
            }
        };

        name.addTextChangedListener(watcher);
        // Runs validation once for the current text, for example a prefilled group name, so the OK
        // button state is right before the user types.
        watcher.afterTextChanged(name.getText());
        AlertDialog adb = dialog;

        // Posted so the layout has been measured; the first pass sets the window width to the
        // measured width w of layout_correction_width.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final int w = adb.findViewById(R.id.layout_correction_width).getWidth();
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(adb.getWindow().getAttributes());
                params.width = w;
                adb.getWindow().setAttributes(params);

                //Next loop
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final int newWidth = adb.findViewById(R.id.layout_correction_width).getWidth();
                        // The second pass measures again after the resize; if w was 600 and the
                        // view now measures 560, diff is 40 and the window becomes 640 so the
                        // inner view gets back to about 600.
                        int diff = w - newWidth;

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(adb.getWindow().getAttributes());
                        params.width = w + diff;
                        adb.getWindow().setAttributes(params);
                    }
                });
            }
        });

        // Paired with removeListener in onDestroyView.
        presenter.addListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return buildDialog(savedInstanceState);
    }

    @Override
    public void onChanged(ArticleGroupsState model)
    {
        // An idle model means the save has completed: the stored action goes to the activity,
        // which must implement ResultCallback, and the dialog closes.
        if (model.isIdle())
        {
            ((ResultCallback) getActivity()).deliverResult(getArguments().getInt("positive_action"));
            dismiss();
        }
        else
        {
            // Uses the trimmed name, so "   " takes the empty branch and keeps OK disabled
            // whatever the model reports.
            if (!StringUtils.isEmpty(getGroupName()))
            {
                positiveButton.setEnabled(model.isNameValid());
            }
            else if (StringUtils.isEmpty(getGroupName()))
            {
                // The error text comes from the model, which validateGroupName has just been given
                // the untrimmed text.
                name.setError(model.getErrorMessage());
                positiveButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        presenter = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The activity must implement GroupListView; assigned here, before onResume, which
        // registers with it and wires the save button.
        presenter = (GroupListView) getActivity();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Relies on presenter still being set, since onDestroyView runs before onDetach.
        presenter.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("selected_color", selectedColor);
        outState.putInt("selected_color_index", selectedColorIndex);
    }

    /**
     * Reads the group from arguments only once, so a groupItem already set on this instance is
     * reused on a later call.
     */
    public AppCompatDialog buildDialog(Bundle savedInstanceState)
    {
        if (groupItem == null)
        {
            groupItem = getArguments().getParcelable("article_group");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.category);
        // A null listener is given here because onResume replaces the button's click handling with
        // saveClickListener.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        View view = getActivity().getLayoutInflater().inflate(R.layout.article_group_detail, null);
        // Binding must come before restoreColorState and buildColorGrid, which use tableLayout and
        // name.
        ButterKnife.bind(this, view);

        restoreColorState(savedInstanceState);
        buildColorGrid();

        // Caps the group name at 100 characters; setNameText runs after the filter, so a longer
        // stored name is cut to 100 too.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        setNameText(groupItem);

        builder.setView(view);

        return builder.create();
    }
}
