package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.activity.BaseActivity_ViewBinding;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import securetrading.mpos.trust.R;

/**
 * Binds the activity's own views on top of the base binding. The main headline is bound both as
 * headlineText and as the click target for onClick.
 */
public class TransactionsListActivity_ViewBinding extends BaseActivity_ViewBinding
{
    private TransactionsListActivity target;

    private View headlineView;

    public TransactionsListActivity_ViewBinding(TransactionsListActivity target, View source)
    {
        super(target, source);

        this.target = target;

        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
        target.slidingUpPanel = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'slidingUpPanel'", SlidingUpPanelLayout.class);
        target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawer'", ViewGroup.class);
        target.api14ActionBarCoverView = Utils.findRequiredView(source, R.id.api14_do_not_cover, "field 'api14ActionBarCoverView'");
        target.transactionsListContainer = Utils.findRequiredView(source, R.id.fragment_container, "field 'transactionsListContainer'");
        View view = Utils.findRequiredView(source, R.id.main_headline, "field 'headlineText' and method 'onClick'");
        target.headlineText = view;
        headlineView = view;
        // The debouncing listener ignores repeated taps until the current one has been handled, so
        // one quick double tap resets the filter only once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClick(v);
            }
        });
        target.headline = Utils.findRequiredView(source, R.id.filter_in_use_headline, "field 'headline'");
    }

    @Override
    public void unbind()
    {
        TransactionsListActivity target = this.target;
        // Unbinding twice throws, because the target is already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.drawerLayout = null;
        target.slidingUpPanel = null;
        target.drawer = null;
        target.api14ActionBarCoverView = null;
        target.transactionsListContainer = null;
        target.headlineText = null;
        target.headline = null;
        // Removing the listener drops the view's reference to the activity. It is done before the
        // base binding is released.
        headlineView.setOnClickListener(null);
        headlineView = null;
        super.unbind();
    }
}
