package com.telbelia.mpos.util;

import android.content.Context;

import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The market profiles shipped as ".properties" files in the assets.
 */
public final class ProfileLoader {

    private static final String tag = Log2.shortTagOf(ProfileLoader.class);
    private static final String PROFILE_EXTENSION = ".properties";

    private ProfileLoader() {
    }

    /**
     * Names of the profile files in the root of the assets, in asset order.
     */
    public static List<String> listProfileFiles(Context context) {
        List<String> result = new ArrayList<>();
        try {
            String[] assets = context.getAssets().list("");
            if (assets != null) {
                for (String asset : assets) {
                    if (asset.endsWith(PROFILE_EXTENSION)) {
                        result.add(asset);
                    }
                }
            }
        } catch (IOException e) {
            Log2.error(tag, "Cannot list the profile files. " + e.getMessage());
        }
        return result;
    }

    public static List<ProfileSettings> loadProfiles(Context context, List<String> profileFiles) {
        List<ProfileSettings> profiles = new ArrayList<>(profileFiles.size());
        for (String profileFile : profileFiles) {
            profiles.add(ProfileSettings.getProfile(context, profileFile));
        }
        return profiles;
    }

    public static CharSequence[] profileNames(List<ProfileSettings> profiles) {
        CharSequence[] names = new CharSequence[profiles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles.get(i).getProfileName();
        }
        return names;
    }
}
