/*
 * Runs a modal file picker as an activity: an AlertDialog lists the current directory's
 * subdirectories and matching files, and picking a file (or creating one through CreateFileDialog)
 * returns its URI via setResult with an is_new_file extra, then finishes. Each navigation step
 * updates currentDir, firstLevel and the traversedDirs history, then calls loadFiles to refill the
 * shared items list that FileListAdapter renders, followed by notifyDataSetChanged. The back key
 * walks traversedDirs backwards until firstLevel, where it dismisses the dialog and the activity
 * ends through onBackPressed with RESULT_CANCELED. loadFiles and showFileDialog run from onCreate
 * only once storage permission is held; otherwise onRequestPermissionsResult runs them. Navigation
 * state survives recreation through onSaveInstanceState.
 */
package com.telbelia.mpos.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import securetrading.mpos.trust.R;

/**
 * Activity showing a dialog for choosing an existing file or creating a new one.
 */
public class FileExplorer extends AppCompatActivity {

    /**
     * Short tag for the debug and warning logs written in onCreate and onRequestPermissionsResult.
     */
    private static final String logTag = Log2.shortTagOf(FileExplorer.class);

    /**
     * Navigation history, newest last; every directory entered by tapping, going up or creating is
     * appended. goBack pops from the end, and an empty list means the view is back at startDir.
     */
    private final List<File> traversedDirs = new ArrayList<>();
    /**
     * Rows of the current listing; this same list object backs FileListAdapter, so loadFiles
     * refills it in place and each caller then notifies the adapter.
     */
    private final List<FileItem> items = new ArrayList<>();
    /**
     * Pseudo-entry for the parent-directory row, labelled from a string resource when the class
     * loads; click handling recognises it by reference identity, not by path.
     */
    private final static File upEntry =
            new File("", SmartPosApp.getContext().getResources().getString(R.string.UP));
    /**
     * Only row shown when external storage is neither mounted nor mounted read-only; taps on it
     * are ignored through an identity check.
     */
    private final static File sdCardUnavailableEntry = new File("", SmartPosApp.getContext().getResources()
            .getString(R.string.sd_card_not_available));

    /**
     * Directory whose contents are listed; replaced on every navigation step before loadFiles
     * runs.
     */
    private File currentDir;
    /**
     * Where the back key returns once the history is empty; fixed at first creation and restored
     * from saved state.
     */
    private File startDir;
    private ArrayAdapter<FileItem> adapter;
    private AlertDialog dialog;
    /**
     * True while at the starting level, where the back key closes the picker instead of calling
     * goBack.
     */
    private boolean firstLevel = true;
    /**
     * Read from the is_import extra; selects the dialog title and, when false, allows the
     * create-file and create-directory buttons.
     */
    private boolean isImport;

    /**
     * Directories sort before files; within each group names compare case-insensitively in the
     * default locale, so directory "zeta" and files "Beta.zip" and "alpha.zip" order as zeta,
     * alpha.zip, Beta.zip.
     */
    private static final Comparator<File> fileComparator = new Comparator<File>() {
        public int compareFiles(File f1, File f2) {
            if (f1.isDirectory() && !f2.isDirectory()) {
                return -1;
            }
            if (!f1.isDirectory() && f2.isDirectory()) {
                return 1;
            }
            return f1.getName().toLowerCase(Locale.getDefault()).compareTo(f2.getName().toLowerCase(Locale.getDefault()));
        }

        public int compare(File file1, File file2) {
            return compareFiles(file1, file2);
        }
    };

    /**
     * Keeps a dialog button enabled only while the watched text is non-empty, so an empty name can
     * never be confirmed.
     */
    private static class ButtonEnablingWatcher implements TextWatcher {

        private final Button button;

        private ButtonEnablingWatcher(Button button) {
            this.button = button;
        }

