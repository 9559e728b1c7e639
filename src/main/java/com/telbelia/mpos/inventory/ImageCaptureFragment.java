/*
 * Obtains a photo for the hosting activity. Once created it checks or requests permissions, then
 * launches a camera intent that writes into a temp file, or a picker when only storage is granted.
 * On return it copies the image with a PhotoSaveTask, whose success and error events arrive on the
 * bus and are handled at once when isReady is true or stored with addEvent otherwise. Cancel,
 * refusal and copy failure each end in deliverPhoto, which reports a Uri or null and finishes the
 * fragment. The temp file survives recreation through the saved state.
 */
package com.telbelia.mpos.inventory;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.LoadBitmapError;
import com.telbelia.mpos.eventbus.LoadBitmapSuccessEvent;
import com.telbelia.mpos.task.PhotoSaveTask;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

public class ImageCaptureFragment extends MessageBusFragment {

    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int CAMERA_REQUEST_PERMISSION = 200;
    /**
     * Set once in the static block. It is empty on P or later and below M, so hasPermissions then
     * returns true and the camera launches without a request.
     */
    private static String[] REQUIRED_PERMISSIONS;

    /**
     * The file the camera writes into, or null when the picker is used. It is saved in
     * onSaveInstanceState and restored in onCreate, so a recreated fragment can still find the
     * photo.
     */
    private File temporaryPhotoFile;

    static {
        // Only the M-up-to-before-P branch lists permissions to request at run time.
        if (FileUtils.isPOrLater()) {
            REQUIRED_PERMISSIONS = new String[0];
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            REQUIRED_PERMISSIONS = new String[0];
        }
    }

    /**
     * Both values are keys for getBaseActivity().deliverResult. The first is set when copying starts;
     * the second receives the resulting Uri, or null.
     */
    public static ImageCaptureFragment newInstance(int onPictureCopyingStart, int onPictureObtained) {
        ImageCaptureFragment fragment = new ImageCaptureFragment();
        Bundle args = new Bundle();
        args.putInt("onPictureCopyingStart", onPictureCopyingStart);
        args.putInt("onPictureObtained", onPictureObtained);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The file is remembered and the activity started only when some app can handle the intent.
     * Otherwise a toast is shown and nothing is delivered, so the fragment stays open.
     */
    private void startCameraIntent(Intent intent, File temporaryPhotoFile) {
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            this.temporaryPhotoFile = temporaryPhotoFile;
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        } else {
            Toast.makeText(getContext(), "Cannot find any suitable application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Order is reset, publish the Uri (null on cancel or failure), unregister from the bus, then
     * pass this fragment to onFragmentFinished.
     */
    private void deliverPhoto(Uri uri) {
        reset();
        getBaseActivity().deliverResult(getArguments().getInt("onPictureObtained"), uri);
        unregisterFromBus();
        getBaseActivity().onFragmentFinished(this);
    }

    private boolean hasPermissions() {
        // Stops at the first permission that is not granted; an empty array passes.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void launchCamera() {
        try {
            // The camera app gets the share Uri to write to, while the File itself is kept so the
            // photo can be read back.
            File tempFile = PhotoUtils.createTempPhotoFile(getContext());
            Uri tempPhotoUri = FileUtils.getShareUri(tempFile);
            startCameraIntent(PhotoUtils.createCameraIntent(getContext(), tempPhotoUri), tempFile);
        } catch (IOException e) {
            // A creation failure only logs and shows a toast; no result is delivered.
            Log2.error(tag, "Unable to create temp file. " + e.getMessage());
            Toast.makeText(getContext(), R.string.temp_file_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                // Any result code other than RESULT_OK is handled as a cancel.
                boolean isCancelled = resultCode != Activity.RESULT_OK;
                if (!isCancelled) {
                    // A null Uri from getImageUri leads to a null delivery instead of a copy.
                    Uri uri = PhotoUtils.getImageUri(data, temporaryPhotoFile);
                    if (uri != null) {
                        // notify that copying of the picture starts
                        getBaseActivity().deliverResult(getArguments().getInt("onPictureCopyingStart"));
                        try {
                            PhotoSaveTask task = new PhotoSaveTask(getContext().getApplicationContext());
                            // Registers on the bus so LoadBitmapSuccessEvent and LoadBitmapError
                            // reach the subscribers below; deliverPhoto unregisters later.
                            EventBusHelper.register(this);
                            startTask(task);
                            task.execute(uri);
                            // Ends the case once the copy is running. On IOException, control
                            // instead runs the error handler and then reaches the break further
                            // down.
                            break;
                        } catch (IOException e) {
                            Log2.error(tag, "Unable to start copying file", e);
                            // Reuses the bus handler, so a failed start behaves like a failed
                            // copy.
                            onLoadBitmapError(new LoadBitmapError(getString(R.string.copy_image_error)));
                        }
                    } else {
                        deliverPhoto(null);
                        break;
                    }
                } else {
                    deliverPhoto(null);
                    break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_PERMISSION) {
            // Results are looked up by name. A permission missing from the arrays counts as
            // refused.
            List<String> permList = Arrays.asList(permissions);
            int storageIndex = permList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE);
            int cameraIndex = permList.indexOf(Manifest.permission.CAMERA);
            // Example: permissions [CAMERA, READ_EXTERNAL_STORAGE] with results [granted, denied]
            // give cameraGranted true and readFileGranted false, so launchCamera runs.
            boolean cameraGranted = cameraIndex >= 0 && grantResults[cameraIndex] == PackageManager.PERMISSION_GRANTED;
            boolean readFileGranted = storageIndex >= 0 && grantResults[storageIndex] == PackageManager.PERMISSION_GRANTED;
            Log2.info(tag, "onRequestPermissionsResult: camera "
                    + (cameraGranted ? "granted" : "revoked")
                    + ", storage " + (readFileGranted ? "granted" : "revoked"));
            // On P or later the camera launches regardless. With storage but no camera, the picker
            // opens with no temp file. If both are refused, nothing opens and null is delivered.
            if (FileUtils.isPOrLater() || cameraGranted) {
                launchCamera();
            } else if (readFileGranted) {
                Log2.warn(tag, "User revoked the permission CAMERA. Camera will be disabled");
                // Passing null resets temporaryPhotoFile, so getImageUri has only the returned
                // data to go on.
                startCameraIntent(PhotoUtils.createLogoPickerIntent(getContext()), null);
            } else {
                deliverPhoto(null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            temporaryPhotoFile = (File) savedInstanceState.getSerializable("temporaryPhotoFile");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored fragment skips this block, so the permission request or camera launch is not
        // issued a second time.
        if (savedInstanceState == null) {
            if (!hasPermissions()) {
                requestPermissions(REQUIRED_PERMISSIONS, CAMERA_REQUEST_PERMISSION);
            } else {
                launchCamera();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("temporaryPhotoFile", temporaryPhotoFile);
    }

    @Subscribe
    public void onLoadBitmapError(LoadBitmapError message) {
        // When isReady is false, the event is kept with addEvent instead of being acted on now.
        if (isReady()) {
            Toast.makeText(getContext(), R.string.copy_image_error, Toast.LENGTH_SHORT).show();
            Log2.error(tag, "cannot copy new image to article_items folder. " + message.message);
            deliverPhoto(null);
        } else {
            addEvent(message);
        }
    }

    @Subscribe
    public void onLoadBitmapSuccess(LoadBitmapSuccessEvent message) {
        if (isReady()) {
            // Delivers the Uri carried by the event, that is, the copied image.
            deliverPhoto(message.uri);
        } else {
            addEvent(message);
        }
    }

}
