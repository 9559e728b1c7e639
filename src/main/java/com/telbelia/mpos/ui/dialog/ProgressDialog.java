/*
 * An AlertDialog that shows either a spinner with a message or, in horizontal style, a bar with
 * count and percent labels. Setters called before onCreate inflates the layout store their values
 * in fields, and onCreate replays them once the views exist. After that, setters go straight to
 * the ProgressBar. In horizontal style, each change queues at most one Handler message, and that
 * message refreshes the labels from the bar.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import securetrading.mpos.trust.R;

/**
 * Much like the standard Android ProgressDialog.
 */
public class ProgressDialog extends androidx.appcompat.app.AlertDialog {

    /**
     * Null until onCreate; most setters use it to decide whether to apply a value now or cache it.
     */
    private ProgressBar progressBar;
    private TextView progressNumber;
    private TextView progressPercent;
    private TextView messageView;
    private String progressFormat;
    private NumberFormat percentFormat;
    /**
     * Default style of progress dialog
     */
    private static final int STYLE_SPINNER = 0;

    /**
     * Progress bar style of progress dialog
     */
    private static final int STYLE_HORIZONTAL = 1;

    /**
     * Selects the layout in onCreate and controls whether notifyUpdate queues label refreshes.
     */
    private int style = STYLE_SPINNER;

    private int max;
    private int progress;
    private int secondaryProgress;
    /**
     * Summed across calls made before the bar exists, so several increments add up; they are
     * replayed in onCreate.
     */
    private int pendingProgressIncrement;
    private int pendingSecondaryIncrement;
    private Drawable progressDrawable;
    private Drawable indeterminateDrawable;
    /**
     * Holds a message passed to setMessage before the views exist, so onCreate can replay it.
     */
    private CharSequence title;
    private boolean indeterminate;
    /**
     * True between onStart and onStop; setProgress applies directly only while it is true,
     * otherwise it caches the value.
     */
    private boolean started;
    private Handler progressHandler;

    public ProgressDialog(Context context) {
        super(context);
        initFormats();
    }

    private void initFormats() {
        // Formats progress and max, for example progress 3 and max 10 become "3/10".
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        // Percent with no decimals, for example 0.25 formats as "25%" in an English locale.
        percentFormat.setMaximumFractionDigits(0);
    }

    private void notifyUpdate() {
        if (style == STYLE_HORIZONTAL) {
            // Skips sending if a refresh is already queued, so a burst of changes produces a
            // single label update.
            if (progressHandler != null && !progressHandler.hasMessages(0)) {
                progressHandler.sendEmptyMessage(0);
            }
        }
    }

    public void setProgressDrawable(Drawable drawable) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(drawable);
        } else {
            progressDrawable = drawable;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // Horizontal style uses the AlertDialog's own message area, while the spinner layout has
        // its own message view.
        if (progressBar != null) {
            if (style == STYLE_HORIZONTAL) {
                super.setMessage(message);
            } else {
                messageView.setText(message);
            }
        } else {
            title = message;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            indeterminateDrawable = d;
        }
    }

    public void setProgress(int value) {
        if (started) {
            progressBar.setProgress(value);
            notifyUpdate();
        } else {
            progress = value;
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            notifyUpdate();
        } else {
            this.secondaryProgress = secondaryProgress;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            notifyUpdate();
        } else {
            this.max = max;
        }
    }

    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            notifyUpdate();
        } else {
            pendingProgressIncrement += diff;
        }
    }

    public void incrementSecondaryProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            notifyUpdate();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (style == STYLE_HORIZONTAL) {
            // Created during onCreate, so it is bound to the looper of the thread creating the
            // dialog; label updates run there.
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Update the number and percent
                    int progress = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (progressFormat != null) {
                        String format = progressFormat;
                        progressNumber.setText(String.format(format, progress, max));
                    } else {
                        progressNumber.setText("");
                    }
                    if (percentFormat != null) {
                        // Done in double, so max 0 gives NaN or infinity rather than throwing. For
                        // example, progress 3 of 12 gives 0.25, shown as "25%".
                        double percent = (double) progress / (double) max;
                        SpannableString tmp = new SpannableString(percentFormat.format(percent));
                        tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        progressPercent.setText(tmp);
                    } else {
                        progressPercent.setText("");
                    }
                }
            };

            view = inflater.inflate(R.layout.alert_dialog_progress, null);
            progressBar = view.findViewById(R.id.progress);
            progressNumber = view.findViewById(R.id.progress_number);
            progressPercent = view.findViewById(R.id.progress_percent);
        } else {
            view = inflater.inflate(R.layout.progress_dialog, null);
            progressBar = view.findViewById(R.id.progress);
            messageView = view.findViewById(R.id.message);
        }
        setView(view);
        // Replays the values cached before inflation. progressBar is now set, so the other setters
        // apply to it directly. Only positive values are replayed, so a cached 0 or negative value
        // is skipped.
        if (max > 0) {
            setMax(max);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (secondaryProgress > 0) {
            setSecondaryProgress(secondaryProgress);
        }
        if (pendingProgressIncrement > 0) {
            incrementProgressBy(pendingProgressIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgressBy(pendingSecondaryIncrement);
        }
        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }
        if (indeterminateDrawable != null) {
            setIndeterminateDrawable(indeterminateDrawable);
        }
        if (title != null) {
            setMessage(title);
        }
        // Applied unconditionally, so a cached false also reaches the bar.
        setIndeterminate(indeterminate);
        notifyUpdate();
        // Called after setView, since AlertDialog installs its content view during its own
        // onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }
}
