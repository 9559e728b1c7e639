/*
 * Lets the user edit a receipt's five header lines, five footer lines and a logo, and carries
 * those values between the wizard's stored state, the on-screen fields and the shop item.
 * onStateRestored picks where the header and footer text comes from and fills the fields.
 * saveState reads the fields back into WizardData, and applyTo writes that data into the shop
 * item, the app preferences and the logo store. updateWizardData chains saveState and applyTo, but
 * only while the started flag is set between onResume and onDestroyView. Picking a logo runs from
 * pickLogo through the permission request, the picker result and a background PhotoSaveTask, whose
 * result arrives as an event bus message. When cloud sync is on, all inputs are disabled and each
 * sync event starts another sync run.
 */
package com.telbelia.mpos.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.LoadBitmapError;
import com.telbelia.mpos.eventbus.LoadBitmapSuccessEvent;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.task.PhotoSaveTask;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.BackgroundTaskFragment;
import com.telbelia.mpos.ui.listener.SoftKeyboardListener;
import com.telbelia.mpos.ui.view.CloudEmptyView;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import securetrading.mpos.trust.R;

public class WizardReceiptFormatSettingsFragment extends BaseWizardFragment
        implements SoftKeyboardListener.KeyboardCallback, CloudSyncRunnable.CloudSyncCallback {

    private static final String TAG = Log2.shortTagOf(WizardReceiptFormatSettingsFragment.class);

    /**
     * Also used as the anchor for the logo context menu, and its R.id.logo tag marks a stored logo
     * whose bitmap is still loading.
     */
    @BindView(R.id.logo_layout) ReceiptLogoView logoView;
    @BindView(R.id.receipt_text) TextView receiptText;
    @BindView(R.id.warning_text) View warningText;
    @BindView(android.R.id.empty) CloudEmptyView synchronizationInProgressLayout;
    /**
     * Five fields each, filled in createContentView; index i maps to the shop item's top or bottom
     * line i in applyTo.
     */
    EditText[] headerTexts;
    EditText[] footerTexts;
    private BackgroundTaskFragment logoLoader;
    /**
     * Baselines taken when the fields were filled, used to tell user edits apart from generated
     * text; left null when the restored data already marked that part as changed.
     */
    private ChangeTrackingWatcher[] headerWatchers;
    private ChangeTrackingWatcher[] footerWatchers;
    private ReceiptFooterBuilder receiptFormatter;
    /**
     * Target size for a picked logo: restored from wizard data, or else computed on the first
     * pick.
     */
    private Point logoSize;
    private SoftKeyboardListener keyboardListener;
    private Bitmap logoBitmap;
    private String logoPath;
    private ReceiptLogoProvider receiptLogoStore;
    /**
     * Set in onResume and cleared in onDestroyView; updateWizardData does nothing while it is
     * false.
     */
    private boolean started = false;
    private Handler handler = new Handler();
    /**
     * Read once when the fragment is constructed, so a change to the cloud setting takes effect
     * only for a new fragment.
     */
    private final boolean cloudEnabled = CloudPreferences.getInstance().isCloudSynchronized();

    /**
     * Makes the next restore rebuild the header from the shop item and makes saveState report
     * the header as unchanged, whatever the user typed.
     */
    public static void forceHeaderUpdate(WizardHost wizardHost) {
        WizardData wizardData = wizardHost.getState(WizardReceiptFormatSettingsFragment.class);
        wizardData.putBoolean("force_update_header", true);
    }

    @Override
    public int getTitleResId() {
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.receipt_settings_title;
        }
        return super.getTitleResId();
    }

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public int saveState(WizardData wizardData) {

        if (headerTexts == null || headerTexts[0] == null) {
            return 1;
        }

        String[] headerTexts = readTexts(this.headerTexts);
        String[] footerTexts = readTexts(this.footerTexts);

        // The footer goes through the formatter and the VAT-payer adjustment, then is split again,
        // so the stored footer array can have more or fewer than five lines.
        String footerText = receiptFormatter.formatFooterLines(footerTexts);
        footerText = receiptFormatter.adjustFooterVatPayer(footerText, host.isDicVisible());
        footerTexts = StringUtils.splitLines(footerText);

        wizardData.putStringArray("receipt_header_line", headerTexts);
        wizardData.putStringArray("receipt_footer_line", footerTexts);
        wizardData.putString("logo_bitmap_path", logoPath);

        // The focused field and cursor position are saved so onStateRestored can put the caret
        // back.
        if (getView() != null) {
            View view = getView().findFocus();
            if (view != null && view instanceof EditText) {
                EditText editText = (EditText) view;
                wizardData.putInt("header_id_key", editText.getId());
                wizardData.putInt("header_selection_key", editText.getSelectionStart());
            }
        }

        // Counted as changed if no watchers were attached (the header was already marked changed
        // at restore), if any field differs from its baseline, or if the preference saved by
        // applyTo says so.
        boolean headerChanged = headerWatchers == null || anyChanged(headerWatchers) ||
                AppPreferences.getInstance().isReceiptHeaderChangedByUser();
        // The force flag overrides all of this, so a forced rebuild is never recorded as a user
        // edit.
        wizardData.putBoolean("header_changed", wizardData.getBoolean("force_update_header") ? false : headerChanged);

        boolean footerChanged = footerWatchers == null || anyChanged(footerWatchers);
        wizardData.putBoolean("footer_changed", footerChanged);

        // A stored logo whose bitmap is still loading counts as present through the view tag set
        // in onStateRestored.
        boolean logoImage = logoView.hasBitmap() || logoView.getTag(R.id.logo) != null;
        wizardData.putBoolean("logo_has_image_key", logoImage);
        wizardData.putParcelable("logo_image_size_key", logoSize);

        return 1;
    }

    private void setLogo(Bitmap logoBitmap, String absolutePath) {
        // A null bitmap is ignored, leaving the current logo unchanged; otherwise the new logo is
        // persisted right away through updateWizardData.
        if (logoBitmap != null) {
            logoView.setBitmap(logoBitmap);
            this.logoBitmap = logoBitmap;
            this.logoPath = absolutePath;
            updateWizardData();
        }
    }

    @Override
    protected View createContentView(WizardCallingVariant variant, WizardData wizardData, LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_wizard_receipt_format, container, false);
        ButterKnife.bind(this, mainView);
        final XPayCurrency currency = XPayCurrency.fromValue(CurrencyPrefs.getDefaultCurrencyCode());
        // The sample text is set in a posted runnable, so it runs from the view's message queue
        // after this method has returned.
        receiptText.post(new Runnable() {
            @Override
            public void run() {
                receiptText.setText(getResources().getString(R.string.model_receipt_wizard_android, currency.name()));
            }
        });
        headerTexts = new EditText[5];
        headerTexts[0] = mainView.findViewById(R.id.receipt_header_1);
        headerTexts[1] = mainView.findViewById(R.id.receipt_header_2);
        headerTexts[2] = mainView.findViewById(R.id.receipt_header_3);
        headerTexts[3] = mainView.findViewById(R.id.receipt_header_4);
        headerTexts[4] = mainView.findViewById(R.id.receipt_header_5);

        footerTexts = new EditText[5];
        footerTexts[0] = mainView.findViewById(R.id.receipt_footer_1);
        footerTexts[1] = mainView.findViewById(R.id.receipt_footer_2);
        footerTexts[2] = mainView.findViewById(R.id.receipt_footer_3);
        footerTexts[3] = mainView.findViewById(R.id.receipt_footer_4);
        footerTexts[4] = mainView.findViewById(R.id.receipt_footer_5);
        // The formatter wraps lines to this per-line character limit.
        int maxCharactersPerLine = getResources().getInteger(R.integer.max_characters_per_line_at_receipt);
        receiptFormatter = new ReceiptFooterBuilder(getActivity(), maxCharactersPerLine);

        registerForContextMenu(logoView);
        keyboardListener = new SoftKeyboardListener(host.getContentView(), this);

        // With cloud sync on, every header field, footer field and the logo view are disabled and
        // the warning is shown; each sync event later calls startCloudSync again.
        if (cloudEnabled) {
            startCloudSync();
            for (EditText header : headerTexts) {
                header.setEnabled(false);
            }
            for (EditText footer : footerTexts) {
                footer.setEnabled(false);
            }
            logoView.setEnabled(false);
        }
        warningText.setVisibility(cloudEnabled ? View.VISIBLE : View.GONE);
        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the logo picker request is handled; any other request code falls through with
        // nothing done.
        switch (requestCode) {
            case LOAD_LOGO_REQUEST:
                if (resultCode != Activity.RESULT_OK) {
                    Log2.verbose(TAG, "Activity started for result 'LOAD_LOGO_REQUEST' returned NOK result code. ResultCode=" + resultCode);
                    return;
                }

                Uri uri = PhotoUtils.getImageUri(data, null);
                if (uri != null) {
                    try {
                        // The directory is created before the progress indicator is shown, so a
                        // failure here never leaves the indicator spinning.
                        File logoDir = ensureLogoDirectory();
                        showLogoProgress(true);
                        // Copies the picked image into the logo directory as a PNG at quality 100,
                        // scaled toward logoSize.
                        PhotoSaveTask task =
                                new PhotoSaveTask(getActivity(), Bitmap.CompressFormat.PNG, 100, logoDir, "ReceiptLogo_", "png");
                        task.setTargetSize(logoSize);
                        // The task is registered with the background-task fragment before it runs,
                        // so its result events can be held there while the fragment is not
                        // resumed.
                        logoLoader.startTask(task);
                        task.execute(uri);
                    } catch (IOException e) {
                        Log2.error(TAG, e.getMessage());
                        ActionDialog dialog = ActionDialog.create(getString(R.string.dialog_warning_title),
                                                                  getString(R.string.copy_image_error), 0);
                        getComponent().showDialog(dialog);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The same code that pickLogo uses when it asks for storage permission; a grant calls
            // pickLogo again, which now opens the picker, and a denial does nothing.
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickLogo();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach; the cloud and bitmap handlers below receive
        // events only while the fragment is attached.
        EventBusHelper.register(this);
    }

    @Override
    public void onStateRestored(Bundle activityData, WizardData wizardData) {
        WizardData workshopData = host.getState(WizardWorkshopSettingsFragment.class);

        boolean imageExists = false;
        // A stored logo is shown only when the logo preference is on; the view tag stays set until
        // the async load returns, so saveState still reports a logo meanwhile.
        if (AppPreferences.getInstance().isReceiptLogo()) {
            final ReceiptLogo logo = getReceiptLogoStore().getCurrent();

            if (logo != null) {
                Log2.verbose(TAG, "wizardData -> restoring logo from settings");
                logoView.setProgressVisible(true, true);
                logoView.setTag(R.id.logo, logo);
                logoPath = logo.getBitmapPath();

                logo.loadBitmapAsync(new ReceiptLogo.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        logoView.setTag(R.id.logo, null);
                        setLogo(bitmap, logo.getBitmapPath());
                        showLogoProgress(false);
                    }
                });
                imageExists = true;
            }
        }

        // May be null when nothing was saved; pickLogo then computes the size.
        logoSize = wizardData.getParcelable("logo_image_size_key");


        ShopItemProvider shopItemProvider = new ShopItemProvider(getActivity());
        ShopItem shopItem = shopItemProvider.getFirst();
        String header = null;
        String footer = null;
        // Empty workshop data means the workshop step has supplied nothing. In WIZARD_FIRST the
        // header is generated from the shop item and the footer from an all-null array sized to
        // the shop item's bottom lines; otherwise saved wizard lines are used if present, or else
        // the shop item's own lines.
        if (workshopData.isEmpty()) {
            if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
                Log2.verbose(TAG, "workshopData empty. Generating receipt footer and header using shopItem's fields " + shopItem);
                header = receiptFormatter.formatReceiptFooter(shopItem);
                String[] emptyFooterArray = new String[shopItem.getBottomLines().size()];
                footer = receiptFormatter.formatFooterLines(emptyFooterArray);
            } else {
                if (wizardData.isEmpty()) {
                    Log2.verbose(TAG, "workshopData empty and wizard data empty. Generating receipt footer and header using shopItem's topLines and bottomLines " + shopItem);
                    final List<String> topLines = shopItem.getTopLines();
                    header = receiptFormatter.formatLines(topLines.toArray(new String[topLines.size()]));
                    final List<String> bottomLines = shopItem.getBottomLines();

                    footer = receiptFormatter.formatFooterLines(bottomLines.toArray(new String[bottomLines.size()]));
                } else {
                    // non empty wizard data
                    Log2.verbose(TAG, "workshopData empty but wizard data is not empty. Generating receipt footer and header using wizard data's topLines and bottomLines " + shopItem);
                    header = receiptFormatter.formatLines(wizardData.getStringArray("receipt_header_line"));
                    footer = receiptFormatter.formatFooterLines(wizardData.getStringArray("receipt_footer_line"));
                }
            }
        } else {
            // workshop data not empty.
            Log2.verbose(TAG, "workshopData are not empty.");
            // With workshop data present, the header comes from the shop item when forced, from
            // the saved lines when the user edited it, and otherwise is rebuilt from workshop
            // data.
            if (wizardData.getBoolean("force_update_header")) {
                Log2.verbose(TAG, "workshopData not empty but FORCE_UPDATE_HEADER set to true. Generating receipt header using shopItem's fields " + shopItem);
                header = receiptFormatter.formatReceiptFooter(shopItem);
            } else {
                if (wizardData.getBoolean("header_changed")) {
                    Log2.verbose(TAG, "wizardData -> header was changed by user before. Using old header text from wizardData" + wizardData);
                    header = receiptFormatter.formatLines(wizardData.getStringArray("receipt_header_line"));
                } else {
                    Log2.verbose(TAG, "wizardData -> header was not changed. Generating new header text using workshopData " + workshopData);
                    header = receiptFormatter.formatCompanyFooter(workshopData);
                }
            }

            // An edited footer keeps its saved lines. An unedited one is rebuilt from the
            // VAT-payer setting and saved language in WIZARD_FIRST, and otherwise taken from the
            // shop item's bottom lines.
            if (wizardData.getBoolean("footer_changed")) {
                Log2.verbose(TAG, "wizardData -> footer was changed by user before. Using old footer text from wizardData " + wizardData);
                footer = receiptFormatter.formatFooterLines(wizardData.getStringArray("receipt_footer_line"));
            } else {
                if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
                    Log2.verbose(TAG, "wizardData -> footer was not changed and wizard is called as WIZARD_FIRST. Generating new footer text using workshopData " + workshopData);
                    Locale locale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
                    footer = receiptFormatter.buildFooterText(host.isDicVisible(), locale);
                } else {
                    final List<String> bottomLines = shopItem.getBottomLines();
                    Log2.verbose(TAG, "wizardData -> footer was not changed and wizard is called as ONLY_FRAGMENT. Using footer as list " + bottomLines);
                    footer = receiptFormatter.formatFooterLines(bottomLines.toArray(new String[bottomLines.size()]));
                }
            }
        }

        if (imageExists) {
            wizardData.putBoolean("logo_has_image_key", true);
        }

        // Applied on every branch, so the footer always reflects the current VAT-payer visibility.
        footer = receiptFormatter.adjustFooterVatPayer(footer, host.isDicVisible());

        fillTexts(headerTexts, header);
        fillTexts(footerTexts, footer);

        // Watchers take the text just filled as their baseline, so only later typing counts. When
        // the part is already marked changed they are skipped; on a new fragment the array stays
        // null, which saveState counts as changed, so the flag carries over.
        if (!wizardData.getBoolean("header_changed")) {
            headerWatchers = new ChangeTrackingWatcher[headerTexts.length];
            attachWatchers(headerTexts, headerWatchers, "headerEditText");
        }
        if (!wizardData.getBoolean("footer_changed")) {
            footerWatchers = new ChangeTrackingWatcher[footerTexts.length];
            attachWatchers(footerTexts, footerWatchers, "footerEditText");
        }
        if (getView() != null && wizardData.containsKey("header_id_key")) {
            EditText editText = getView().findViewById(wizardData.getInt("header_id_key"));
            editText.requestFocus();
            int selection = wizardData.getInt("header_selection_key");
            // The saved cursor is clamped to the restored text; for example, a saved selection of
            // 12 in an 8-character field becomes 8.
            editText.setSelection(Math.min(selection, editText.getText().length()));
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.restartInput(editText);
        }
    }

    @Override
    public void applyTo(WizardData data, ShopItemProvider shopItemProvider) {
        String[] headerTexts = data.getStringArray("receipt_header_line");
        String[] footerTexts = data.getStringArray("receipt_footer_line");

        // Arrays.copyOf throws on a null array, so both keys must be present. Shorter arrays are
        // padded with nulls, which become empty lines below, and longer ones are cut to five, so a
        // footer split into 7 lines keeps its first 5.
        headerTexts = Arrays.copyOf(headerTexts, 5);
        footerTexts = Arrays.copyOf(footerTexts, 5);

        String logoPath = data.getString("logo_bitmap_path");
        // A new path is inserted into the logo store unless it is already the current logo; any
        // failure turns the logo preference off instead of propagating.
        if (logoPath != null) {
            try {
                if (!isLogoStored(logoPath)) {
                    saveLogoToDatabase(logoPath);
                    Log2.info(TAG, "New logo with path '" + logoPath + "' saved");
                }
                AppPreferences.getInstance().setCashReceiptLogo(true);
            } catch (Exception e) {
                Log2.verbose(TAG, "Unable to save receipt logo", e);
                AppPreferences.getInstance().setCashReceiptLogo(false);
            }
        } else {
            // No path (for example after Remove) falls back to the saved has-image flag, which is
            // false once the view has neither a bitmap nor a loading tag.
            AppPreferences.getInstance().setCashReceiptLogo(data.getBoolean("logo_has_image_key"));
        }

        ShopItem shopItem = shopItemProvider.getFirst();
        for (int i = 0; i < headerTexts.length; i++) {
            shopItem.setTopLine(i, headerTexts[i] == null ? "" : headerTexts[i].trim());
            shopItem.setBottomLine(i, footerTexts[i] == null ? "" : footerTexts[i].trim());
        }
        shopItemProvider.update(shopItem);

        // Stored so a later saveState still reports the header as user-changed even after fresh
        // watchers have been attached.
        AppPreferences.getInstance().setReceiptHeaderChangedByUser(data.getBoolean("header_changed"));
        AppPreferences.getInstance().setReceiptFooterChangedByUser(data.getBoolean("footer_changed"));

        // Cleanup is skipped when the logo directory was never created.
        File logoDir = getLogoDirectory();
        if (!logoDir.exists() || !logoDir.isDirectory()) {
            return;
        }
        TransactionProvider transactionProvider = new TransactionProvider(getActivity().getApplicationContext());
        // Runs on the shared thread pool, off the UI thread, with the directory, the path just
        // applied (null after removal), the logo store and the transaction provider.
        UnusedLogoCleaner unusedLogoCleaner = new UnusedLogoCleaner(logoDir, logoPath, getReceiptLogoStore(), transactionProvider);
        unusedLogoCleaner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadLogoFromUri(Uri uri) {
        // Temporary photos are deleted before the copied image is read.
        PhotoUtils.deleteTempPhotos(getActivity());

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (Exception e) {
            Log2.error(TAG, "An error occurred during obtaining image from uri '" + uri + "' using content resolver." + e);
        }

        // The same bitmap instance is not set twice; the stored path is the uri's path, that is,
        // the copy that PhotoSaveTask made.
        if (bitmap != null && logoBitmap != bitmap) {
            File file = new File(uri.getPath());
            logoBitmap = bitmap;
            setLogo(logoBitmap, file.getAbsolutePath());
        }
        // Reached whatever the bitmap lookup gave, so the progress indicator always ends up hidden
        // here.
        showLogoProgress(false);
    }

    private void showLogoProgress(boolean show) {
        logoView.setProgressVisible(show, false);
    }

    private void fillTexts(EditText[] editTexts, String text) {
        // Lines go into the fields in order and leftover fields are cleared; for example, 3 lines
        // fill fields 0 to 2 and clear 3 and 4, while a 7th line is dropped.
        String[] lines = StringUtils.splitLines(text);
        int count = Math.min(editTexts.length, lines.length);
        int i = 0;
        for (; i < count; i++) {
            editTexts[i].setText(lines[i]);
        }
        for (; i < editTexts.length; i++) {
            editTexts[i].setText("");
        }
    }

    private void attachWatchers(EditText[] editTexts, ChangeTrackingWatcher[] watchers, String debugString) {
        int count = Math.min(editTexts.length, watchers.length);
        for (int i = 0; i < count; i++) {
            EditText edit = editTexts[i];
            String text = edit.getText().toString();
            watchers[i] = new ChangeTrackingWatcher(text, debugString);
            edit.addTextChangedListener(watchers[i]);
        }
    }

    private boolean isLogoStored(String path) {
        // With the logo preference off, the path is never treated as stored, so applyTo inserts a
        // new row for it.
        if (!AppPreferences.getInstance().isReceiptLogo()) {
            return false;
        }
        ReceiptLogo receiptLogo = getReceiptLogoStore().getCurrent();
        return receiptLogo != null && path.equals(receiptLogo.getBitmapPath());
    }

    private boolean anyChanged(ChangeTrackingWatcher[] watchers) {
        for (ChangeTrackingWatcher watcher : watchers) {
            if (watcher.isChanged()) {
                return true;
            }
        }
        return false;
    }

    private String[] readTexts(EditText[] editTexts) {
        String[] result = new String[editTexts.length];
        for (int i = 0; i < editTexts.length; i++) {
            result[i] = editTexts[i].getText().toString();
        }
        return result;
    }

    private File getLogoDirectory() {
        // A receipt_logos folder under the app's own external Pictures directory.
        return new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "receipt_logos");
    }

    private File ensureLogoDirectory() throws IOException {
        File dir = getLogoDirectory();
        if (dir.exists()) {
            return dir;
        }
        // The .nomedia marker is written only when the directory is first created here.
        if (!dir.mkdirs()) {
            throw new IOException("Directory '" + dir + "' does not exist and it is not possible to create it");
        } else {
            PhotoUtils.ensureNoMediaFile(dir);
        }
        return dir;
    }

    private Point computeLogoSize() {
        // The logo is as wide as the first header field; the width is 0 if that field has not been
        // laid out yet.
        int width = headerTexts[0].getWidth();
        int height = getResources().getDimensionPixelSize(R.dimen.logo_image_height);
        return new Point(width, height);
    }

    private void showCopyError() {
        ActionDialog dialog = ActionDialog.create(getString(R.string.error_occurred), getString(R.string.copy_image_error), 0);
        getBaseActivity().showDialog(dialog);
    }

    private void updateWizardData() {
        // Writes the fields to the wizard state and persists them to the shop item at once. Logo
        // changes, keyboard hide, focus loss, Home and resume all pass through here.
        if (started) {
            WizardData wizardData = host.getState(getClass());
            saveState(wizardData);
            applyTo(wizardData, host.getCompanyRepository());
        }
    }

    private void startCloudSync() {
        if (cloudEnabled) {
            try {
                // The runnable constructor can throw SQLException, which is shown as an error
                // dialog instead of starting the sync.
                AsyncTask.execute(new CloudSyncRunnable(this, synchronizationInProgressLayout));
            } catch (SQLException e) {
                getBaseActivity().showDialog(ErrorDialogs.createErrorDialog(getActivity()).build());
            }
        }
    }

    @Override
    public void onSyncComplete() {
        // NOOP
    }

    /**
     * Reads and writes the same header and footer keys that saveState and applyTo use, on a
     * WizardData passed in by the caller.
     */
    public static class ReceiptLines {
        final WizardData wizardData;

        ReceiptLines(WizardData wizardData) {
            this.wizardData = wizardData;
        }

        public void setHeaderLines(String[] headerLines) {
            wizardData.putStringArray("receipt_header_line", headerLines);
        }

        public void setFooterLines(String[] footerLines) {
            wizardData.putStringArray("receipt_footer_line", footerLines);
        }

        boolean hasFooterLines() {
            return wizardData.containsKey("receipt_footer_line");
        }

        public List<String> getFooterLines() {
            // The returned list is a fixed-size view over the stored array; check hasFooterLines
            // first, since a missing key leaves nothing to wrap.
            return Arrays.asList(wizardData.getStringArray("receipt_footer_line"));
        }
    }

    private ReceiptLogoProvider getReceiptLogoStore() {
        // Created lazily on first use with the application context.
        if (receiptLogoStore == null) {
            receiptLogoStore = new ReceiptLogoProvider(getActivity().getApplicationContext());
        }
        return receiptLogoStore;
    }

    private void pickLogo() {
        // Computed only when neither the restored data nor an earlier pick supplied a size.
        if (logoSize == null) {
            logoSize = computeLogoSize();
        }
        if (!FileUtils.hasStoragePermission()) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        } else {
            Intent pickerIntent = PhotoUtils.createLogoPickerIntent(getActivity());
            startActivityForResult(pickerIntent, LOAD_LOGO_REQUEST);
        }
    }

    private void saveLogoToDatabase(String path) throws Exception {
        ReceiptLogo receiptLogo = new ReceiptLogo();
        receiptLogo.setBitmapPath(path);
        // Any insert count other than 1 is treated as a failure; applyTo catches it and turns the
        // logo preference off.
        if (getReceiptLogoStore().insert(receiptLogo) != 1) {
            throw new Exception("Unable to save receipt logo to the database.");
        }
    }

    /**
     * Only in WIZARD_FIRST: navigation is hidden while the keyboard shows and shown when it hides.
     */
    private void updateWizardNavigation(boolean keyboardVisible) {
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
            if (keyboardVisible) {
                host.hideNavigation();
            } else {
                host.showNavigation();
                // Posted so the relayout runs after navigation has been shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        host.getContentView().requestLayout();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before updateWizardData so the resume write actually runs; navigation is
        // reset to shown.
        started = true;
        updateWizardData();
        keyboardListener.reset();
        updateWizardNavigation(false);
    }

    @Override
    public void onDetach() {
        EventBusHelper.unregister(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, updateWizardData skips writing, since the fields belong to a view that is
        // gone.
        started = false;
        keyboardListener.detach();
    }

    @Override
    public void onKeyboardShow() {
        updateWizardNavigation(true);
    }

    @Override
    public void onKeyboardHide(EditText activeEditText) {
        // Closing the keyboard persists the edited text and brings the wizard navigation back.
        updateWizardData();
        updateWizardNavigation(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Only in ONLY_FRAGMENT does Home persist and go back here; every other case goes
                // to the superclass.
                if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
                    updateWizardData();
                    host.goBack();
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before onActivityResult starts a save task, since that code uses logoLoader
        // without a null check.
        logoLoader = getBackgroundTask();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clearing the tag as well as the bitmap makes saveState report no logo, and the null
            // path makes applyTo turn the logo preference off.
            case REMOVE_ID:
                logoView.setBitmap(null);
                logoView.setTag(R.id.logo, null);
                logoBitmap = null;
                logoPath = null;
                updateWizardData();
                return true;
            case CHOOSE_ID:
                pickLogo();
                return true;
        }
        return false;
    }

    @Override
    public boolean isNextAllowed() {
        // Always allows Next; a profile that forces card payments first takes the card reader step
        // out of the blacklist.
        boolean cardFunctionalityForced = getResources().getBoolean(R.bool.force_card_method);
        if (cardFunctionalityForced) {
            Log2.verbose(TAG, "Removing " + WizardSettingsCardReaderFragment.class.getSimpleName() + " from blacklist because application profile forces it.");
            host.startScenario(ScenarioBlacklist.REMOVE, WizardSettingsCardReaderFragment.class);
        }
        return true;
    }

    @Override
    public boolean isBackAllowed() {
        // In ONLY_FRAGMENT the fragment navigates back itself and returns false.
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            host.goBack();
            return false;
        } else {
            return true;
        }
    }

    @OnClick(R.id.logo_layout)
    public void onClickLogo(View view) {
        // A logo already shown opens the Choose and Remove menu; with no logo, the picker opens
        // straight away.
        if (logoView.hasBitmap()) {
            logoView.showContextMenu();
        } else {
            pickLogo();
        }
    }

    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent record) {
        startCloudSync();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent ping) {
        startCloudSync();
    }

    /**
     * Sticky, so the last posted ResetEvent is also delivered when the fragment registers.
     */
    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent reset) {
        startCloudSync();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view == logoView) {
            // Choose is ordered before Remove by the order values 1 and 10.
            menu.add(Menu.NONE, CHOOSE_ID, 1, R.string.choose_logo);
            menu.add(Menu.NONE, REMOVE_ID, 10, R.string.remove_logo);
        }
    }

    private static final int CHOOSE_ID = 11;
    private static final int REMOVE_ID = 10;

    private static final int LOAD_LOGO_REQUEST = 1;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus persists the fields, as hiding the keyboard does.
        if (!hasFocus) {
            updateWizardData();
        }
    }

    @Subscribe
    public void onLoadBitmapError(final LoadBitmapError event) {
        final boolean resumed = isResumed();
        Log2.verbose(TAG, "Got " + event + " when fragment is " + (resumed ? "" : "not ") + "resumed");
        // When resumed, the loader is reset and the error is shown on the UI thread. Otherwise the
        // event is handed to the loader with addEvent.
        if (resumed) {
            logoLoader.reset();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCopyError();
                    Log2.error(TAG, "cannot copy new logo to '" + getLogoDirectory() + "' folder. " + event.message);
                    // Passing null still runs the temp-photo cleanup and ends by hiding the logo
                    // progress.
                    loadLogoFromUri(null);
                }
            });
        } else {
            logoLoader.addEvent(event);
        }
    }

    @Subscribe
    public void onLoadBitmapSuccess(final LoadBitmapSuccessEvent event) {
        final boolean resumed = isResumed();
        Log2.verbose(TAG, "Got " + event + " when fragment is " + (resumed ? "" : "not ") + "resumed");
        // On success the loader is reset and the copied image is loaded; when not resumed, the
        // event is handed to the loader as in the error case.
        if (isResumed()) {
            logoLoader.reset();
            loadLogoFromUri(event.uri);
        } else {
            logoLoader.addEvent(event);
        }
    }
}
