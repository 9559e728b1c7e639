/*
 * Looks up the fragment's bound views by id in the given root, assigns them to its fields, and
 * clears them again on unbind.
 */
package com.telbelia.mpos.transactions.sales;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class VatStatisticsFragment_ViewBinding implements Unbinder {
	private VatStatisticsFragment fragment;

	public VatStatisticsFragment_ViewBinding(VatStatisticsFragment fragment, View source) {
		this.fragment = fragment;

		// Each lookup throws when the id is missing; for the typed lookups it also throws when the
		// view is of another class, naming the field in the message.
		fragment.progressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
		fragment.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", TextView.class);
		fragment.infoText = Utils.findRequiredViewAsType(source, R.id.information_section, "field 'infoText'", TextView.class);
		fragment.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_inner_container, "field 'fragmentContainer'", ViewGroup.class);
	}

	@Override
	public void unbind() {
		VatStatisticsFragment target = fragment;
		// A second unbind throws, because the first call drops the fragment reference.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		fragment = null;

		target.progressBar = null;
		target.emptyView = null;
		target.infoText = null;
		target.fragmentContainer = null;
	}
}
