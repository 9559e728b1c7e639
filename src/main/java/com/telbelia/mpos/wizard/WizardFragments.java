/*
 * Turns a list of fragment class names into the ordered list of wizard screens.
 * ReflectiveFragmentSource resolves each name to a class in this package and skips names marked
 * with '~' unless the wizard is on its first run. The source from createFilteredSource then drops
 * the cloud screens when cloud is unsupported, and the VAT, workshop with receipt-format, or MCM
 * screens when their skip flags are set. Each filter call loads a fresh list, so removals never
 * carry over between calls.
 */
package com.telbelia.mpos.wizard;

import java.util.ArrayList;
import java.util.List;

class WizardFragments {

    interface FilteredFragmentSource {

        List<Class<? extends BaseWizardFragment>> filter(WizardCallingVariant callingVariant, boolean isCloudSupported, boolean skipVatSettings,
                                                         boolean skipWorkshopSettings, boolean skipMcmSettings);

    }

    private interface FragmentSource {

        List<Class<? extends BaseWizardFragment>> loadFragments(WizardCallingVariant callingVariant);

    }

    /**
     * The result keeps the order of names. List.remove drops the first matching class and ignores
     * classes that were never loaded, such as '~' names skipped on a later run.
     */
    public static FilteredFragmentSource createFilteredSource(String[] names) {
        final FragmentSource source = new ReflectiveFragmentSource(names);

        return new FilteredFragmentSource() {
            @Override
            public List<Class<? extends BaseWizardFragment>> filter(WizardCallingVariant callingVariant,
                                                                    boolean isCloudSupported, boolean skipVatSettings,
                                                                    boolean skipWorkshopSettings, boolean skipMcmSettings) {
                List<Class<? extends BaseWizardFragment>> fragments = source.loadFragments(callingVariant);
                if (!isCloudSupported) {
                    fragments.remove(WizardCloudLoginFragment.class);
                    fragments.remove(WizardCloudBranchFragment.class);
                    fragments.remove(WizardCloudConfigFragment.class);
                }
                if (skipVatSettings) {
                    fragments.remove(WizardVATSettingsFragment.class);
                }
                if (skipWorkshopSettings) {
                    fragments.remove(WizardWorkshopSettingsFragment.class);
                    fragments.remove(WizardReceiptFormatSettingsFragment.class);
                }

                if (skipMcmSettings) {
                    fragments.remove(WizardSettingsMcmFragment.class);
                }

                return fragments;
            }
        };
    }

    private static class ReflectiveFragmentSource implements FragmentSource {

        private final String[] names;

        ReflectiveFragmentSource(String[] names) {
            this.names = names;
        }

        @Override
        public List<Class<? extends BaseWizardFragment>> loadFragments(WizardCallingVariant callingVariant) {
            List<Class<? extends BaseWizardFragment>> result = new ArrayList<>();

            // names starting with '~' are only loaded for the first wizard run
            boolean skipOptional = WizardCallingVariant.WIZARD_FIRST != callingVariant;
            String packageName = getClass().getPackage().getName();
            for (String name : names) {
                char firstChar = name.charAt(0);
                if (firstChar == '~') {
                    if (skipOptional) {
                        continue;
                    }
                    name = name.substring(1);
                }
                try {
                    result.add((Class<? extends BaseWizardFragment>) Class.forName(packageName + '.' + name));
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            return result;
        }
    }

}
