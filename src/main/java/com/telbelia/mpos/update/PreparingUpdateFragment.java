/*
 * Renders the update progress screen from UpdateState values pushed by the hosting activity, which
 * must implement UpdateView. onAttach stores the activity as host. onCreateView binds the views
 * and registers the fragment as a listener, each onChanged call redraws the spinner, headline,
 * message and buttons, and onDestroyView unregisters it again. Each visible button carries its
 * action id in its view tag, and a click hands that id back to host.performButtonAction.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;

import securetrading.mpos.trust.R;

public class PreparingUpdateFragment extends TitledFragment implements ModelListener<UpdateState> {

    @BindView(R.id.progressBar)
    View progressBar;
    @BindView(R.id.headline)
    TextView headline;
    @BindView(butterknife.R.id.text)
    TextView message;
    @BindView(R.id.buttons_layout)
    View buttonsLayout;
    @BindView(R.id.btn_one)
    TextView leftButton;
    @BindView(R.id.btn_two)
    TextView rightButton;

    /**
     * The activity set in onAttach; it is null after onDetach, so it is only usable between those
     * two callbacks.
     */
    private UpdateView host;

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_terminal_update;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_please_wait, container, false);
        ButterKnife.bind(this, view);
        // Registration comes after ButterKnife.bind because onChanged writes to the bound
        // views. host is already set here because the framework calls onAttach before
        // onCreateView.
        host.addListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement UpdateView.
        host = (UpdateView) context;
    }

    @Override
    public void onChanged(UpdateState state) {
        // While the method choice is showing, the views keep whatever the previous state drew.
        if (state.isSelectingUpdateMethod()) {
            return;
        }

        progressBar.setVisibility(state.isWaitingForTerminal() ? View.VISIBLE : View.GONE);

        String headlineString = state.getTitle();
        // getTitle must not return null. An empty headline collapses the view instead of
        // leaving a blank line.
        headline.setVisibility(headlineString.isEmpty() ? View.GONE : View.VISIBLE);
        headline.setText(headlineString);
        message.setText(state.getDescription());

        buttonsLayout.setVisibility(state.hasButtons() ? View.VISIBLE : View.GONE);

        // Per-button settings are only refreshed when buttons exist; with none, the whole layout
        // is hidden and the buttons keep their old text and tags.
        if (state.hasButtons()) {
            ButtonState buttonState = state.getButtons();
            leftButton.setVisibility(buttonState.hasLeftButton() ? View.VISIBLE : View.GONE);
            if (buttonState.hasLeftButton()) {
                leftButton.setText(buttonState.getLeftButtonText());
                // The tag carries the action passed to the host when the button is clicked
                leftButton.setTag(buttonState.getLeftButtonAction());
            }
            rightButton.setVisibility(buttonState.hasRightButton() ? View.VISIBLE : View.GONE);
            if (buttonState.hasRightButton()) {
                rightButton.setText(buttonState.getRightButtonText());
                rightButton.setTag(buttonState.getRightButtonAction());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so each created view is registered once and
        // onChanged stops writing to views once they are torn down.
        host.removeListener(this);
    }

    @OnClick({R.id.btn_one, R.id.btn_two})
    public void onButtonClick(View view) {
        // The tag holds the boxed int stored in onChanged for whichever button was pressed.
        int resId = (int) view.getTag();
        host.performButtonAction(resId);
    }
}
