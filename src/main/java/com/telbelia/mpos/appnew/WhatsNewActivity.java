/*
 * Shows a swipeable set of what's-new pages chosen by the app version the user upgraded from.
 * hasPagesFor lets a caller check ahead of time whether any pages exist, and newIntent carries the
 * old version as an extra. onCreate reads that version back, asks WhatsNewPages for the same list,
 * and hands it to a WhatsNewPagerAdapter. It keeps the bullet indicator in step with the selected
 * page and runs each page's action once. The OK button closes the screen.
 */
package com.telbelia.mpos.appnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.wizard.BulletsLayout;

import java.util.List;

import securetrading.mpos.trust.R;

public class WhatsNewActivity extends AppCompatActivity {

    @BindView(R.id.pager)
    ViewPager viewPager;

    @BindView(R.id.bullets)
    BulletsLayout bulletsLayout;

    WhatsNewPagerAdapter pagerAdapter;

    /**
     * The extra key must match the one read in onCreate; if it is missing, the default -1 is used,
     * which selects the first-install pages.
     */
    public static Intent newIntent(Context context, int oldAppVersion) {
        return new Intent(context, WhatsNewActivity.class).putExtra("oldAppVersion", oldAppVersion);
    }

    /**
     * Uses the same fixed application id and version as onCreate, so the answer matches what the
     * screen would show.
     */
    public static boolean hasPagesFor(int oldAppVersion) {
        List<WhatsNewPage> pages = WhatsNewPages.listPages("securetrading.mpos.trust", oldAppVersion);
        return !pages.isEmpty();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved language before the activity resolves any
        // resources, so texts appear in the chosen locale.
        super.attachBaseContext(LocaleHelper.applySavedLanguage(base));
    }

    @OnClick(R.id.btn_ok)
    public void buttonOneClicked() {
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_whats_new);
        ButterKnife.bind(this);

        // A missing extra yields -1, which is the first-install branch of listPages.
        List<WhatsNewPage> pages = WhatsNewPages.listPages("securetrading.mpos.trust", getIntent().getIntExtra("oldAppVersion", -1));
        pagerAdapter = new WhatsNewPagerAdapter(getSupportFragmentManager(), pages);
        // With one page or none, the bullets keep their layout visibility; with two or more they
        // are shown with the first bullet active.
        if (pages.size() > 1) {
            bulletsLayout.setVisibility(View.VISIBLE);
            bulletsLayout.setBullets(pages.size(), 0);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Redraws the bullets with the new current index; for example, with 3 pages, position
            // 2 marks the last bullet.
            @Override public void onPageSelected(int position) {
                bulletsLayout.setBullets(pages.size(), position);
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(pagerAdapter);

        // Every page's action runs when the screen is created, not when its page is viewed, so the
        // analytics page enables analytics even if it is never swiped to. Recreating the activity
        // runs the actions again.
        for (WhatsNewPage page : pages) {
            page.perform(this);
        }
    }
}
