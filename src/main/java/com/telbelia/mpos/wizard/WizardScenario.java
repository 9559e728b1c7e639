package com.telbelia.mpos.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The ordered pages of a wizard run, and the pages that are skipped (blacklisted). A blacklisted
 * page keeps its place in the order, so steps are indexes into the full list.
 */
class WizardScenario implements Parcelable {

    private final List<Class<? extends BaseWizardFragment>> fragments = new ArrayList<>();
    private final Set<Class<? extends BaseWizardFragment>> blacklist = new LinkedHashSet<>();

    WizardScenario() {
    }

    void add(Class<? extends BaseWizardFragment> fragmentClass) {
        fragments.add(fragmentClass);
    }

    void add(int index, Class<? extends BaseWizardFragment> fragmentClass) {
        fragments.add(index, fragmentClass);
    }

    @SuppressWarnings("unchecked")
    void addAll(List fragmentClasses) {
        fragments.addAll(fragmentClasses);
    }

    WizardScenario addAllFragments(List<Class<? extends BaseWizardFragment>> fragmentClasses) {
        fragments.addAll(fragmentClasses);
        return this;
    }

    Class<? extends BaseWizardFragment> get(int index) {
        return fragments.get(index);
    }

    int size() {
        return fragments.size();
    }

    boolean isEmpty() {
        return fragments.isEmpty();
    }

    /**
     * Empties the page list; the blacklist stays.
     */
    void clear() {
        fragments.clear();
    }

    void addToBlacklist(Class<? extends BaseWizardFragment> fragmentClass) {
        blacklist.add(fragmentClass);
    }

    void removeFromBlacklist(Class<? extends BaseWizardFragment> fragmentClass) {
        blacklist.remove(fragmentClass);
    }

    /**
     * The last page that is not blacklisted, or null when there is none.
     */
    Class<? extends BaseWizardFragment> getLastFragmentClass() {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (!blacklist.contains(fragments.get(i))) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /**
     * From index, the nearest page that is not blacklisted: searching backwards for BACKWARD,
     * else forwards; when that side has none, the other side is searched. An index with no such
     * page anywhere is returned unchanged.
     */
    int findNonBlacklistedIndex(int index, Direction direction) {
        int step = direction == Direction.BACKWARD ? -1 : 1;
        for (int i = index; i >= 0 && i < fragments.size(); i += step) {
            if (!blacklist.contains(fragments.get(i))) {
                return i;
            }
        }
        for (int i = index - step; i >= 0 && i < fragments.size(); i -= step) {
            if (!blacklist.contains(fragments.get(i))) {
                return i;
            }
        }
        return index;
    }

    private int firstActiveIndex() {
        for (int i = 0; i < fragments.size(); i++) {
            if (!blacklist.contains(fragments.get(i))) {
                return i;
            }
        }
        return fragments.size();
    }

    /**
     * Whether fragmentClass is the first page that is not blacklisted.
     */
    boolean isActiveFragment(Class<? extends BaseWizardFragment> fragmentClass) {
        int first = firstActiveIndex();
        return first < fragments.size() && fragments.get(first) == fragmentClass;
    }

    /**
     * Whether fragmentClass is the last of the blacklisted pages in front of the first page that is
     * not blacklisted.
     */
    boolean isTrailingBlacklisted(Class<? extends BaseWizardFragment> fragmentClass) {
        int first = firstActiveIndex();
        return first > 0 && fragments.get(first - 1) == fragmentClass;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < fragments.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            Class<? extends BaseWizardFragment> fragmentClass = fragments.get(i);
            if (blacklist.contains(fragmentClass)) {
                builder.append('-');
            }
            builder.append(fragmentClass.getSimpleName());
        }
        return builder.append(']').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fragments.size());
        for (Class<? extends BaseWizardFragment> fragmentClass : fragments) {
            dest.writeString(fragmentClass.getName());
        }
        dest.writeInt(blacklist.size());
        for (Class<? extends BaseWizardFragment> fragmentClass : blacklist) {
            dest.writeString(fragmentClass.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends BaseWizardFragment> readClass(Parcel source) {
        try {
            return (Class<? extends BaseWizardFragment>) Class.forName(source.readString());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<WizardScenario> CREATOR = new Parcelable.Creator<WizardScenario>() {
        @Override
        public WizardScenario createFromParcel(Parcel source) {
            WizardScenario scenario = new WizardScenario();
            for (int i = source.readInt(); i > 0; i--) {
                scenario.fragments.add(readClass(source));
            }
            for (int i = source.readInt(); i > 0; i--) {
                scenario.blacklist.add(readClass(source));
            }
            return scenario;
        }

        @Override
        public WizardScenario[] newArray(int size) {
            return new WizardScenario[size];
        }
    };
}
