/*
 * Deletes a list of inventory groups on a background task while a progress dialog is shown. It
 * then hands the base activity the caller's action id, an error text or null, and the groups that
 * are really gone. The groups and the action id are stored in the argument bundle by newInstance.
 * Deletion starts only when the activity is first created, not when it is restored.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import securetrading.mpos.trust.R;

public class DeleteGroupsFragment extends MessageBusFragment
{

    private InventoryGroupProvider groupRepository;
    private Context appContext;

    /**
     * The groups and the action id go into the argument bundle so they survive recreation. The
     * same id comes back as the first argument of deliverResult when deletion ends.
     */
    public static DeleteGroupsFragment newInstance(ArrayList<ArticleGroupItem> groups, int onSuccessActionId)
    {

        DeleteGroupsFragment fragment = new DeleteGroupsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("articleGroups", groups);
        bundle.putInt("onDeletingArticleGroupsDoneAction", onSuccessActionId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void deleteGroups()
    {
        // A null or empty list is a caller error and throws at once rather than starting an empty
        // task.
        final ArrayList<ArticleGroupItem> groups = getArguments().getParcelableArrayList("articleGroups");
        if (groups == null || groups.isEmpty())
        {
            throw new IllegalStateException("No groups to delete found. Supplied groups are " + groups);
        }
        new AsyncTask<Void, Void, String>()
        {

            private MessageDialog progressDialog = MessageDialog.create(null,
                    getString(R.string.deleting));
            // A synchronized set is filled on the worker thread and read in showResult on the main
            // thread. Groups that are equal to each other collapse into one entry.
            private final Collection<ArticleGroupItem> deletedGroups = Collections.synchronizedCollection(new HashSet<ArticleGroupItem>());
            // The repository is resolved when the task object is built on the calling thread, so
            // appContext must already be set by onAttach.
            private final InventoryGroupProvider repository = getGroupRepository();

            @Override
            protected void onPreExecute()
            {
                getComponent().showDialog(progressDialog);
            }

            @Override
            protected String doInBackground(Void... params)
            {
                // The returned count decides the path. For example, with 3 groups and a count of
                // 2, deletedAll is false. Each group is then checked with exists, and only those
                // no longer found are reported as deleted.
                int deletedCount = repository.deleteItems(groups);
                boolean deletedAll = groups.size() == deletedCount;

                if (!deletedAll)
                {
                   for (ArticleGroupItem group : groups) {
                        // a group that no longer exists was deleted
                        if (!repository.exists(group.getId()))
                        {
                           deletedGroups.add(group);
                        }
                   }
                }
                else
                {
                   deletedGroups.addAll(groups);
                }

                if (!deletedAll)
                {
                    // A partial delete still reports the groups that are gone, together with this
                    // error text. A full delete returns null as the error.
                    return getString(R.string.error_deleting_items);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String errorMessage)
            {
                showResult(errorMessage);
            }

            protected void showResult(String errorMessage)
            {
                // The copy into a new ArrayList gives the receiver a plain list, separate from the
                // task's synchronized set.
                getBaseActivity().deliverResult(getArguments().getInt("onDeletingArticleGroupsDoneAction"), errorMessage,
                        new ArrayList<ArticleGroupItem>(deletedGroups));
            }

        }.execute();
    }

    /**
     * The provider is built lazily from the application context on first use and reused after
     * that.
     */
    private InventoryGroupProvider getGroupRepository()
    {
        if (groupRepository == null)
        {
            groupRepository = new InventoryGroupProvider(appContext);
        }
        return groupRepository;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The application context is kept, not the activity, so the background work does not hold
        // a reference to an activity that may be destroyed.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A saved state means this is a restore after recreation, so deletion is not started a
        // second time.
        if (savedInstanceState == null)
        {
            deleteGroups();
        }
    }

}
