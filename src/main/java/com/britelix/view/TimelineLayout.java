package com.britelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The file screen's timeline: a vertical LinearLayout of device_gpcam_item_timeline rows, so
 * its children take LinearLayout.LayoutParams.
 */
public class TimelineLayout extends LinearLayout {

	public TimelineLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public TimelineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
