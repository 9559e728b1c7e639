/*
 * Holds the editable state of one inventory goods item for an edit screen: a builder with the
 * field values, the raw name and price text with their errors, the image, the lookup lists and the
 * result flags. initialize() must run first, because it sets the context that the repositories,
 * string lookups and feature checks use. Setters change the builder, and each actual change calls
 * notifyListeners(). Database reads, image decoding, barcode checks and saving run in AsyncTasks,
 * and their results are applied and announced in onPostExecute. The whole state is parcelled so
 * that the screen can be rebuilt.
 */
package com.telbelia.mpos.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.MeasurementUnitProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.ValueException;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.scan.ScanFeatures;
import com.telbelia.mpos.ui.dialog.ActionDialog.MessageDialogBuilder;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.google.common.base.Objects;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

final class InventoryItemEditState extends ObservableModel<InventoryItemEditState> {


    /**
     * Sentinel that getPrice() returns when the price text does not parse. An empty text returns
     * it too.
     */
    static final BigDecimal INVALID_PRICE = new BigDecimal("-1");
    /**
     * Builder that receives every accepted value and produces the GoodsItem on build(). It is set
     * by initialize(attach=true) or read from the parcel, and most getters read from it.
     */
    private ArticleBuilder item;
    private Context context;

    /**
     * Raw text as typed, kept even when the builder rejected it, so the field can show the invalid
     * input with its error.
     */
    private String nameText = "";
    private String priceText = "";

    /**
     * Read from the profile when the object is constructed, including when it is restored from a
     * parcel, so it is never written to the parcel.
     */
    private List<CharSequence> currencies = Arrays.asList(SmartPosApp.getProfile().getCurrencyNames());
    private String nameError;
    private String priceError;

    private MessageDialogBuilder dialogModel;

    /**
     * Flag indicating that the item or related items were changed.
     */
    private boolean saved;

    /**
     * Flag indicating that items were deleted during the edit
     */
    private boolean itemsAdded;

    /**
     * Flag, indicating that item was saved successfully
     */
    private boolean itemSaved;

    /**
     * Flag, indicating that this inventory item is linked to at least one other inventory item.
     */
    private boolean attachedToAnother;

    /**
     * Flag, indicating that inventory groups were changed during the item edit.
     */
    private boolean groupsChanged;

    /**
     * Picture currently shown. pendingImageUri is the picture kept with the item: it comes from
     * the builder's image path and is updated by save(). When the two differ, the shown picture
     * has not been saved.
     */
    private Uri loadedImageUri;
    private Uri pendingImageUri;

    private Bitmap imageBitmap;

    private boolean loadingPicture;

    private List<MeasurementUnitItem> measurementUnits = new ArrayList<MeasurementUnitItem>();

    private List<VatItem> vatItems = new ArrayList<VatItem>();

    private MeasurementUnitProvider measurementUnitRepo;
    private VatItemProvider vatRepo;

    private InventoryItemProvider itemRepo;

    private String barcodeError;

    /**
     * Leaves item and context null, so initialize() must be called before any other method.
     */
    InventoryItemEditState() {
    }

    /**
     * Created lazily from the application context. It needs initialize() to have set the context,
     * and it may first run on the background thread.
     */
    private MeasurementUnitProvider getMeasurementUnitRepo() {
        if (measurementUnitRepo == null) {
            measurementUnitRepo = new MeasurementUnitProvider(context.getApplicationContext());
        }
        return measurementUnitRepo;
    }

    private VatItemProvider getVatRepo() {
        if (vatRepo == null) {
            vatRepo = new VatItemProvider(context.getApplicationContext());
        }
        return vatRepo;
    }

    private boolean isVatSupported() {
        return context.getResources().getBoolean(R.bool.feature_vat_support);
    }

    private boolean isVatEnabled() {
        return AppPreferences.getInstance().isVatTaxpayer();
    }

    private InventoryItemProvider getItemRepo() {
        if (itemRepo == null) {
            itemRepo = new InventoryItemProvider(context);
        }
        return itemRepo;
    }

