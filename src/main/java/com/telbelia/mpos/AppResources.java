package com.telbelia.mpos;

import securetrading.mpos.trust.R;

/**
 * The attribute sets that custom views and preferences read from their XML. Each array is the
 * linked R.styleable array, so its indices follow the attributes' resource ids.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleables {

        /** 0 = rejection ("no") text, 1 = confirmation ("yes") text. */
        public static final int[] ConfirmationButtons = R.styleable.ConfirmationButtons;
        /** 0 = pressed colour key, 1 = enabled colour key, 2 = elevation key, 3 = text colour key. */
        public static final int[] MyButton = R.styleable.MyButton;
        /** 0 = message, 1 = progress visible. */
        public static final int[] CloudEmptyView = R.styleable.CloudEmptyView;
        /** 0 = secondary button. */
        public static final int[] PreviewButtonPreference = R.styleable.PreviewButtonPreference;
        /** 0 = title. */
        public static final int[] LogoChangePreference = R.styleable.LogoChangePreference;
        /** 0 = description, 1 = image, 2 = text. */
        public static final int[] UpdateMethodIcon = R.styleable.UpdateMethodIcon;
        /** The preference library's own sets. */
        public static final int[] DialogPreference = R.styleable.DialogPreference;
        public static final int[] ListPreference = R.styleable.ListPreference;
        public static final int[] Preference = R.styleable.Preference;

        private Styleables() {
        }
    }
}
