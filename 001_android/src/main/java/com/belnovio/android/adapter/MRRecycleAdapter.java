/*
 * Base for adapters that release their data through recycle.
 */
package com.belnovio.android.adapter;

import android.widget.BaseAdapter;

public abstract class MRRecycleAdapter extends BaseAdapter{
	public abstract void recycle();
}
