/*
 * Rejects an image request at construction when its target file already exists. On the Intent path
 * this validation runs before findOrCreateRecord, so no record is inserted for an image already on
 * disk. execute marks the record processed and requests the image by id. On success the record is
 * deleted, the base64 payload is decoded to a bitmap and written as PNG to the file named by
 * GetImageData. The logo preference changes only when that file is the receipt-logo file for the
 * id.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.ImageData;
import com.telbelia.mpos.cloud.GetImageData;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.cloud.exception.ObjectAlreadySynchronizedException;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.IOException;

/**
 * Fetches an image (a receipt logo or an item photo) into the file named by GetImageData. For the
 * receipt logo it then updates the cash-receipt logo preference.
 */
class ImageSynchronizator extends BaseSynchronizator<GetImageData, GetImageData, ImageData> {

    /**
     * Static copy of the log tag, because the base class keeps its own logTag private.
     */
    private static final String logTag = Log2.shortTagOf(ImageSynchronizator.class);

    ImageSynchronizator(Context context, SavedEventProvider owner, GetImageData getImageData) throws CloudException {
        super(context, owner, getImageData);
    }

    ImageSynchronizator(Context context, SavedEventProvider owner, GetImageData getImageData, SaveEventRecord stored)
            throws CloudException {
        super(context, owner, getImageData, stored);
    }

    @Override
    public void execute(AeviMerchantPortalManager manager) {
        super.execute(manager);
        // Only the image id is sent; the target file stays in the process object for handleImage.
        manager.getImage(this, getProcessObject().getImageId());
    }

    public void handleImage(ImageData response) {
        // The record is deleted before decoding, so a failure to write the file below does not put
        // the record back.
        super.onSuccessfulResponse(response);

        if (response != null) {
            String base64 = response.getBase64();
            // Flag 0 is Base64.DEFAULT.
            byte[] imageData = Base64.decode(base64, 0);
            // Receipt-logo file for this image id, used only to tell a logo from an item photo.
            File logoFile = PhotoUtils.getCloudReceiptLogoFile(getContext(), getProcessObject().getImageId());
            try {
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                PhotoUtils.saveBitmap(imageBitmap, Bitmap.CompressFormat.PNG, 100, getProcessObject().getImageFile());
                // Set to true only after saveBitmap returns without an IOException, and only for
                // the receipt logo (item photos leave it alone).
                if (getProcessObject().isImageFile(logoFile)) {
                    AppPreferences.getInstance().setCashReceiptLogo(true);
                }
            } catch (IOException e) {
                Log2.error(logTag, "Unable to save bitmap to file. " + getProcessObject(), e);
                // Cleared when the logo PNG cannot be written, so the preference never points at
                // a missing logo.
                if (getProcessObject().isImageFile(logoFile)) {
                    AppPreferences.getInstance().setCashReceiptLogo(false);
                }
            }
        }
    }

    @Override
    public void onSuccessfulResponse(ImageData response) {
        // Delegates to handleImage, which calls the base success handler itself.
        handleImage(response);
    }

    @Override
    protected SynchronizationObjectType getSynchronizationType() {
        return SynchronizationObjectType.GET_IMAGE;
    }

    @Override
    protected GetImageData convertInput(Context context, GetImageData getImageData) {
        return resolveImage(context, getImageData);
    }

    /**
     * Identity by default; an overridable hook for mapping the request before it is validated and
     * stored.
     */
    protected GetImageData resolveImage(Context context, GetImageData getImageData) {
        return getImageData;
    }

    @Override
    protected void validate(Context context, GetImageData getImageData) throws CloudException {
        // Runs from both base constructors on the converted process object, so a stored request
        // whose file now exists also fails to build.
        checkNotSynchronized(context, getImageData);
    }

    protected void checkNotSynchronized(Context context, GetImageData getImageData) throws CloudException {
        // For example, a request whose image file was written by an earlier sync throws here
        // instead of downloading again.
        if (getImageData.imageFileExists()) {
            throw new ObjectAlreadySynchronizedException("Unable to synchronize image with " + getImageData + ". The image is synchronized already");
        }
    }
}
