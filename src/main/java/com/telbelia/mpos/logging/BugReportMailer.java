/*
 * Resolves where a bug report goes and sends it. getRecipientEmail prefers the parsed profile's
 * address, then the named contacts profile, and returns null when neither gives one; the fragment
 * then calls createBugReportDialog, whose choices are BugReportRecipient objects built from every
 * contact entry. sendBugReport builds a share intent with subject, body, attachment and one
 * address, and shows a toast when sharing reports failure.
 */
package com.telbelia.mpos.logging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.widget.Toast;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.contacts.ContactEntry;
import com.telbelia.mpos.contacts.ContactProfiles;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.ui.dialog.ChoiceDialog;
import com.telbelia.mpos.util.ShareUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.NoSuchElementException;

import securetrading.mpos.trust.R;

public class BugReportMailer {

    private static final String logTag = Log2.shortTagOf(BugReportMailer.class);


    /**
     * The title comes from a resource, the recipients are one per contact entry, and
     * pickupEmailAction is passed through unchanged.
     */
    static ChoiceDialog createBugReportDialog(Activity activity, Uri attachmentUri, int pickupEmailAction) {
        return ChoiceDialog.create(activity.getString(R.string.change_contacts_to_send_bugreport),
                                   0, buildRecipients(activity, attachmentUri), pickupEmailAction, 0);
    }

    /**
     * The terminal id is appended only when cards are activated and an id is stored, giving for
     * example "<bug report text> (T1)"; otherwise the subject is the bare resource text.
     */
    private static CharSequence buildEmailSubject(Context context) {
        AppPreferences prefs = AppPreferences.getInstance();
        StringBuilder subject = new StringBuilder(context.getString(R.string.action_bugreport));

        if (prefs.isCardsActivated()) {
            String terminalId = prefs.getActiveExternalDeviceTerminalId();
            if (terminalId != null) {
                subject.append(" (");
                subject.append(terminalId);
                subject.append(')');
            }
        }
        return subject;
    }

    static String getRecipientEmail(Activity activity) {
        ProfileSettings profileSettings = SmartPosApp.getProfile();
        // A parsed profile's address is returned as is, even if null, without consulting the
        // contacts profiles.
        if (profileSettings.profileParsed) {
            return profileSettings.bugReportEmail;
        } else {
            String contactsProfileName = AppPreferences.getInstance().getContactsProfileName();
            // An empty or missing profile name skips the lookup and returns null.
            if (!StringUtils.isEmpty(contactsProfileName)) {
                ContactProfiles contactProfiles = new ContactProfiles(activity);
                try {
                    // A profile that cannot be found is logged, and the method also ends in null.
                    return contactProfiles.findProfile(contactsProfileName).bugReportEmail;
                } catch (NoSuchElementException e) {
                    Log2.warn(logTag, "Unable to find profile named '" + contactsProfileName + "'");
                }
            }
        }

        return null;
    }

    public static void sendBugReport(Activity activity, String bugReportEmail, String message, Uri attachmentUri) {

        ShareUtils.ShareIntentBuilder sharingBuilder =
                new ShareUtils.ShareIntentBuilder()
                        .setSubject(buildEmailSubject(activity))
                        .setText(message)
                        .setStream(attachmentUri)
                        .setEmailAddresses(new String[]{bugReportEmail});

        // Reset the VM policy so the file Uri may be passed to another app
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The empty VmPolicy set just before stays in effect for the whole process after this
        // call; a false result leads to a toast shown on the application context rather than the
        // activity.
        boolean success = ShareUtils.share(activity, activity.getString(R.string.action_send_bug_report), sharingBuilder);


        if (!success) {
            Toast.makeText(SmartPosApp.getInstance(), activity.getString(R.string.error_no_email_client_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Carries a contact, its bug report address and the attachment Uri, so a choice can travel
     * inside a Parcel.
     */
    public static class BugReportRecipient implements Parcelable {

        final ContactEntry contact;
        public final String email;
        public final Uri attachmentUri;


        BugReportRecipient(ContactEntry contact, String email, Uri attachmentUri) {
            this.contact = contact;
            this.email = email;
            this.attachmentUri = attachmentUri;
        }

        public String getContactName() {
            return contact.getName();
        }

        @Override
        public int describeContents() {return 0;}

        @Override
        public String toString() {

            // The contact name is the text this object gives as a string.
            return contact.getName();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the order contact, email, Uri, and createFromParcel must read
            // them in that same order.
            dest.writeParcelable(contact, flags);
            dest.writeString(email);
            dest.writeParcelable(attachmentUri, flags);
        }

        public static final Creator<BugReportRecipient> CREATOR = new Creator<BugReportRecipient>() {

            @Override
            public BugReportRecipient createFromParcel(Parcel source) {
                // Reads back in write order, using each type's class loader to rebuild the
                // parcelables.
                return new BugReportRecipient(
                        source.<ContactEntry>readParcelable(ContactEntry.class.getClassLoader()), source.readString(),
                        source.<Uri>readParcelable(Uri.class.getClassLoader()));
            }

            @Override
            public BugReportRecipient[] newArray(int size) {
                return new BugReportRecipient[size];
            }
        };
    }

    /**
     * Builds one recipient per contact entry, in entry order, each pairing the entry with its
     * profile's bug report address and the same archive Uri.
     */
    private static Parcelable[] buildRecipients(Context context, Uri bugreportUri) {
        ContactProfiles profiles = new ContactProfiles(context);
        ContactEntry[] entries = profiles.getEntries();
        BugReportRecipient[] recipients = new BugReportRecipient[entries.length];

        for (int i = 0; i < entries.length; i++) {
            ContactEntry entry = entries[i];
            recipients[i] = new BugReportRecipient(entry, profiles.findProfile(entry.getName()).bugReportEmail, bugreportUri);
        }

        return recipients;
    }

}