        public void afterTextChanged(Editable arg0) {
            button.setEnabled(arg0.length() > 0);
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Nothing to do here
        }

        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Nothing to do here
        }
    }

    /**
     * Asks for a directory name and passes it to createDirectory of the hosting activity; the OK
     * handler casts getActivity(), so this must be shown from a FileExplorer.
     */
    public static class CreateDirectoryDialog extends AppCompatDialogFragment {

        private EditText editText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return buildDialog(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The dialog's buttons exist only after super.onStart has shown it; -1 is
            // DialogInterface.BUTTON_POSITIVE, the OK button.
            ButtonEnablingWatcher buttonEnablingWatcher = new ButtonEnablingWatcher(((AlertDialog) getDialog())
                    .getButton(-1));
            editText.addTextChangedListener(buttonEnablingWatcher);
            buttonEnablingWatcher.afterTextChanged(editText.getText()); // to disable the button if there is no text
        }

        public AlertDialog buildDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.create_directory);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.file_explorer_create, null);
            builder.setView(v);
            // The shared create layout has a message view that only the file dialog uses.
            v.findViewById(R.id.message).setVisibility(View.GONE);
            editText = v.findViewById(R.id.file_explorer_edittext);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    ((FileExplorer) getActivity()).createDirectory(editText.getText().toString());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Works like CreateDirectoryDialog but pre-fills the name from its arguments and confirms
     * through createFile.
     */
    public static class CreateFileDialog extends AppCompatDialogFragment {

        private static final String NEW_FILE_DEFAULT_NAME = "newFileDefaultName";

        private EditText editText;

        /**
         * Passing the default name through arguments lets the framework rebuild the fragment with
         * it after recreation.
         */
        public static Fragment newInstance(String defaultName) {
            Fragment f = new CreateFileDialog();
            Bundle args = new Bundle();
            args.putString(NEW_FILE_DEFAULT_NAME, defaultName);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return buildDialog(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            ButtonEnablingWatcher buttonEnablingWatcher = new ButtonEnablingWatcher(((AlertDialog) getDialog())
                    .getButton(-1));
            editText.addTextChangedListener(buttonEnablingWatcher);
            buttonEnablingWatcher.afterTextChanged(editText.getText()); // to disable the button if there is no text
        }

        public AlertDialog buildDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.create_file);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.file_explorer_create, null);
            builder.setView(v);
            editText = v.findViewById(R.id.file_explorer_edittext);
            // Requires creation through newInstance; a fragment built without arguments has
            // getArguments() returning null.
            editText.setText(getArguments().getString(NEW_FILE_DEFAULT_NAME));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    ((FileExplorer) getActivity()).createFile(editText.getText().toString());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Adds each row's icon to the left of the built-in text1 view, taking the icon from the
     * matching FileItem.
     */
    private class FileListAdapter extends ArrayAdapter<FileItem> {

        FileListAdapter(List<FileItem> items) {
            super(FileExplorer.this, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            // items is the adapter's own backing list, so position indexes both the same way.
            textView.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconRes, 0, 0, 0);
            textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dim_15));
            return view;
        }
    }

    /**
     * Row model; toString supplies the label ArrayAdapter displays, which is the file name.
     */
    private class FileItem {

        private final int iconRes;
        private final File file;

        FileItem(File file, int iconRes) {
            this.file = file;
            this.iconRes = iconRes;
        }

        @Override
        public String toString() {
            return file.getName();
        }
    }

    /**
     * Builds the path under currentDir and enters it. An existing directory of that name is
     * entered without mkdir; mkdir creates only the last level, so a name containing separators
     * fails unless its parents exist. On failure an error dialog appears and navigation is
     * unchanged.
     */
    private void createDirectory(String newDirectoryName) {
        if (StringUtils.isEmpty(newDirectoryName)) {
            return;
        }

        File newDir = new File(currentDir.getPath() + File.separator + newDirectoryName);

        if (!newDir.isDirectory() && !newDir.mkdir()) {
            showError(getString(R.string.creating_directory_error));
            return;
        }

        // Entering the new directory is a navigation step, so the back key returns to where the
        // user was.
        firstLevel = false;
        traversedDirs.add(newDir);
        currentDir = newDir;
        loadFiles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Forces a .zip name, creates the file if absent, and returns its URI; e.g. "report" becomes
     * "report.zip", and if report.zip already exists it is returned with is_new_file false without
     * being touched.
     */
    private void createFile(String newFileName) {
        if (StringUtils.isEmpty(newFileName)) {
            return;
        }
        // Add .zip if missing
        if (!newFileName.endsWith(".zip")) {
            newFileName += ".zip";
        }

        boolean fileExists = true;
        File file = new File(currentDir.getPath(), newFileName);
        if (!file.exists()) {
            fileExists = false;
            try {
                // A false return from createNewFile is routed into the same error path as an I/O
                // failure.
                if (!file.createNewFile()) {
                    throw new IOException();
                }
            } catch (IOException ioe) {
                showError(getString(R.string.creating_file_error));
                return;
            }
        }

        // is_new_file is true only when this call created the file.
        Intent data = new Intent();
        data.setData(FileUtils.getFileUri(file));
        data.putExtra("is_new_file", !fileExists);
        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Shows a modal error whose single OK button only dismisses it; the picker dialog stays open
     * behind it.
     */
    private void showError(String error) {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setTitle(R.string.error_occurred);
        errorDialog.setMessage(error);
        errorDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        errorDialog.create().show();
    }

    /**
     * Rebuilds items for currentDir: unavailable storage yields only the warning row; otherwise an
     * up row (except at "/") followed by the filtered, sorted entries. A missing or unreadable
     * directory leaves only the up row.
     */
    private void loadFiles() {
        this.items.clear();

        if (!isStorageAvailable()) {
            items.add(new FileItem(sdCardUnavailableEntry, R.drawable.ic_status_nok_48_black));
            return;
        }

        if (!"/".equals(currentDir.getPath())) {
            items.add(new FileItem(upEntry, R.drawable.directory_up));
        }

        if (!currentDir.exists()) {
            return;
        }

        // Keeps directories and non-hidden files; when the intent carries a MIME type, files are
        // also limited to names ending in the extension MimeTypeMap gives for it, e.g.
        // application/zip gives zip.
        FilenameFilter filter = new FilenameFilter() {

            final String extension;

            {
                // Resolved once per filter instance, which means once per loadFiles call.
                String mimeType = getIntent().getType();
                extension = (mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
            }

            public boolean accept(File dir, String name) {
                File sel = new File(dir, name);
                if (extension != null && sel.isFile() && !name.endsWith(extension)) {
                    return false;
                }
                // Drops entries that are neither plain files nor directories, and hidden ones.
                return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();
            }
        };

        File[] files = currentDir.listFiles(filter);
        if (files == null) {
            // null when the directory cannot be read
            return;
        }

        Arrays.sort(files, fileComparator);

        for (File file : files) {
            items.add(new FileItem(file, (file.isDirectory() ? R.drawable.directory_icon : R.drawable.file_icon)));
        }
    }

    /**
     * Read-only media still counts, so files can be browsed and picked for import.
     */
    private boolean isStorageAvailable() {
        String mountStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mountStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountStatus);
    }

    /**
     * Writable media only; gates the create buttons in showFileDialog.
     */
    private boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showCreateDirectoryDialog() {
        getSupportFragmentManager().beginTransaction().add(new CreateDirectoryDialog(), "createNewDirectoryDialog").commit();
    }

    private void showCreateFileDialog() {
        // CreateFileDialog pre-fills its field with the defaultCreateFileName extra.
        String newFileDefaultName = getIntent().getStringExtra("defaultCreateFileName");
        getSupportFragmentManager().beginTransaction()
                .add(CreateFileDialog.newInstance(StringUtils.toStringSafe(newFileDefaultName, false)), "createNewFileDialog")
                .commit();
    }

    /**
     * Pops the current directory and shows the previous history entry, or startDir with firstLevel
     * restored when the history empties. Needs traversedDirs non-empty, which holds whenever
     * firstLevel is false because every step that clears firstLevel also appends an entry.
     */
    private void goBack() {
        traversedDirs.remove(traversedDirs.size() - 1);
        File f;
        if (traversedDirs.isEmpty()) {
            firstLevel = true;
            f = startDir;
        } else {
            f = traversedDirs.get(traversedDirs.size() - 1);
        }
        currentDir = f;
        loadFiles();
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves to the parent and records it as a new history step, so back returns to the child; at
     * the filesystem root getParentFile is null and the listing is only reloaded.
     */
    private void goUp() {
        File parent = currentDir.getParentFile();
        if (parent != null) { // if it's not top level
            currentDir = parent;
            traversedDirs.add(parent);
            firstLevel = false;
        }
        loadFiles();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved app language so string resources resolve in it.
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase));
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources disable the exit animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Builds and shows the non-cancelable picker; back key, Cancel button and dismissal are all
     * handled by its listeners.
     */
    protected void showFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final AdapterView.OnItemClickListener fileFolderListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes items directly because the adapter is backed by that list.
                final File selectedFile = items.get(i).file;
                if (selectedFile == sdCardUnavailableEntry) {
                    return;
                }
                if (selectedFile.isDirectory()) {
                    firstLevel = false;
                    // Tapping a directory appends it to the history, so back returns to the
                    // current one.
                    traversedDirs.add(selectedFile);
                    currentDir = selectedFile;
                    loadFiles();
                    adapter.notifyDataSetChanged();
                } else if (selectedFile == upEntry) {
                    goUp();
                } else {
                    // An existing file was picked, so is_new_file is false.
                    Intent data = new Intent();
                    data.putExtra("is_new_file", false);
                    data.setData(FileUtils.getFileUri(selectedFile));
                    setResult(RESULT_OK, data);
                    dialog.dismiss();
                    finish();
                }
            }
        };

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View layout = layoutInflater.inflate(R.layout.file_explorer_list, null);

        final ListView listView = layout.findViewById(R.id.file_list);

        // fix the list height to half of the screen height
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // For example a display 1920 pixels high gives a list 960 pixels high.
        layoutParams.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.5);
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(fileFolderListener);
        builder.setTitle(isImport ? R.string.choose_file_import_android : R.string.choose_file_export);
        builder.setView(layout);

        DialogInterface.OnShowListener onShowListener = null;
        // Create buttons appear only in export mode on writable storage.
        if (!isImport && isStorageMounted()) {
            onShowListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    // Listeners set on the buttons after show replace AlertDialog's click
                    // handling, so these taps open a sub-dialog without dismissing the picker.
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCreateFileDialog();
                        }
                    });
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCreateDirectoryDialog();
                        }
                    });
                }
            };
            // Null listeners here; the real handlers are attached in onShowListener once the
            // buttons exist.
            builder.setNeutralButton(R.string.create_file, null);
            builder.setNegativeButton(R.string.create_directory, null);
        }
        // The positive slot is labelled Cancel; its default click dismisses the dialog, which
        // reaches the dismiss listener.
        builder.setPositiveButton(R.string.cancel, null);
        dialog = builder.create();

        // Dismissal by Cancel, or by the back key at first level, ends the activity through
        // onBackPressed with RESULT_CANCELED.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onBackPressed();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP alone handles each back press once; returning true consumes
                // it so the dialog's own back handling is skipped.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (firstLevel) {
                        arg0.dismiss();
                    } else {
                        goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        // Stays null in import mode or when storage is not writable.
        dialog.setOnShowListener(onShowListener);

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh start: start_dir is used when it names an existing directory, otherwise
        // FileUtils.getStorageDirectory; is_import defaults to true.
        if (savedInstanceState == null) {
            String path = getIntent().getStringExtra("start_dir");
            isImport = getIntent().getBooleanExtra("is_import", true);
            File root;
            if (path != null && (root = new File(path)).isDirectory()) {
                currentDir = root;
            } else {
                currentDir = FileUtils.getStorageDirectory();
            }
            startDir = currentDir;
            firstLevel = true;
        } else {
            String path = savedInstanceState.getString("path");
            String startPath = savedInstanceState.getString("startPath");
            ArrayList<String> traversedDirsPaths = savedInstanceState.getStringArrayList("traversedDirs");
            // Restoring needs every key written by onSaveInstanceState; a missing one throws.
            if (path == null || startPath == null || traversedDirsPaths == null) {
                throw new NullPointerException("path == null || startPath == null || traversedDirsPaths == null");
            }
            currentDir = new File(path);
            startDir = new File(startPath);
            firstLevel = savedInstanceState.getBoolean("firstLevel");
            isImport = savedInstanceState.getBoolean("isImport");
            for (String traversedDirsPath : traversedDirsPaths) {
                traversedDirs.add(new File(traversedDirsPath));
            }
        }

        adapter = new FileListAdapter(items);
        // Without storage permission the dialog waits for onRequestPermissionsResult; 111 is the
        // request code matched there.
        if (!FileUtils.hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        } else {
            loadFiles();
            showFileDialog();
            Log2.debug(logTag, currentDir.getAbsolutePath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111) {
            // Shows the picker only when the first result is granted; a denial or an empty result
            // array finishes the activity.
            boolean storagePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (storagePermissionGranted) {
                Log2.debug(logTag, "WRITE_EXTERNAL_STORAGE permission granted - showing file explorer.");
                loadFiles();
                showFileDialog();
            } else {
                Log2.warn(logTag, "WRITE_EXTERNAL_STORAGE permission denied - bailing out file explorer");
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; the history is stored as absolute paths in order.
        outState.putString("path", currentDir.getAbsolutePath());
        outState.putString("startPath", startDir.getAbsolutePath());
        outState.putBoolean("firstLevel", firstLevel);
        outState.putBoolean("isImport", isImport);
        ArrayList<String> traversedDirsPaths = new ArrayList<>(traversedDirs.size());
        for (File traversedDir : traversedDirs) {
            traversedDirsPaths.add(traversedDir.getAbsolutePath());
        }
        outState.putStringArrayList("traversedDirs", traversedDirsPaths);
    }
}
