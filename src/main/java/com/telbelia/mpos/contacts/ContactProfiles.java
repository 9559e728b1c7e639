/*
 * Loads every profile file, keeps their names sorted by the saved app language for display, and
 * maps a chosen name back to its settings. findProfile scans names in load order and throws
 * NoSuchElementException when none matches, while getEntries wraps the sorted names as
 * ContactEntry items.
 */
package com.telbelia.mpos.contacts;

import android.content.Context;
import android.util.SparseArray;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.util.ProfileLoader;
import com.telbelia.mpos.util.StringUtils;

import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public class ContactProfiles {

    private final List<ProfileSettings> profiles;
    private final CharSequence[] names;
    private final SparseArray<CharSequence> namesByIndex;

    public ContactProfiles(Context context) {
        this.profiles = ProfileLoader.loadProfiles(context, ProfileLoader.listProfileFiles(context));
        this.names = ProfileLoader.profileNames(profiles);
        this.namesByIndex = new SparseArray<>(profiles.size());

        for (int i = 0; i < names.length; i++) {
            namesByIndex.put(i, names[i]);
        }
        // The sort runs after namesByIndex is filled, so the map keeps load order and index i
        // still matches profiles.get(i). For example, names [B, A] map 0 to B and 1 to A, and stay
        // so after the array becomes [A, B].
        Arrays.sort(this.names, Collator.getInstance(new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()))));
    }

    public ProfileSettings findProfile(CharSequence profileName) throws NoSuchElementException {
        String s = StringUtils.toStringSafe(profileName, false);
        for (int index = 0; index < namesByIndex.size(); index++) {
            if (s.equals(StringUtils.toStringSafe(namesByIndex.get(index), true))) {
                return profiles.get(index);
            }
        }
        throw new NoSuchElementException("Profile '" + profileName + "' does not exists");
    }

    public ContactEntry[] getEntries() {
        final ContactEntry[] result = new ContactEntry[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new ContactEntry(names[i].toString());
        }
        return result;
    }

}
