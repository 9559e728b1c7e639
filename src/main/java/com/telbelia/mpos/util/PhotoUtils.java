/*
 * Picks, captures, loads, downscales and saves image files for item photos and receipt logos. A
 * bound size, the display width and a dimension-resource height, is computed once at class load
 * and serves as the default decode target and as the threshold for shrinking files. Content picked
 * by URI is first copied into a "tempPhoto_" file in the export directory, then decoded and fitted
 * by BitmapScaler.decodeScaledFile; deleteTempPhotos later removes those copies. Photo folders
 * live under the cache directory on Android P or later and under the app's external pictures
 * directory before that.
 */
package com.telbelia.mpos.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.io.UriFileCopier;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import securetrading.mpos.trust.R;

public final class PhotoUtils {

    private static final String tag = Log2.shortTagOf(PhotoUtils.class);

    /**
     * Computed during class initialization, so SmartPosApp.getContext() must return a usable
     * context before any member of this class is touched.
     */
    private static final Point screenSize = createScreenSize(SmartPosApp.getContext());

    private PhotoUtils() {
    }

    /**
     * Creates intent for choosing file. This might open a dialog, asking the user which application he wants to use
     *
     * @return intent for picking an image
     */
    public static Intent createLogoPickerIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE); // Only return URIs that can be opened with ContentResolver
        return Intent.createChooser(intent, context.getString(R.string.choose_logo));
    }

    /**
     * EXTRA_OUTPUT asks the camera app to write the full photo to this URI.
     */
    public static Intent createCameraIntent(Context context, Uri destinationFileUri) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, destinationFileUri);

        // Without storage permission only the camera intent is returned; otherwise a gallery
        // chooser is offered with the camera as an extra initial option.
        if (!FileUtils.hasStoragePermission()) {
            return captureIntent;
        }

        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooserIntent = Intent.createChooser(photoPickerIntent, context.getString(R.string.title_choose_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

        return chooserIntent;
    }

    public static Bitmap loadScaledBitmap(Context context, Uri sourceFileUri, Point expectedSize) throws IOException {
        String sourceFilePath;
        try {
            // The content is copied to a real file so the decoder can read it by path; failure in
            // creating or copying is rethrown with the cause kept.
            File tmpFile = createTempPhotoFile(context);
            sourceFilePath = new UriFileCopier(context.getApplicationContext(), sourceFileUri, tmpFile).copy().getAbsolutePath();
        } catch (IOException e) {
            throw new IOException("Path was null and we could not obtain file from content resolver", e);
        }

        if (expectedSize == null) {
            // A null size means fit within the width and height computed at class load.
            expectedSize = screenSize;
        }

        Log2.verbose(tag, "File '" + sourceFilePath + "' will be decoded as bitmap. The bitmap will be also scaled to '" + expectedSize);
        // Samples by a power of two and then scales to fit inside the bounds, keeping the aspect
        // ratio.
        Bitmap scaledBitmapObj = BitmapScaler.decodeScaledFile(sourceFilePath, expectedSize.x, expectedSize.y);
        if (scaledBitmapObj != null) {
            return scaledBitmapObj;
        }
        throw new BitmapCompressException("Cannot create bitmap from path '" + sourceFilePath + "'. Scaled bitmap is NULL");
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtered rotation about the whole image; a 90-degree angle swaps width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Uri getImageUri(Intent data, File cameraImage) {
        // A URI from the result intent wins; otherwise the camera file counts only if it has
        // bytes, and File.length() is 0 when the camera wrote nothing.
        if (data != null && data.getData() != null) {
            // Image selected from photo gallery
            return data.getData();
        } else if (cameraImage != null && cameraImage.length() > 0) {
            return FileUtils.getFileUri(cameraImage);
        } else {
            // other (not photo app) picker was used for picking photo so no file with image exists
            return null;
        }
    }

    public static Uri saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File destinationFile) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // compress returns false on failure, which turns into an exception; PNG ignores the
        // quality value.
        if (bitmap.compress(format, quality, os)) {
            return FileUtils.writeStreamToFileUri(destinationFile, new ByteArrayInputStream(os.toByteArray()));
        }

        throw new BitmapCompressException("Cannot create bitmap. Cannot save scaled bitmap into stream");
    }

    public static File getItemPhotoFile(Context context, String timestamp) {
        File photosPath = getArticleItemsPath(context);
        // Only builds the path; the directory is not created here.
        return new File(photosPath, "ItemPhoto_" + timestamp + ".png");
    }

    public static void deleteUri(Uri imageUri) {
        if (imageUri == null) {
            return;
        }
        // Null is ignored.
        FileUtils.deleteUriFile(imageUri);
    }

    public static void downscaleImage(File imageFile) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header to get dimensions without loading pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        // Files already within bounds are left untouched; an undecodable file reports -1 sizes and
        // also returns here.
        if (options.outWidth <= screenSize.x && options.outHeight <= screenSize.y) {
            return;
        }

        Bitmap scaledBitmapObj = BitmapScaler.decodeScaledFile(imageFile.getAbsolutePath(), screenSize.x, screenSize.y);
        if (scaledBitmapObj == null) {
            throw new BitmapCompressException("Cannot create bitmap. Scaled bitmap is NULL");
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Re-encodes as JPEG at quality 75 and overwrites the same path, whatever the original
        // format.
        if (scaledBitmapObj.compress(Bitmap.CompressFormat.JPEG, 75, os)) {
            FileUtils.writeStreamToPathUri(new ByteArrayInputStream(os.toByteArray()), imageFile.getAbsolutePath());
        } else {
            throw new BitmapCompressException("Cannot create bitmap. Cannot save scaled bitmap into stream");
        }
    }

    public static File getArticleItemsFolder(Context context) throws IOException {
        // Same subdirectory as getArticleItemsPath, but created if missing.
        return ensureDirectory(context, "article_items");
    }

    public static File getCloudReceiptLogoFile(Context context, String timestamp) {
        File photosPath = getReceiptLogosPath(context);
        return new File(photosPath, "CloudReceiptLogo_" + timestamp + ".png");
    }

    public static boolean ensureNoMediaFile(File internalDirectory) {
        // A .nomedia file makes media scanners skip the folder; true means it exists or was just
        // created.
        File noMediaFile = new File(internalDirectory, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                return noMediaFile.createNewFile();
            } catch (IOException e) {
                Log2.error(tag, ".nomedia was not created! Pictures from '" + internalDirectory + "' will be listed in Gallery.");
                return false;
            }
        }

        return true;
    }

    public static File createTempPhotoFile(Context context) throws IOException {
        File exportDirectory = FileUtils.getExportDirectory(context);
        // createTempFile adds random characters after this prefix, and the "tempPhoto_" start is
        // what deleteTempPhotos matches.
        return File.createTempFile(
                String.format(Locale.US, "tempPhoto_%s", UUID.randomUUID().toString()),
                ".jpg",
                exportDirectory
        );
    }

    private static File getPicturesSubdir(Context context, String subDir) {
        // Android P or later uses the cache directory, earlier versions the app's external
        // pictures directory.
        File picturesPath = FileUtils.isPOrLater() ? FileUtils.getCacheDirectory() :
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(picturesPath, subDir);
    }

    private static File getArticleItemsPath(Context context) {
        return getPicturesSubdir(context, "article_items");
    }

    private static File getReceiptLogosPath(Context context) {
        return getPicturesSubdir(context, "receipt_logos");
    }

    private static File ensureDirectory(Context context, String directory) throws IOException {
        File photosPath = getPicturesSubdir(context, directory);
        // Checked first because mkdirs returns false for a directory that already exists.
        if (!photosPath.exists()) {
            boolean madeDirs = photosPath.mkdirs();
            if (!madeDirs) {
                throw new IOException("Cannot create directory '" + photosPath + "'");
            }
        }
        return photosPath;
    }

    public static void deleteTempPhotos(Context context) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("tempPhoto_");
            }
        };

        try {
            File exportDirectory = FileUtils.getExportDirectory(context);
            // listFiles gives null when the path is not a readable directory.
            File[] listFiles = exportDirectory.listFiles(filenameFilter);
            if (listFiles != null) {
                for (File file : listFiles) {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        // A failed delete is logged and the loop continues with the rest.
                        Log2.warn(tag, "Deleting file '" + file + "' failed");
                    }
                }
            }
        } catch (IOException e) {
            Log2.error(tag, "Failed to obtain pictures directory. " + e.getMessage());
        }
    }

    private static Point createScreenSize(Context context) {
        // Width comes from the display, but height from the item-image dimension, not the screen
        // height.
        return new Point(getScreenWidth(context), getItemImageHeight(context));
    }

    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size.x;
    }

    private static int getItemImageHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.inventory_item_image_height);
    }
}
