/*
 * Connects ContactView's annotated fields to the views found by id in the inflated layout, and
 * clears them again on unbind. ButterKnife.bind(this) in ContactView leads here. Each lookup
 * throws an exception naming the field when its id is missing or the view has another type, so the
 * layout must contain all ten ids.
 */
package com.telbelia.mpos.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ContactView_ViewBinding implements Unbinder {
  private ContactView target;

  /**
   * Needs a ViewGroup for contact_layout and a TextView for every other id.
   */
  public ContactView_ViewBinding(ContactView target, View source) {
    this.target = target;

    target.contactLayout = Utils.findRequiredViewAsType(source, R.id.contact_layout, "field 'contactLayout'", ViewGroup.class);
    target.contactTitle = Utils.findRequiredViewAsType(source, R.id.contact_title, "field 'contactTitle'", TextView.class);
    target.contactPhone1Text = Utils.findRequiredViewAsType(source, R.id.telephone_text, "field 'contactPhone1Text'", TextView.class);
    target.contactPhone1 = Utils.findRequiredViewAsType(source, R.id.contact_phone_1, "field 'contactPhone1'", TextView.class);
    target.contactPhone2Text = Utils.findRequiredViewAsType(source, R.id.telephone_2_text, "field 'contactPhone2Text'", TextView.class);
    target.contactPhone2 = Utils.findRequiredViewAsType(source, R.id.contact_phone_2, "field 'contactPhone2'", TextView.class);
    target.contactEmail = Utils.findRequiredViewAsType(source, R.id.contact_email, "field 'contactEmail'", TextView.class);
    target.contactUrlText = Utils.findRequiredViewAsType(source, R.id.contact_url_text, "field 'contactUrlText'", TextView.class);
    target.contactUrl = Utils.findRequiredViewAsType(source, R.id.contact_url, "field 'contactUrl'", TextView.class);
    target.contactInfo = Utils.findRequiredViewAsType(source, R.id.contact_info_text, "field 'contactInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactView target = this.target;
    // A second unbind throws, because the first clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // With contactLayout null again, ContactView.setProfile stops calling updateViews.
    target.contactLayout = null;
    target.contactTitle = null;
    target.contactPhone1Text = null;
    target.contactPhone1 = null;
    target.contactPhone2Text = null;
    target.contactPhone2 = null;
    target.contactEmail = null;
    target.contactUrlText = null;
    target.contactUrl = null;
    target.contactInfo = null;
  }
}
