package com.leaf.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a loading word, shown while a first search runs.
 */
public class LoadingProgressDialog extends ProgressDialog {

	public LoadingProgressDialog(Context context) {
		super(context);
		setMessage("正在加载...");
	}
}
