/*
 * A TableRow whose measured height never exceeds the max_dashboard_icon_height dimension, read
 * once when the class loads.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

import com.telbelia.mpos.app.SmartPosApp;

import securetrading.mpos.trust.R;

public class DashboardTableRow extends TableRow {

	private static final int maxIconHeight;

	static {
		Context c = SmartPosApp.getContext();
		// Without an app context at class load, the cap falls back to 200 pixels and keeps that
		// value for the process, since the field is static final.
		maxIconHeight = c == null ? 200 : c.getResources().getDimensionPixelSize(R.dimen.max_dashboard_icon_height);
    }

	public DashboardTableRow(Context context) {
		super(context);
	}

	public DashboardTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The cap is skipped in the layout editor. Height is passed as AT_MOST so children may be
		// shorter, while width is forced EXACTLY.
		if (!isInEditMode()) {
			maxHeight = Math.min(maxHeight, maxIconHeight);
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
	}
}
