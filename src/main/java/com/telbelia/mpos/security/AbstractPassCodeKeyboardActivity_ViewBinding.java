/*
 * Binds the passcode keypad layout to an AbstractPassCodeKeyboardActivity. The constructor looks
 * up four pin fields, the message text, the progress view and eleven buttons in the source view,
 * stores the fields on the target and wires the buttons to its handlers. The erase button calls
 * onEraseClicked, and all ten digit buttons call onNumberClicked, which receives the clicked view
 * to tell the digits apart. The button views are kept here only so unbind can remove their
 * listeners. unbind undoes the binding once, and a second call throws.
 */
package com.telbelia.mpos.security;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class AbstractPassCodeKeyboardActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private AbstractPassCodeKeyboardActivity target;

  private View eraseButton;

  private View number0Button;

  private View number1Button;

  private View number2Button;

  private View number3Button;

  private View number4Button;

  private View number5Button;

  private View number6Button;

  private View number7Button;

  private View number8Button;

  private View number9Button;

  public AbstractPassCodeKeyboardActivity_ViewBinding(AbstractPassCodeKeyboardActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing from the layout or the view has a
    // different type. The description string names the field in that error.
    target.pinCodeField1 = Utils.findRequiredViewAsType(source, R.id.pincode_1, "field 'pinCodeField1'", EditText.class);
    target.pinCodeField2 = Utils.findRequiredViewAsType(source, R.id.pincode_2, "field 'pinCodeField2'", EditText.class);
    target.pinCodeField3 = Utils.findRequiredViewAsType(source, R.id.pincode_3, "field 'pinCodeField3'", EditText.class);
    target.pinCodeField4 = Utils.findRequiredViewAsType(source, R.id.pincode_4, "field 'pinCodeField4'", EditText.class);
    target.topMessage = Utils.findRequiredViewAsType(source, R.id.top_message, "field 'topMessage'", TextView.class);
    // The progress view is bound as a plain View, so any widget type under that id is accepted.
    target.progress = Utils.findRequiredView(source, R.id.progressBar, "field 'progress'");
    view = Utils.findRequiredView(source, R.id.button_erase, "method 'onEraseClicked'");
    eraseButton = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled on
    // the main thread. Its enabled flag is shared by all such listeners, so two keys tapped at
    // once register only the first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onEraseClicked(clickedView);
      }
    });
    // Each digit button uses the same handler, and the clicked view is passed so the target can
    // read which digit was pressed.
    view = Utils.findRequiredView(source, R.id.button0, "method 'onNumberClicked'");
    number0Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button1, "method 'onNumberClicked'");
    number1Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button2, "method 'onNumberClicked'");
    number2Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button3, "method 'onNumberClicked'");
    number3Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button4, "method 'onNumberClicked'");
    number4Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button5, "method 'onNumberClicked'");
    number5Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button6, "method 'onNumberClicked'");
    number6Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button7, "method 'onNumberClicked'");
    number7Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button8, "method 'onNumberClicked'");
    number8Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button9, "method 'onNumberClicked'");
    number9Button = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNumberClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied locally so the field can be cleared before the views are released. Any
    // later unbind then hits the null check and throws.
    AbstractPassCodeKeyboardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these references stops the activity from holding onto views after the binding is
    // released.
    target.pinCodeField1 = null;
    target.pinCodeField2 = null;
    target.pinCodeField3 = null;
    target.pinCodeField4 = null;
    target.topMessage = null;
    target.progress = null;

    // The anonymous listeners captured the constructor's target, so they are removed explicitly.
    // Otherwise clicks would still reach the activity after unbind.
    eraseButton.setOnClickListener(null);
    eraseButton = null;
    number0Button.setOnClickListener(null);
    number0Button = null;
    number1Button.setOnClickListener(null);
    number1Button = null;
    number2Button.setOnClickListener(null);
    number2Button = null;
    number3Button.setOnClickListener(null);
    number3Button = null;
    number4Button.setOnClickListener(null);
    number4Button = null;
    number5Button.setOnClickListener(null);
    number5Button = null;
    number6Button.setOnClickListener(null);
    number6Button = null;
    number7Button.setOnClickListener(null);
    number7Button = null;
    number8Button.setOnClickListener(null);
    number8Button = null;
    number9Button.setOnClickListener(null);
    number9Button = null;
  }
}
