/*
 * Spinner subclass with the standard constructors. Its nested DropDownAdapter lets a
 * SpinnerAdapter serve where a ListAdapter is required: every call goes to the wrapped adapter,
 * and a null adapter gets empty defaults.
 */
package ua.taltetec.helpers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class SpinnerExt extends Spinner {

	public SpinnerExt(Context context) {
		super(context);
	}

	public SpinnerExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows a SpinnerAdapter in a list: rows come from its drop-down views. Enabled states come
	 * from the wrapped adapter when it is also a ListAdapter; otherwise every row is enabled.
	 */
	public static class DropDownAdapter implements ListAdapter, SpinnerAdapter {
		/**
		 * May be null. Every method then acts as an empty adapter: count 0, null items and views,
		 * id -1, no stable ids.
		 */
		private SpinnerAdapter mAdapter;
		/**
		 * The same object as mAdapter, kept only when it also implements ListAdapter; otherwise it
		 * is null.
		 */
		private ListAdapter mListAdapter;

		public DropDownAdapter(SpinnerAdapter adapter) {
			mAdapter = adapter;
			if (adapter instanceof ListAdapter) {
				mListAdapter = (ListAdapter) adapter;
			}
		}

		public int getCount() { return (mAdapter == null) ? 0 : mAdapter.getCount(); }
		public Object getItem(int position) { return (mAdapter == null) ? null : mAdapter.getItem(position); }
		public long getItemId(int position) { return (mAdapter == null) ? -1 : mAdapter.getItemId(position); }
		/**
		 * The list shows each row through the adapter's drop-down view, not its closed-spinner
		 * view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) { return getDropDownView(position, convertView, parent); }
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return (mAdapter == null) ? null : mAdapter.getDropDownView(position, convertView, parent);
		}
		public boolean hasStableIds() { return mAdapter != null && mAdapter.hasStableIds(); }

		/**
		 * Observers go straight to the wrapped adapter, so its data changes reach the list. With
		 * no adapter the registration is ignored.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(observer);
			}
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(observer);
			}
		}

		public boolean areAllItemsEnabled() { return (mListAdapter == null) || mListAdapter.areAllItemsEnabled(); }
		public boolean isEnabled(int position) { return (mListAdapter == null) || mListAdapter.isEnabled(position); }
		/**
		 * Every row reports the same view type, so the list may pass any recycled row as
		 * convertView to getDropDownView, even when the wrapped adapter uses several row layouts.
		 */
		public int getItemViewType(int position) { return 0; }
		public int getViewTypeCount() { return 1; }
		public boolean isEmpty() { return getCount() == 0; }
	}
}
