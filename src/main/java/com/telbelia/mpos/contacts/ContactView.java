/*
 * Custom layout that shows one contact profile: a title, two phone rows, an email, a URL and an
 * info text, with each row hidden when its value is empty. Views are bound in onFinishInflate and
 * the profile arrives through setProfile; whichever happens last calls updateViews, so both orders
 * work. Taps on the email and phone values go to the hosting context as ContactsCallback, and
 * phone values only become links with tap handling when telephony is available.
 */
package com.telbelia.mpos.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.profile.ContactInfo;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

public class ContactView extends LinearLayout {

    /**
     * Set from the context in onFinishInflate; stays null in edit mode.
     */
    private ContactsCallback callback;
    private ContactInfo profile;
    private boolean telephony;

    @BindView(R.id.contact_layout)
    ViewGroup contactLayout;

    @BindView(R.id.contact_title)
    TextView contactTitle;

    @BindView(R.id.telephone_text)
    TextView contactPhone1Text;

    @BindView(R.id.contact_phone_1)
    TextView contactPhone1;

    @BindView(R.id.telephone_2_text)
    TextView contactPhone2Text;

    @BindView(R.id.contact_phone_2)
    TextView contactPhone2;

    @BindView(R.id.contact_email)
    TextView contactEmail;

    @BindView(R.id.contact_url_text)
    TextView contactUrlText;

    @BindView(R.id.contact_url)
    TextView contactUrl;

    @BindView(R.id.contact_info_text)
    TextView contactInfo;

    public ContactView(Context context) {
        super(context);
    }

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContactView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Wraps text in an HTML anchor whose target is the text itself, so a URL becomes a link to
     * that same URL.
     */
    private CharSequence formatLink(CharSequence text, boolean isLink) {
        if (isLink) {
            return Html.fromHtml("<a href='" + text + "'>" + text + "</a>");
        }
        return text;
    }

    private final OnClickListener emailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String emailAddress = readText((TextView) v);
            callback.sendEmail(emailAddress);
        }
    };

    private String readText(TextView v) {
        return StringUtils.toStringSafe(v.getText(), false);
    }

    private final OnClickListener phoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = readText((TextView) v);
            callback.dialNumber(number);
        }
    };

    /**
     * Needs both a profile and bound views; both callers check for this first.
     */
    private void updateViews() {
        assert profile != null && contactLayout != null;
        bindText(contactTitle, profile.getTitle(getContext()), false);

        bindRow(contactPhone1, profile.getPhone1(), contactPhone1Text,
                profile.getPhone1Text(getContext()),
                telephony);

        bindRow(contactPhone2, profile.getPhone2(), contactPhone2Text,
                profile.getPhone2Text(getContext()),
                telephony);

        bindText(contactEmail, profile.getEmail(), true);

        // The URL row is always a link; setupClickListeners gives it a LinkMovementMethod so it
        // can be tapped.
        bindRow(contactUrl, profile.getUrl(), contactUrlText,
                profile.getUrlText(getContext()), true);
        // The info text becomes a dial link only with telephony; otherwise its $ markers are
        // stripped.
        bindLinkOrText(contactInfo, profile.getInfo(getContext()), telephony);
        setupClickListeners();
    }

    private void setClickListeners(OnClickListener listener, View ... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Sets the value and an optional caption, then hides the whole row through its parent when the
     * value is empty; the caption is left alone when it or its view is null.
     */
    private void bindRow(TextView text, CharSequence value, TextView titleText, CharSequence titleTextValue, boolean isLink) {
        boolean empty;
        text.setText(formatLink(value, isLink));
        if (titleText != null && titleTextValue != null) {
            titleText.setText(titleTextValue);
        }
        empty = StringUtils.isEmpty(value);
        setRowVisible(text, !empty);
    }

    private void bindLinkOrText(TextView text, final CharSequence value, boolean isLink) {
        if (StringUtils.isEmpty(value)) {
            setRowVisible(text, false);
            return;
        }
        if (isLink) {
            // This span's onClick replaces the '#' target with a dial intent.
            CharSequence linkSpan = StringUtils.spanBetweenMarkers(value, new URLSpan("#") {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The number is the part between the first and second $: for 'Call $0123$
                    // now', split gives ['Call ', '0123', ' now'], and index 1 is '0123'.
                    intent.setData(Uri.parse("tel:" + value.toString().split("\\$")[1]));
                    getContext().startActivity(intent);
                }
            });

            text.setText(linkSpan, TextView.BufferType.SPANNABLE);
            // Without a movement method, the span would not receive taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            setRowVisible(text, !StringUtils.isEmpty(value));
        } else {

            // Plain-text mode drops every $ marker, so 'Call $0123$ now' shows as 'Call 0123 now'.
            bindText(text, value.toString().replaceAll("\\$", ""), false);
        }
    }

    /**
     * Hides the parent rather than the text view, so a caption sharing that parent disappears with
     * it; nothing changes if the parent is not a View.
     */
    private void setRowVisible(TextView text, boolean visible) {
        ViewParent parent = text.getParent();
        if (parent instanceof View) {
            ((View) parent).setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void setupClickListeners() {
        setClickListeners(emailClickListener, contactEmail);
        // Phone taps dial only when the device has telephony.
        if (telephony) {
            setClickListeners(phoneClickListener, contactPhone1, contactPhone2);
        }
        contactUrl.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindText(TextView text, CharSequence value, boolean isLink) {
        bindRow(text, value, null, null, isLink);
    }

    /**
     * Views may not be bound yet when this runs; onFinishInflate then applies the stored profile.
     */
    public void setProfile(ContactInfo profile, boolean telephony) {
        this.profile = profile;
        this.telephony = telephony;
        if (this.contactLayout != null) {
            updateViews();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // Skipped in edit mode; otherwise the context must implement ContactsCallback, or the cast
        // throws.
        if (!isInEditMode()) {
            this.callback = (ContactsCallback) getContext();
        }

        if (this.profile != null) {
            updateViews();
        }
    }

}
