/*
 * Lets the user restyle the presale screens: action bar title and colour, primary and secondary
 * button colours, dashboard menu colours, and a brand logo image. Clicking the logo checks storage
 * permission (request code 111, retried once granted), opens an image picker (request code 1), and
 * copies the picked image into a "brand_logos" folder with a PhotoSaveTask tracked by a
 * BackgroundTaskFragment. The task's outcome arrives over the event bus as LoadBitmapSuccessEvent
 * or LoadBitmapError; events that arrive while the fragment is not resumed are handed to the
 * background fragment with addEvent. Preference changes refresh summaries and, for the enabled
 * button colours, derive the matching disabled and text colours; the reset handler sets
 * resetInProgress to stop that derivation while it writes defaults.
 */
package com.telbelia.mpos.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.preference.Preference;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.LoadBitmapError;
import com.telbelia.mpos.eventbus.LoadBitmapSuccessEvent;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.task.PhotoSaveTask;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.LogoChangePreference;
import com.telbelia.mpos.ui.preference.MenuViewPreference;
import com.telbelia.mpos.ui.preference.PreviewButtonPreference;
import com.telbelia.mpos.util.ColorUtils;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;

import securetrading.mpos.trust.R;

/**
 * The fragment which handle the presale customization changes
 */
public class PresaleCustomizationsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private static final String TAG = Log2.shortTagOf(PresaleCustomizationsFragment.class);

    /**
     * Created at the end of onCreate; the change listener is only registered in onResume, so the
     * helper exists before any callback uses it.
     */
    private PreferenceSummaryUpdater helper;
    /**
     * True only for the length of the reset click handler. Each saveValue in that handler can
     * raise onSharedPreferenceChanged; with the flag set, those calls just update summaries and
     * skip colour derivation and preview/menu refreshes, which the handler does once at its end.
     */
    private boolean resetInProgress;

    private PreviewButtonPreference primaryButtonPreview;
    private PreviewButtonPreference secondaryButtonPreview;

    /**
     * Looked up in onCreate; showLogo and showLogoProgress dereference it, so they need onCreate
     * to have run.
     */
    LogoChangePreference logoPreference;
    /**
     * Assigned in onActivityCreated; onActivityResult and both event handlers use it, so they rely
     * on that step having happened.
     */
    private BackgroundTaskFragment backgroundTaskFragment;

    /**
     * A null bitmap leaves the current logo in place, so a failed load keeps whatever was shown
     * before.
     */
    private void showLogo(Bitmap logo)
    {
        if (logo != null)
        {
            logoPreference.setLogo(logo);
        }
    }

    /**
     * Temporary photos are deleted first, then the image is decoded on the calling thread through
     * the content resolver. Any exception is logged and treated like no image, so the old logo
     * stays; the progress state is cleared in both cases.
     */
    private void loadLogoFromUri(Uri logoUri)
    {
        PhotoUtils.deleteTempPhotos(getActivity());
        Bitmap bitmap;
        try
        {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), logoUri);
        }
        catch (Exception e)
        {
            Log2.error(TAG, "An error occurred during obtaining image from uri '" + logoUri + "' using content resolver." + e);
            bitmap = null;
        }

        showLogo(bitmap);
        showLogoProgress(false);
    }

    private void showLogoProgress(boolean show)
    {
        logoPreference.setLogoState(show, false);
    }

    /**
     * Without storage permission it asks for it with request code 111; onRequestPermissionsResult
     * calls this method again once the permission is granted, and this time the picker starts with
     * request code 1, which onActivityResult checks. A denial ends the flow with no message.
     */
    private void pickLogoImage()
    {
        if (!FileUtils.hasStoragePermission())
        {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        }
        else
        {
            startActivityForResult(PhotoUtils.createLogoPickerIntent(getActivity()), 1);
        }
    }

    /**
     * Create the logo folder if needed
     *
     * @return The logo folder
     * @throws IOException on any issues
     */
    private File ensureLogoDirectory() throws IOException
    {
        File logoDir = getLogoDirectory();
        // An existing folder is returned straight away, so the no-media step runs only right after
        // the folder is first created.
        if (logoDir.exists())
        {
            return logoDir;
        }

        // A failed mkdirs becomes an IOException; onActivityResult catches and logs it, so no copy
        // task starts and no progress is shown.
        if (!logoDir.mkdirs())
        {
            throw new IOException("Directory '" + logoDir + "' does not exist and it is not possible to create it");
        }

        // ensure no media file
        PhotoUtils.ensureNoMediaFile(logoDir);

        return logoDir;
    }

    /*
     * The logo directory inside the external pictures folder
     */
    private File getLogoDirectory()
    {
        // The folder lives in the app-specific external pictures directory from
        // getExternalFilesDir.
        return new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "brand_logos");
    }

    private void resetLogo()
    {
        // Clearing the stored uri makes onActivityCreated() fall back to the built-in logo on the next run.
        AppPreferences.getInstance().setBrandLogo(null);
        showLogo(BitmapFactory.decodeResource(getResources(), R.drawable.brand_logo));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Attached while resumed and detached in onPause, mirroring the other settings screens.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 matches the startActivityForResult call in pickLogoImage; other codes are
        // ignored here.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // get uri from the intent
                Uri logoUri = PhotoUtils.getImageUri(data, null);

                // With no uri in the result, nothing happens: no task is started and the progress
                // state is not switched on.
                if (logoUri != null)
                {
                    try
                    {
                        // The folder is ensured before progress is turned on, so an IOException
                        // leaves the progress indicator off.
                        File logoDir = ensureLogoDirectory();
                        showLogoProgress(true);

                        // start new task to copy the logo to the logo directory
                        PhotoSaveTask copyTask = new PhotoSaveTask(getActivity(), Bitmap.CompressFormat.PNG, 100, logoDir, "BrandLogo_", "png");
                        // The task is handed to the background fragment before execute is called,
                        // so it is already tracked when it begins running.
                        backgroundTaskFragment.startTask(copyTask);
                        copyTask.execute(logoUri);
                    }
                    catch (IOException e)
                    {
                        Log2.error(TAG, e.getMessage());
                    }
                }
            } else
            {
                // A cancelled or failed pick is only logged; the shown logo and the stored uri
                // stay as they were.
                Log2.verbose(TAG, "Activity started for result 'LOAD_LOGO_REQUEST' returned NOK result code. ResultCode=" + resultCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 111:
                // An empty grantResults array, as for an interrupted request, is treated the same
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    pickLogoImage();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The event bus registration lasts from attach to detach, longer than the resumed period,
        // so events can arrive while paused; the handlers check isResumed to choose between
        // applying and parking them.
        EventBusHelper.register(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

    }

    @Override
    public void onDetach()
    {
        EventBusHelper.unregister(this);
        super.onDetach();
    }

    @Override
    public int getTitleResId()
    {
        return R.string.presale_customizations_settings_title;
    }

    public BackgroundTaskFragment getBackgroundTaskFragment()
    {
        // Reuses the instance stored in the parent fragment manager under the tag, so a fragment
        // already present, with any events parked on it, is found again when this fragment is
        // created anew. Otherwise a new one is added with no view.
        BackgroundTaskFragment backgroundTaskFragment = (BackgroundTaskFragment) getParentFragmentManager().findFragmentByTag("background_task_fragment_tag");
        if (backgroundTaskFragment == null)
        {
            backgroundTaskFragment = new BackgroundTaskFragment();
            getParentFragmentManager().beginTransaction().add(backgroundTaskFragment, "background_task_fragment_tag").commit();
        }
        return backgroundTaskFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every findPreference lookup below depends on this XML having been loaded first.
        addPreferencesFromResource(R.xml.settings_presale_customizations);

        final EditTextPreference actionBarTitle = (EditTextPreference) findPreference("prefActionBarTitle");
        final ColorPreferenceCompat actionBarColor = (ColorPreferenceCompat) findPreference("prefActionBarBColor");
        final Preference actionBarResetPreference = findPreference("prefActionBarReset");

        primaryButtonPreview = (PreviewButtonPreference) findPreference("primary_button");
        secondaryButtonPreview = (PreviewButtonPreference) findPreference("secondary_button");

        logoPreference = (LogoChangePreference) findPreference("prefDashboardMenuLogo");
        logoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Returning true marks the click as handled.
                pickLogoImage();
                return true;
            }
        });

        actionBarResetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                resetInProgress = true;

                actionBarTitle.setValue("");
                // The colour is applied here directly because, with resetInProgress set, the
                // listener branch for prefActionBarBColor is skipped.
                actionBarColor.saveValue(getResources().getColor(R.color.action_bar_background));

                applyActionBarColor();

                // Each button and dashboard colour is written back to its colour resource default
                // with saveValue, so the new value is stored as well as shown.
                ColorPreferenceCompat btnPrimaryEnabled = (ColorPreferenceCompat) findPreference("prefPrimaryButtonEnabledColor");
                btnPrimaryEnabled.saveValue(getResources().getColor(R.color.btn_confirm_normal));

                ColorPreferenceCompat btnPrimaryDisabled = (ColorPreferenceCompat) findPreference("prefPrimaryButtonDisabledColor");
                btnPrimaryDisabled.saveValue(getResources().getColor(R.color.btn_confirm_disabled));

                ColorPreferenceCompat btnPrimaryText = (ColorPreferenceCompat) findPreference("prefPrimaryButtonTextColor");
                btnPrimaryText.saveValue(getResources().getColor(R.color.confirm_button_text_color));

                ColorPreferenceCompat btnPrimarySecondaryEnabled = (ColorPreferenceCompat) findPreference("prefSecondaryButtonEnabledColor");
                btnPrimarySecondaryEnabled.saveValue(getResources().getColor(R.color.btn_cancel_normal));

                ColorPreferenceCompat btnPrimarySecondaryDisabled = (ColorPreferenceCompat) findPreference("prefSecondaryButtonDisabledColor");
                btnPrimarySecondaryDisabled.saveValue(getResources().getColor(R.color.btn_cancel_disabled));

                ColorPreferenceCompat btnPrimarySecondaryText = (ColorPreferenceCompat) findPreference("prefSecondaryButtonTextColor");
                btnPrimarySecondaryText.saveValue(getResources().getColor(R.color.cancel_button_text_color));

                ColorPreferenceCompat dashboardBackground = (ColorPreferenceCompat) findPreference("prefDashboardMenuBackgroundColor");
                dashboardBackground.saveValue(getResources().getColor(R.color.drawable_black));

                ColorPreferenceCompat dashboardMenuIconTintColor = (ColorPreferenceCompat) findPreference("prefDashboardMenuIconTintColor");
                dashboardMenuIconTintColor.saveValue(getResources().getColor(R.color.white));

                ColorPreferenceCompat dashboardMenuTextColor = (ColorPreferenceCompat) findPreference("prefDashboardMenuTextColor");
                dashboardMenuTextColor.saveValue(getResources().getColor(R.color.gray_335));

                // The previews are refreshed once, after all colours are saved, because the
                // per-key refreshes in the listener were suppressed.
                primaryButtonPreview.areAllButtonsReady();
                secondaryButtonPreview.areAllButtonsReady();

                // Also clears the stored logo uri, so later visits show the built-in logo.
                resetLogo();

                MenuViewPreference menuView = (MenuViewPreference) findPreference("prefMenuView");
                menuView.refresh();

                // Clearing the flag restores normal listener handling for changes the user makes
                // afterwards.
                resetInProgress = false;

                return true;
            }
        });

        helper = new PreferenceSummaryUpdater(getPreferenceScreen());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Obtained here rather than in onCreate; getParentFragmentManager is used to find or add
        // it.
        backgroundTaskFragment = getBackgroundTaskFragment();

        // A stored uri is decoded on the UI thread; with none stored, the built-in drawable is
        // shown.
        Uri savedLogoUri = AppPreferences.getInstance().getBrandLogo();
        if (savedLogoUri != null)
        {
            loadLogoFromUri(savedLogoUri);
        } else
        {
            resetLogo();
        }
    }

    @Subscribe
    public void onLoadBitmapError(final LoadBitmapError error)
    {
        boolean resumed = isResumed();
        Log2.verbose(TAG, "Got " + error + " when fragment is " + (resumed ? "" : "not ") + "resumed");
        // When isResumed() is false, the event is parked on the background fragment with addEvent instead
        // of being applied.
        if (resumed)
        {
            // The background fragment's task state is reset before the failure is applied.
            backgroundTaskFragment.reset();
            // if failure happened then reset logo selection
            if (getActivity() != null)
            {
                // @Subscribe without a threadMode delivers on the posting thread, which may not be
                // the main thread, so the logging and logo reset are posted to the UI thread. With
                // no activity attached, nothing is done beyond the reset.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log2.error(TAG, "cannot copy new logo to '" + getLogoDirectory() + "'  folder. " + error.message);

                        // failure => reset logo selection
                        loadLogoFromUri(null);
                    }
                });
            }
        } else
        {
            backgroundTaskFragment.addEvent(error);
        }
    }

    @Subscribe
    public void onLoadBitmapSuccess(LoadBitmapSuccessEvent event)
    {
        boolean resumed = isResumed();
        Log2.verbose(TAG, "Got " + event + " when fragment is " + (resumed ? "" : "not ") + "resumed");
        if (isResumed())
        {
            // The background fragment is reset first, then the copied image is decoded and shown,
            // and its uri is stored so onActivityCreated reloads it next time. The uri is stored
            // even if the decode fails and nothing new is shown.
            backgroundTaskFragment.reset();
            // succesful operation => show selected image
            loadLogoFromUri(event.uri);
            AppPreferences.getInstance().setBrandLogo(event.uri);
        } else
        {
            // While not resumed, the success event is parked on the background fragment instead of
            // being applied.
            backgroundTaskFragment.addEvent(event);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Summaries are refreshed before the reset check, so they stay current during a reset too.
        Preference preference = findPreference(key);
        helper.updateSummary(preference);

        // During a reset nothing below runs; the reset handler does those refreshes itself once it
        // is finished.
        if (resetInProgress)
        {
            return;
        }

        if ("prefActionBarBColor".equals(key))
        {
            applyActionBarColor();
        }

        // Runs only for the four primary button keys and only after the preview was found in
        // onCreate. A new enabled colour also sets the disabled colour to
        // ColorUtils.lighten(newColor) and the text colour to
        // ColorUtils.contrastingTextColor(newColor); if those saves raise their own callbacks,
        // those keys are not the enabled key, so they only refresh the preview and do not derive
        // again.
        if (primaryButtonPreview != null && ("prefPrimaryButtonEnabledColor".equals(key) ||
                "prefPrimaryButtonDisabledColor".equals(key) || "prefPrimaryButtonShadow".equals(key) || "prefPrimaryButtonTextColor".equals(key)))

        {
            if ("prefPrimaryButtonEnabledColor".equals(key))
            {
                // -1 is the fallback if the key is absent.
                int newColor = sharedPreferences.getInt("prefPrimaryButtonEnabledColor", -1);
                try
                {
                    // An IllegalStateException from these lookups or saves is swallowed, so the
                    // preview below is still refreshed.
                    preference = findPreference("prefPrimaryButtonDisabledColor");
                    ((ColorPreferenceCompat) preference).saveValue(ColorUtils.lighten(newColor));

                    preference = findPreference("prefPrimaryButtonTextColor");
                    ((ColorPreferenceCompat) preference).saveValue(ColorUtils.contrastingTextColor(newColor));
                }
                catch (IllegalStateException ignored)
                {
                }
            }
            primaryButtonPreview.areAllButtonsReady();
        }


        // Same handling as the primary block, for the four secondary button keys: a new enabled
        // colour derives the secondary disabled and text colours.
        if (secondaryButtonPreview != null && ("prefSecondaryButtonEnabledColor".equals(key) ||
                "prefSecondaryButtonDisabledColor".equals(key) || "prefSecondaryButtonShadow".equals(key) || "prefSecondaryButtonTextColor".equals(key)))

        {
            if ("prefSecondaryButtonEnabledColor".equals(key))
            {
                int newColor = sharedPreferences.getInt("prefSecondaryButtonEnabledColor", -1);
                try
                {
                    preference = findPreference("prefSecondaryButtonDisabledColor");
                    ((ColorPreferenceCompat) preference).saveValue(ColorUtils.lighten(newColor));

                    preference = findPreference("prefSecondaryButtonTextColor");
                    ((ColorPreferenceCompat) preference).saveValue(ColorUtils.contrastingTextColor(newColor));
                }
                catch (IllegalStateException ignored)
                {
                }
            }
            secondaryButtonPreview.areAllButtonsReady();
        }

        // Only a change to the logo key refreshes the logo shown in the menu preview.
        if ("prefDashboardMenuLogo".equals(key))
        {
            try
            {
                MenuViewPreference menuView = (MenuViewPreference) findPreference("prefMenuView");
                menuView.refreshLogo();
            }
            catch (IllegalStateException ignored)
            {
            }
        }

        // Runs for every change outside a reset, whatever the key, so the menu preview's colours
        // are reapplied even after title or logo changes.
        try
        {
            MenuViewPreference menuView = (MenuViewPreference) findPreference("prefMenuView");
            menuView.applyColors();
        }
        catch (IllegalStateException ignored)
        {
        }


    }
}