    /**
     * On success the previous price error is cleared. A rejected value turns the ValueException
     * into a localized message and leaves the builder's price as the builder keeps it.
     */
    private void applyPrice(BigDecimal price) {
        try {
            item.setPrice(price);
            priceError = null;
        } catch (ValueException e) {
            priceError = context.getString(e.errorTextId, e.getArguments());
        }
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them, so any field added to
     * one method must be added at the same position in the other. context, the repositories,
     * imageBitmap and barcodeError are not written, so they start null here until initialize() or
     * a setter fills them.
     */
    private InventoryItemEditState(Parcel src) {
        src.readTypedList(measurementUnits, MeasurementUnitItem.CREATOR);
        src.readTypedList(vatItems, VatItem.CREATOR);
        loadedImageUri = src.readParcelable(getClass().getClassLoader());
        pendingImageUri = src.readParcelable(getClass().getClassLoader());

        nameText = src.readString();
        nameError = src.readString();
        priceText = src.readString();
        priceError = src.readString();

        loadingPicture = src.readByte() == 1;

        saved = src.readByte()  == 1;
        itemSaved = src.readByte() == 1;
        attachedToAnother = src.readByte() == 1;
        groupsChanged = src.readByte() == 1;
        itemsAdded = src.readByte() == 1;

        // The dialog model travels with the state, so a pending warning from save() survives a
        // recreation of the screen.
        dialogModel = src.readParcelable(MessageDialogBuilder.class.getClassLoader());

        item = src.readParcelable(getClass().getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(measurementUnits);
        dest.writeTypedList(vatItems);
        dest.writeParcelable(loadedImageUri, flags);
        dest.writeParcelable(pendingImageUri, flags);

        dest.writeString(nameText);
        dest.writeString(nameError);
        dest.writeString(priceText);
        dest.writeString(priceError);

        dest.writeByte((byte) (loadingPicture ? 1 : 0));

        dest.writeByte((byte) (saved ? 1 : 0));
        dest.writeByte((byte) (itemSaved ? 1 : 0));
        dest.writeByte((byte) (attachedToAnother ? 1 : 0));
        dest.writeByte((byte) (groupsChanged ? 1 : 0));
        dest.writeByte((byte) (itemsAdded ? 1 : 0));

        dest.writeParcelable(dialogModel, flags);

        dest.writeParcelable(item, flags);
    }

    /**
     * Nothing is deleted when both URIs are equal, including when both are null. After a
     * successful save() they are equal, because save() copies the shown URI into pendingImageUri.
     */
    void discardUnusedPicture() {
        if (!Objects.equal(pendingImageUri, loadedImageUri)) {
            // The loaded picture differs from the stored one, so it is discarded
            PhotoUtils.deleteUri(loadedImageUri);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    CharSequence getPriceError() {
        return priceError;
    }

    /**
     * Writes the item in the background and reports the outcome on the UI thread. A failure leaves
     * a warning dialog model. A success sets both result flags. Listeners are notified in either
     * case.
     */
    void save() {

        new AsyncTask<Void, Void, Exception>() {

            protected Exception doInBackground(Void... aVoid) {

                // The previously kept picture file is deleted, and the builder gets the shown
                // picture's path, or null if the picture was removed. This happens before build(),
                // so the stored item refers to the new file.
                if (!Objects.equal(loadedImageUri, pendingImageUri)) {

                    PhotoUtils.deleteUri(pendingImageUri);

                    if (loadedImageUri == null) {
                        item.setImagePath(null);
                    } else {
                        item.setImagePath(loadedImageUri.getPath());
                    }

                    pendingImageUri = loadedImageUri;
                }

                try {
                    GoodsItem result = item.build();
                    // All good - store item
                    if (getItemRepo().createOrUpdate(result).getNumLinesChanged() != 1) {
                        return new Exception(context.getString(R.string.error_occurred));
                    }
                } catch (ValueException e) {
                    return new Exception(context.getString(e.errorTextId, e.getArguments()));
                }

                return null;

            }

            @Override
            protected void onPostExecute(Exception error) {

                if (error != null) {
                    dialogModel = new MessageDialogBuilder()
                            .setTitle(context.getString(R.string.dialog_warning_title))
                            .setMessage(error.getMessage());
                } else {
                    saved = true;
                    itemSaved = true;
                }

                notifyListeners();
            }

        }.execute();
    }

    boolean isSaved() {
        return saved;
    }

    boolean hasDialog() {
        return dialogModel != null;
    }

    /**
     * One-shot: the model is handed out once and cleared, so the same dialog is not shown again
     * after the next notification. Call hasDialog() first, or this throws.
     */
    MessageDialogBuilder consumeDialogModel() {
        if (dialogModel == null) throw new IllegalStateException("No dialog model available. Check with #hasDialog()");

        MessageDialogBuilder result = dialogModel;
        dialogModel = null;
        return result;
    }

    /**
     * Valid only if the builder accepts all values and the last barcode check found no conflict.
     * build() is called here only for validation, and its result is discarded.
     */
    boolean isValid() {
        try {
            item.build();
            return getBarcodeError() == null;
        } catch (ValueException e) {
            return false;
        }
    }

    boolean hasPicture() {
        return loadedImageUri != null;
    }

    String getItemUid() {
        return item.getUid();
    }

    /**
     * Requires an item already stored. An item without a uid throws before the repository is
     * queried.
     */
    GoodsItem getSavedItem() {
        String itemUid = item.getUid();
        if (itemUid == null) {
            throw new IllegalStateException("An attempt to delete item which is not saved in the DB");
        }

        return getItemRepo().getById(itemUid);
    }

    CharSequence getBarcodeError() {
        return barcodeError;
    }

    /**
     * Meant to be called only when isCurrencyLocked() is false, because it throws otherwise. The
     * cloud message wins whenever cloud synchronization is on.
     */
    String getCurrencyChangeWarning() {
        if (isCurrencyLocked()) {
            throw new IllegalStateException("getCurrencyCannotBeChangedWarningText() called when currency can be changed");
        }
        return isCloudEnabled() ? context.getString(R.string.cloud_item_cannot_be_edited_locally) : context.getString(R.string.cannot_change_currency);
    }

    /**
     * An attached parent article always returns false. Otherwise the result is true only when
     * cloud sync is off and no other item links to this one. For example, with no parent, sync off
     * and attachedToAnother false, the result is true.
     */
    boolean isCurrencyLocked() {
        GoodsItem parent = getAttachedArticle();
        if ( parent != null) {
            return false;
        }

        return !isCloudEnabled() && !attachedToAnother;
    }

    boolean isFavorite() {
        return item.isFavorite();
    }

    void markGroupsChanged() {
        groupsChanged = true;
    }

    /**
     * Returns the edited item's uid and whether groups were changed, so the caller can refresh its
     * lists. getItemUid() is null for an item never saved.
     */
    Intent createResultIntent() {
        return new Intent()
                .putExtra("editedItemUid", getItemUid())
                .putExtra("inventoryGroupsChangedDuringItemEdit", groupsChanged);
    }

    /**
     * Either a successful save or a deletion during the edit makes the caller treat the edit as a
     * change.
     */
    public int getResultCode() {
        return itemSaved || itemsAdded ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    boolean isCloudEnabled() {
        return CloudPreferences.getInstance().isCloudSynchronized();
    }

    /**
     * An item kept by the cloud cannot be edited here.
     */
    boolean isReadOnly() {
        return isCloudEnabled();
    }

    /**
     * Returns this instance rather than a copy. snapshot() uses it too, so listeners see the live
     * object.
     */
    public InventoryItemEditState self() {
        return this;
    }

    /**
     * A null URI, or the URI already shown, starts no decoding. A file that fails to decode leaves
     * the picture unchanged, but listeners are still notified.
     */
    void setPicture(final Uri uri) {

        if (uri != null && !Objects.equal(uri, loadedImageUri)) {

            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return BitmapFactory.decodeFile(uri.getPath());
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {

                    if (bitmap != null) {
                        // The replaced picture is deleted only when it is not the kept one, so the
                        // stored picture file survives until save() replaces it.
                        if (!Objects.equal(pendingImageUri, loadedImageUri)) {
                            PhotoUtils.deleteUri(loadedImageUri);
                        }
                        imageBitmap = bitmap;
                        loadedImageUri = uri;
                    }

                    notifyListeners();
                }

            }.execute();
        }

        // Cleared right away, not after decoding, so the loading indicator ends even when no task
        // was started.
        if (loadingPicture) {
            loadingPicture = false;
            notifyListeners();
        }
    }

    void setArticleGroup(ArticleGroupItem group) {
        if (!Objects.equal(group, item.getGroup())) {
            item.setGroup(group);
            notifyListeners();
        }
    }

    void setAttachedArticle(GoodsItem article) {
        if (!Objects.equal(article, item.getParent())) {
            item.setParent(article);
            notifyListeners();
        }
    }

    void setMeasurementUnit(MeasurementUnitItem item) {
        if (!Objects.equal(item, this.item.getMeasurementUnit())) {
            this.item.setMeasurementUnit(item);
            notifyListeners();
        }
    }

    void setVatItem(VatItem item) {
        if (!Objects.equal(item, this.item.getTax())) {
            this.item.setTax(item);
            notifyListeners();
        }
    }

    /**
     * The text is stored before validation, so a rejected name still shows what was typed. Only
     * the message id is used here, without format arguments, unlike the price errors.
     */
    void setName(String name) {
        if (!Objects.equal(name, item.getText())) {
            this.nameText = name;
            try {
                item.setText(name);
                this.nameError = null;
            } catch (ValueException ex) {
                nameError = context.getString(ex.errorTextId);
            }
            notifyListeners();
        }
    }

    /**
     * An empty collection changes nothing. Any deletion marks the state as saved, and
     * getResultCode() then returns RESULT_OK.
     */
    void onItemsDeleted(Collection<GoodsItem> deletedItems) {
        if (deletedItems.iterator().hasNext()) {
            saved = true;
            itemsAdded = true;
            notifyListeners();
        }
    }

    /**
     * With attach=false only the context is stored. This fits a state restored from a parcel,
     * which already holds its builder. With attach=true the builder is adopted, missing values get
     * defaults, and a background task loads units, VAT items, the stored picture and the link
     * status.
     */
    public void initialize(boolean attach, Context context, final ArticleBuilder item) {

        this.context = context;

        if (!attach) {
            return;
        }

        this.item = item;

        nameText = StringUtils.toStringSafe(item.getText(), false);

        // A missing text goes through the same validation as user input, so a new item shows its
        // name error from the start.
        if (item.getText() == null) {
            setName(StringUtils.toStringSafe(item.getText(), false));
        }

        // toPlainString avoids exponent notation. For example, a price of 1E+1 shows as "10".
        priceText = item.getPrice() == null ? "" : item.getPrice().toPlainString();

        if (item.getPrice() == null) {
            setPrice("");
        }

        if (StringUtils.isEmpty(item.getCurrency())) {

            String currencyCode;

            // Without a default currency, the profile's
            // first currency is used, which fails if the profile has none.
            if (CurrencyPrefs.hasDefaultCurrency()) {
                currencyCode = XPayCurrency.fromValue(CurrencyPrefs.getDefaultCurrencyCode()).name();
            } else {
                // Each profile currency name is a CharSequence, so it is converted with toString()
                // before being stored in the builder.
                currencyCode = getCurrencies().get(0).toString();
            }
            item.setCurrency(currencyCode);
        }

        // A unit is always set, so getMeasurementUnit() is not null after attaching.
        if (item.getMeasurementUnit() == null) {
            item.setMeasurementUnit(MeasurementUnitItem.DEFAULT_COMMON_UNITS);
        }

        // The image path is read from the builder. The file is decoded later on the background
        // thread.
        String imagePath = item.getImagePath();
        if (!StringUtils.isEmpty(imagePath)) {
            pendingImageUri = FileUtils.getFileUri(new File(imagePath));
        }

        new AsyncTask<Void, Void, Bundle>() {

            @Override
            protected Bundle doInBackground(Void... aVoid) {

                Bundle result = new Bundle();

                List<MeasurementUnitItem> units = getMeasurementUnitRepo().getAll();
                result.putParcelableArrayList("measurementUnits", units == null ? null : new ArrayList<>(units));

                List<VatItem> vats = getVatRepo().findAll();
                result.putParcelableArrayList("vatItems", vats == null ? null : new ArrayList<>(vats));

                if (pendingImageUri != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(pendingImageUri.getPath());
                    result.putParcelable("imageBitmap", bitmap);
                    // Set on the background thread. Marking the stored picture as shown keeps
                    // discardUnusedPicture() and save() from deleting it.
                    loadedImageUri = pendingImageUri;
                }

                // Only a saved item (with a uid) can be linked by another item. For a new item the
                // key is absent, and getBoolean then returns false.
                if (!StringUtils.isEmpty(item.getUid())) {
                    GoodsItem editedGoodsItem = getItemRepo().getById(item.getUid());
                    GoodsItem attached = getItemRepo().getAttachedItem(editedGoodsItem);
                    result.putBoolean("isEditedItemAttachedToAnother", attached != null);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Bundle result) {

                ArrayList<MeasurementUnitItem> units = result.getParcelableArrayList("measurementUnits");
                // A null result from either repository keeps the current list rather than emptying
                // it.
                if (units != null) {
                    measurementUnits.clear();
                    measurementUnits.addAll(units);
                }

                ArrayList<VatItem> vatList = result.getParcelableArrayList("vatItems");
                if (vatList != null) {
                    vatItems.clear();
                    // VAT items are sorted by their own natural order before they are shown.
                    Collections.sort(vatList);
                    vatItems.addAll(vatList);
                }

                imageBitmap = result.getParcelable("imageBitmap");
                attachedToAnother = result.getBoolean("isEditedItemAttachedToAnother");

                notifyListeners();
            }

        }.execute();

    }

    /**
     * Worked cases: "12.50" becomes BigDecimal 12.50 in the builder with no error; "" raises the
     * missing-price error; "abc" fails to parse and raises the invalid-price error. In the last
     * two cases the builder's price is set to null, and the message from this ValueException
     * replaces any message that applyPrice(null) produced.
     */
    void setPrice(String value) {
        try {
            priceText = value;
            if (StringUtils.isEmpty(priceText)) {
                throw new ValueException(R.string.warning_goods_item_price_missing);
            }
            try {
                applyPrice(new BigDecimal(priceText));
            } catch (NumberFormatException e) {
                throw new ValueException(R.string.warning_goods_item_price_invalid);
            }
        } catch (ValueException e) {
            applyPrice(null);
            priceError = context.getString(e.errorTextId, e.getArguments());
        }

        notifyListeners();
    }

    @Override
    public InventoryItemEditState snapshot() {
        return self();
    }

    /**
     * Only currencies from the profile list are accepted, and anything else throws. Setting the
     * current currency again does not notify listeners.
     */
    void setCurrency(String currency) {

        if (!getCurrencies().contains(currency)) {
            throw new IllegalArgumentException(
                    "Currency '" + currency + "' is not available in profile: " + getCurrencies());
        }

        if (!Objects.equal(currency, item.getCurrency())) {
            item.setCurrency(currency);
            notifyListeners();
        }
    }

    String getName() {
        return nameText;
    }

    void setArticleNumber(String articleNumber) {
        articleNumber = StringUtils.toNullIfEmpty(articleNumber);

        // Empty and null article numbers compare as equal, so clearing an already empty one does not
        // notify.
        if (!Objects.equal(articleNumber, StringUtils.toNullIfEmpty(item.getAnr()))) {
            item.setAnr(articleNumber);
            notifyListeners();
        }
    }

    String getNameError() {
        return nameError;
    }

    /**
     * Rebuilds through the private parcel constructor. initialize() must still be called
     * afterwards to supply the context.
     */
    public static final Parcelable.Creator<InventoryItemEditState> CREATOR = new Parcelable.Creator<InventoryItemEditState>() {
        public InventoryItemEditState createFromParcel(Parcel source) {
            return new InventoryItemEditState(source);

        }

        public InventoryItemEditState[] newArray(int size) {
            return new InventoryItemEditState[size];
        }

    };

    /**
     * Empty input is treated as null, and the new value is compared with the builder's value
     * normalized the same way. A cleared barcode starts no uniqueness lookup.
     */
    void setBarcode(String barcode) {

        final String normalizedBarcode = StringUtils.toNullIfEmpty(barcode);
        if (!Objects.equal(normalizedBarcode, StringUtils.toNullIfEmpty(item.getEan()))) {

            item.setEan(normalizedBarcode);
            notifyListeners();

            if (normalizedBarcode == null) {
                return;
            }

            new AsyncTask<Void, Void, GoodsItem>() {

                @Override
                protected GoodsItem doInBackground(Void... aVoid) {
                    return getItemRepo().getByEan(normalizedBarcode);
                }

                @Override
                protected void onPostExecute(GoodsItem itemWithEan) {
                    String error = null;

                    // Finding the same EAN on this item itself is not a conflict. Only a different
                    // uid marks the barcode as non-unique, and listeners hear only when the error
                    // text actually changes.
                    if (itemWithEan != null && !Objects.equal(getItemUid(), itemWithEan.getUid())) {
                        error = context.getString(R.string.non_unique_barcode);
                    }

                    if (!Objects.equal(barcodeError, error)) {
                        barcodeError = error;
                        notifyListeners();
                    }
                }

            }.execute();
        }
    }

    /**
     * Read-only views of the internal lists. Callers must use the setters, and the list contents
     * change only in initialize().
     */
    List<CharSequence> getCurrencies() {
        return Collections.unmodifiableList(currencies);
    }

    List<MeasurementUnitItem> getMeasurementUnits() {
        return Collections.unmodifiableList(measurementUnits);
    }

    List<VatItem> getVatItems() {
        return Collections.unmodifiableList(vatItems);
    }

    boolean isArticleGroupsSupported() {
        return context.getResources().getBoolean(R.bool.feature_article_groups_support);
    }

    /**
     * VAT controls need both the build feature flag and the taxpayer preference.
     */
    boolean canUseVat() {
        return isVatSupported() && isVatEnabled();
    }

    boolean isScannerAvailable() {
        return ScanFeatures.isBarcodeScanningEnabled(context);
    }

    boolean isAttachedArticleSupported() {
        return context.getResources().getBoolean(R.bool.feature_attached_article);
    }

    boolean hasVatItems() {
        return !vatItems.isEmpty();
    }

    /**
     * Parses the raw text on every call rather than reading the builder, so an invalid text still
     * gives a value: INVALID_PRICE.
     */
    BigDecimal getPrice() {
        try {
            return new BigDecimal(priceText);
        } catch (NumberFormatException e) {
            return INVALID_PRICE;
        }
    }

    VatItem getSelectedVatItem() {
        return item.getTax();
    }

    String getCurrency() {
        return item.getCurrency();
    }

    ArticleGroupItem getArticleGroup() {
        return item.getGroup();
    }

    MeasurementUnitItem getMeasurementUnit() {
        return item.getMeasurementUnit();
    }

    String getArticleNumber() {
        return item.getAnr();
    }

    String getBarcode() {
        return item.getEan();
    }

    GoodsItem getAttachedArticle() {
        return item.getParent();
    }

    Bitmap getImageBitmap() {
        return imageBitmap;
    }

    void toggleFavorite() {
        item.setFavorite(!item.isFavorite());
        notifyListeners();
    }

    /**
     * Notifies only on the transition into loading. setPicture() ends it.
     */
    void beginLoadingPicture() {
        if (!loadingPicture) {
            loadingPicture = true;
            notifyListeners();
        }
    }

    /**
     * Only clears what is shown. The stored file is deleted later by save(), which then also
     * clears the builder's image path.
     */
    void removePicture() {
        if (loadedImageUri == null) {
            throw new IllegalStateException("onRemovePicture() called when there is no picture loaded - loadedImageUri is null");
        }
        imageBitmap = null;
        loadedImageUri = null;
        notifyListeners();
    }

    boolean isLoadingPicture() {
        return loadingPicture;
    }
}
