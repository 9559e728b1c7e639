/*
 * Cart list shown while scanning: it reuses the parent cart fragment's list and checkout button,
 * makes the camera container visible and hosts a ScannerFragment under the tag
 * "barcode_scan_fragment" in the parent fragment manager. The scanner is looked up in onCreate,
 * attached or added in onResume and detached in onPause, so its view exists only between resume
 * and pause. Each model change either handles a newly scanned item (scroll, highlight, tone,
 * camera freeze) or, when a scan is pending, resumes scanning.
 */
package com.telbelia.mpos.checkout;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.fragment.ScannerFragment;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class CheckoutBarcodeFragment extends CheckoutCartFragment {

    private static final String TAG = Log2.shortTagOf(CheckoutBarcodeFragment.class);

    /**
     * Found by tag in onCreate or created in showScanner; the activity finds the same instance by
     * that tag.
     */
    private ScannerFragment scannerFragment;

    /**
     * Created on the first hit, then reused for each later tone until onDestroy releases it.
     */
    private ToneGenerator toneGenerator;

    @BindView(R.id.camera_container)
    FrameLayout scanContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // The cart layout's camera container is shown here; the base fragment leaves it untouched.
        scanContainer.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public int getTitleResId() {
        return R.string.scan_bar_code;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only the barcode_scan items remain.
        menu.clear();
        inflater.inflate(R.menu.barcode_scan, menu);
    }

    /**
     * On a hit, the cart scrolls to the article and a tone plays. The camera stays frozen until
     * resumeScanner calls resumeScanning.
     */
    protected void onBarcodeScanned(GoodsItem item) {
        scrollToArticle(item);

        if (toneGenerator == null) {
            // Plays on the alarm stream at full volume.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        // A 200 ms tone per scanned item.
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        if (scannerFragment != null) {
            // Drops any observers this fragment registered on the scanner's view lifecycle
            // LiveData before the camera is frozen.
            scannerFragment.getViewLifecycleOwnerLiveData().removeObservers(this);
            scannerFragment.setCameraFrozen(true);
        }
    }

    @Override
    public void onChanged(CheckoutModel model) {
        super.onChanged(model);

        // Only one branch runs per change, and a scanned item takes precedence over a pending
        // scan.
        if (model.hasScannedItem()) {
            onBarcodeScanned(model.takeScannedItem());
        } else
        if (model.isScanPending()) {
            resumeScanner();
        }
    }

    private void scrollToArticle(GoodsItem item) {
        CartAdapter adapter = (CartAdapter) gridView.getAdapter();
        int idx = adapter.indexOfArticle(item);
        // A negative index means the article is not in the cart, so nothing scrolls or highlights.
        if (idx >= 0) {
            gridView.getLayoutManager().scrollToPosition(idx);
            // Posted so the highlight runs after the scroll has been applied; the row may still be
            // absent, which HighlightArticleTask tolerates.
            gridView.post(new HighlightArticleTask(item));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up in the same parent manager that showScanner adds to, so a scanner left from an
        // earlier instance is reused.
        scannerFragment = (ScannerFragment) getParentFragmentManager().findFragmentByTag("barcode_scan_fragment");
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        showScanner();
        updateTitle();
    }

    @Override
    public void onPause() {
        if (scannerFragment != null) {
            Log2.verbose(TAG, "detach \u2192 barScannerFragment will be detach");
            // Detach rather than remove keeps the scanner in the manager, so onResume can attach
            // it again.
            getParentFragmentManager().beginTransaction().detach(scannerFragment).commit();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    private void resumeScanner() {
        if (scannerFragment != null) {
            scannerFragment.resumeScanning();
        }
    }

    private void showScanner() {
        FragmentTransaction trans;
        if (scannerFragment != null) {
            // An existing scanner is attached again; otherwise a new one is added into
            // camera_container under the shared tag.
            trans = getParentFragmentManager().beginTransaction().attach(scannerFragment);
        } else {
            Log2.verbose(TAG, "creating new BarcodeScannerFragment");
            scannerFragment = new ScannerFragment();
            ScannerFragment scannerFragment = this.scannerFragment;
            trans = getParentFragmentManager().beginTransaction().add(R.id.camera_container, scannerFragment, "barcode_scan_fragment");
        }
        trans.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_switch_checkout) {
            // Goes through the activity's back sequence, which removes the scanner and pops this
            // fragment.
            getNavigator().goBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class HighlightArticleTask implements Runnable {

        private final GoodsItem article;

        HighlightArticleTask(GoodsItem article) {
            super();
            this.article = article;
        }

        @Override
        public void run() {
            final BasketArticleItemView itemView = findArticleView(article);
            if (itemView != null) {
                itemView.playHighlight(true);
            }
        }
    }

    private BasketArticleItemView findArticleView(GoodsItem item) {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            // The class must match exactly, and only rows currently attached to the list are
            // searched, so an off-screen row yields null.
            if (view != null && view.getClass() == BasketArticleItemView.class) {
                BasketArticleItemView itemView = (BasketArticleItemView) view;
                if (itemView.isSameItem(item)) {
                    return itemView;
                }
            }
        }
        return null;
    }

}
