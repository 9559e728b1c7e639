/*
 * Shows the saved events not yet synchronized, with a progress bar while a sync runs and an empty
 * view when none remain. It registers itself as a listener on the host's model and redraws from
 * the model's state in onChanged. The refresh menu item asks the host to start a sync. The list it
 * hands the adapter is its own copy, with a header record placed first.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.ui.fragment.TitledFragment;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class CloudSynchronizationSummaryFragment extends TitledFragment implements ModelListener<CloudSynchronizationModel> {

    // Header row shown above the list of records not yet synchronized
    private static final SaveEventRecord headerItem = new SaveEventRecord() {

        @Override
        public Integer getId() {
            // Gives the header row a fixed stable id for the adapter.
            return Integer.MAX_VALUE;
        }

        @Override
        public String toString() {
            // Rendered by the adapter's text holder at position 0.
            return "Následující položky nebyly prozatím synchronizováný s Merchant portalem:";
        }
    };

    private CloudSummaryView host;
    private MenuItem refreshItem;

    @BindView(android.R.id.empty)
    View emptyView;

    @BindView(R.id.list_transactions)
    RecyclerView listView;

    @BindView(R.id.progressBar)
    View progressView;

    /**
     * Shared with the adapter, which reads it directly, so changes here need notifyDataSetChanged.
     */
    private final List<SaveEventRecord> events = new ArrayList<>();

    @Override
    public int getTitleResId() {
        return R.string.title_activity_cloud_events;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_events_list, container, false);
        ButterKnife.bind(this, view);
        CloudEventsAdapter adapter = new CloudEventsAdapter(getActivity(), events);
        listView.setAdapter(adapter);
        // Auto-measure is forced on so that the RecyclerView sizes itself from its items.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement CloudSummaryView, or this cast throws
        // ClassCastException.
        host = (CloudSummaryView) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cloud_events_list, menu);

        refreshItem = menu.findItem(R.id.action_refresh);

        // Listening starts only once the menu exists, so onChanged always finds refreshItem set.
        host.addListener(this);
    }

    @Override
    public void onChanged(CloudSynchronizationModel boundModel) {
        progressView.setVisibility(boundModel.isSyncing() ? View.VISIBLE : View.INVISIBLE);

        List<SaveEventRecord> newEvents = boundModel.getEvents();
        // The local list also holds the header, so it equals the model's list only when both are
        // empty. For example, three model records make a local list of four, which is rebuilt and
        // redrawn.
        if (!events.equals(newEvents)) {
            events.clear();
            if (!newEvents.isEmpty()) {
                // The header is added only when records exist, so an empty model gives an empty
                // adapter.
                events.add(headerItem);
                events.addAll(newEvents);
            }

            listView.getAdapter().notifyDataSetChanged();
        }
        listView.setVisibility(newEvents.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(newEvents.size() == 0 ? View.VISIBLE : View.GONE);
        // Refresh is offered only when there is something to sync.
        refreshItem.setVisible(newEvents.size() > 0);

        if (boundModel.hasDialog()) {
            // takeDialog clears the model's dialog, so it is shown only once.
            getBaseActivity().showDialog(boundModel.takeDialog().create());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs before onDetach clears host, so the listener is removed while host is still
        // set.
        host.removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run, which in turn starts listening.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            host.startSynchronization();
            return true;
        } else {
            return false;
        }
    }
}
