/*
 * Renders one what's-new page: an optional image, a title, and a description with configurable
 * gravity. newInstance stores the resource ids and the gravity in the fragment arguments.
 * onCreateView binds the views and then reads those arguments back, so a fragment rebuilt from its
 * arguments shows the same page.
 */
package com.telbelia.mpos.appnew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

public class WhatsNewObjectFragment extends Fragment {

    @BindView(R.id.image)
    ImageView image;
    @BindView(butterknife.R.id.title)
    TextView title;
    @BindView(R.id.description)
    TextView description;

    /**
     * image, title and description are resource ids, with an image of 0 meaning no image; gravity
     * is a combination of Gravity flags.
     */
    public static Fragment newInstance(int image, int title, int description, int gravity) {
        Fragment fragment = new WhatsNewObjectFragment();
        Bundle args = new Bundle();
        args.putInt("imgid", image);
        args.putInt("titleid", title);
        args.putInt("textid", description);
        args.putInt("gravity", gravity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_whats_new_page, container, false);
        ButterKnife.bind(this, rootView);
        Bundle args = getArguments();
        // 0 is never a valid resource id, so it marks a page without an image and leaves the
        // layout's own image in place.
        if (args.getInt("imgid") != 0) {
            image.setImageResource(args.getInt("imgid"));
        }
        // The title and text ids must be real string resources; getString throws for an id that
        // does not resolve.
        title.setText(getString(args.getInt("titleid")));
        description.setText(getString(args.getInt("textid")));
        description.setGravity(args.getInt("gravity"));
        return rootView;
    }
}
