/*
 * Holds the contacts screen state: the selected profile name, that profile's contacts and whether
 * the device can dial, and tells registered listeners when the selection changes. initialize must
 * run after construction or unparcelling, because profileList is not parcelled and selectEntry,
 * hasMultipleProfiles and getSortedEntries all use it. Only the contacts, the telephony flag and
 * the selected name survive a parcel, so listeners must register again.
 */
package com.telbelia.mpos.contacts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.profile.ContactInfo;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

class ContactsModel implements Parcelable {

    private static final String TAG = Log2.tagOf(ContactsModel.class);

    /**
     * Not parcelled; the fragment registers again through addListener.
     */
    private final ArrayList<ModelListener> listeners = new ArrayList<>();

    /**
     * Contacts of the selected profile, replaced as a whole on each selection.
     */
    private final ArrayList<ContactInfo> profiles = new ArrayList<>();

    private String selectedProfileName;
    private boolean telephonyAvailable;

    private ContactProfiles profileList;

    /**
     * Reads in the same order writeToParcel writes: contacts, telephony byte, name.
     */
    private ContactsModel(Parcel in) {
        in.readTypedList(this.profiles, ContactInfo.CREATOR);
        telephonyAvailable = in.readByte() != 0;
        selectedProfileName = in.readString();
    }

    ContactsModel() {
    }

    private void notifyListeners(int... whatChanged) {
        for (ModelListener listener : listeners) {
            listener.onModelChanged(this, whatChanged);
        }
    }

    void addListener(ModelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A new listener gets the current state at once, with no change codes.
            listener.onModelChanged(this);
        }
    }

    void selectEntry(ContactEntry entry) {
        // Choosing the current profile again does nothing; Objects.equal also copes with a null
        // current name.
        if (!com.google.common.base.Objects.equal(entry.getName(), selectedProfileName)) {
            selectedProfileName = entry.getName();
            AppPreferences.getInstance().setContactsProfileName(selectedProfileName);
            this.profiles.clear();
            // findProfile throws NoSuchElementException for a name that is not in the loaded list.
            this.profiles.addAll(this.profileList.findProfile(this.selectedProfileName).getContacts());
            notifyListeners();
        }
    }

    void initialize(boolean isNewSession, Context context) {
        this.profileList = new ContactProfiles(context);
        // A restored model already has its parcelled state, so only the profile list is rebuilt.
        if (!isNewSession) {
            return;
        }
        this.telephonyAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        ProfileSettings profileSettings = SmartPosApp.getProfile();
        this.profiles.clear();
        // A parsed app profile fixes the selection to that profile and its contacts.
        if (profileSettings.profileParsed) {
            this.profiles.addAll(profileSettings.getContacts());
            selectedProfileName = profileSettings.getProfileName().toString();
            return;
        }
        // Otherwise falls back to the name last saved by selectEntry; an empty saved name returns
        // early with no contacts loaded.
        selectedProfileName = AppPreferences.getInstance().getContactsProfileName();
        if (StringUtils.isEmpty(selectedProfileName)) {
            return;
        }
        ProfileSettings profile;
        try {
            profile = this.profileList.findProfile(this.selectedProfileName);
            if (profile == null) {
                return;
            }
        } catch (NoSuchElementException e) {
            Log2.warn(TAG, e.getMessage());
            // An unknown saved name clears the selection, so hasSelection is false and the
            // fragment opens the picker.
            selectedProfileName = null;
            return;
        }
        this.profiles.addAll(profile.getContacts());
    }

    /**
     * True only when there is no parsed app profile and two or more profiles are loaded; for
     * example, 0 or 1 entries give false and 3 give true.
     */
    boolean hasMultipleProfiles() {
        if (SmartPosApp.getProfile().profileParsed) {
            return false;
        }
        if (this.profileList.getEntries().length == 0) {
            return false;
        }
        return this.profileList.getEntries().length != 1;
    }

    void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }

    boolean hasSelection() {
        return selectedProfileName != null;
    }

    List<ContactInfo> getProfiles() {
        return profiles;
    }

    boolean isTelephonyAvailable() {
        return telephonyAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ContactEntry[] getSortedEntries() {
        final ContactEntry[] entries = this.profileList.getEntries();
        // Sorts with a collator for the saved app language, the same order ContactProfiles gives
        // its names.
        Collator collator = Collator.getInstance(new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext())));
        Arrays.sort(entries, new ContactEntry.EntryComparator(collator));
        return entries;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.profiles);
        dest.writeByte((byte) (telephonyAvailable ? 1 : 0));
        dest.writeString(selectedProfileName);
    }

    interface ModelListener {

        void onModelChanged(ContactsModel source, int... whatChanged);

    }

    /**
     * Used by Bundle.getParcelable in ContactsActivity to rebuild the model.
     */
    public static final Parcelable.Creator<ContactsModel> CREATOR = new Parcelable.Creator<ContactsModel>() {

        @Override
        public ContactsModel createFromParcel(Parcel source) {
            return new ContactsModel(source);
        }

        @Override
        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }

    };

}
