/*
 * Runs the dashboard's side drawer and action bar. On a fresh start it also adds a
 * DashboardFragment to the fragment container, passing on its own arguments. It works on views
 * owned by the hosting activity (drawer list, drawer layout, cloud user panel) rather than its own
 * inflated layout. As a DashboardModel listener it refills the drawer items and the cloud user
 * entry on each onChanged, and an item click closes the drawer and runs the item. The activity,
 * cast to DashboardActions in onAttach, handles the contacts menu action and listener
 * registration.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class NavigationDrawerFragment extends TitledFragment implements AdapterView.OnItemClickListener, DashboardModel.DashboardListener {

    /**
     * Passed to MenuAdapter once, so onChanged clears and refills this same list instead of
     * replacing it.
     */
    private final List<DrawerMenuItem> items = new ArrayList<>();

    private DashboardActions listener;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MenuAdapter drawerAdapter;
    /**
     * Cached entry for the cloud user panel. It is null until the first onChanged and is reset by
     * change code 3, so it gets rebuilt on that call.
     */
    private NoticeItem cloudUser;

    public NavigationDrawerFragment() {
    }

    @SuppressWarnings("ResourceType")
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_just_fragment, container, false);

        BaseActivity activity = getBaseActivity();
        LinearLayout cloudInfo = activity.findViewById(R.id.cloud_info);
        cloudInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // first close then run intention
                        drawerLayout.closeDrawer(Gravity.LEFT, true);
                        cloudUser.run();
                    }
                }
        );
        updateCloudInfo();

        ListView drawer = activity.findViewById(R.id.drawer);
        drawerLayout = activity.findViewById(R.id.drawer_layout);

        // Only on a fresh creation; after a restore, the fragment manager already holds the
        // restored DashboardFragment, and adding another would stack a second one.
        if (savedInstanceState == null) {
            DashboardFragment dashboardFragment = new DashboardFragment();
            dashboardFragment.setArguments(getArguments());
            getParentFragmentManager().beginTransaction().add(R.id.fragment_container, dashboardFragment, null).commit();
        }

        drawerToggle = new ActionBarDrawerToggle(
                activity,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        );
        drawerLayout.setDrawerListener(drawerToggle);

        final ActionBar actionBar = activity.getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        if (getResources().getBoolean(R.bool.use_dashboard_logo_drawable)) {
            actionBar.setCustomView(R.layout.dashboard_actionbar);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // If onChanged runs before the adapter is created below, its null check skips the notify,
        // and the new adapter still receives the filled list.
        listener.addDashboardListener(this);
        drawerAdapter = new MenuAdapter(activity, items);
        drawer.setAdapter(drawerAdapter);
        drawer.setOnItemClickListener(this);
        return view;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike DashboardFragment, this casts the Context itself; a host that does not implement
        // DashboardActions fails here with ClassCastException.
        listener = (DashboardActions) context;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The contacts menu appears only when a merchant portal login is stored.
        if (CloudPreferences.getInstance().getMerchantPortalLogin() != null) {
            inflater.inflate(R.menu.dashboard_menu, menu);
        }
    }

    /**
     * Code 3 forces the cloud user entry to be rebuilt, and other codes are ignored. The drawer
     * items are rebuilt on every call.
     */
    @Override public void onChanged(DashboardModel model, int... viewsToUpdate) {
        for (int changes : viewsToUpdate) {
            switch (changes) {
                case 3:
                    cloudUser = null;
                    break;
            }
        }
        if (cloudUser == null) {
            cloudUser = model.createCloudUserItem();
            updateCloudInfo();
        }
        items.clear();
        items.addAll(model.createMenuItems());
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override public void onStart() {
        super.onStart();
        // Aligns the toggle icon with the drawer's current open state. drawerToggle is set in
        // onCreateView, which runs before onStart.
        drawerToggle.syncState();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        drawerLayout.removeDrawerListener(drawerToggle);
    }

    @SuppressWarnings("ResourceType")
    public void updateCloudInfo() {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }
        LinearLayout cloudInfo = activity.findViewById(R.id.cloud_info);
        TextView userName = activity.findViewById(R.id.user_name);
        TextView companyName = activity.findViewById(R.id.company_name);

        boolean isCloud = getResources().getBoolean(R.bool.feature_cloud);
        if (isCloud && cloudUser != null) {
            cloudInfo.setVisibility(View.VISIBLE);
            userName.setText(cloudUser.getTitle());
            companyName.setText(cloudUser.getSummary());
        } else {
            cloudInfo.setVisibility(View.GONE);
        }
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_contacts) {
            listener.openContacts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public String getTitle() {
        return AppPreferences.getInstance().getActionBarTitle();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly, so the list must match what the adapter shows;
        // notifyDataSetChanged in onChanged keeps them in step.
        drawerLayout.closeDrawer(Gravity.LEFT, true);
        items.get(position).perform();
    }

    @Override public int getTitleResId() {
        return StringUtils.isEmpty(getString(R.string.app_dashboard_activity_name)) ? R.string.app_long_name : R.string.app_dashboard_activity_name;
    }
}
