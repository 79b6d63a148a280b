/*
 * Generic ListView adapter that keeps its own copy of the items, inflates the row layout when no
 * convertView is given, and passes each row's ViewHolder and item to the subclass's setData. The
 * ViewHolder lives in the row view's tag and caches findViewById results by id, so a recycled row
 * reuses both. Before setData runs, getView records the row position and parent group, which
 * subclasses read back through getPosition and getParent.
 */
package com.braviria.rycdkh.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListViewAdapter<T> extends BaseAdapter {

	/**
	 * The constructor and notifyDataSetChanged(List) copy the given items in, so later changes to
	 * the caller's list are not seen; passing a null list makes addAll throw NullPointerException.
	 */
	private List<T> data = new ArrayList<>();
	private ViewGroup root;
	private ViewGroup parent_v;
	private boolean parent = true;
	private LayoutInflater inflater;
	private int layoutId;
	private int position;

	public BaseListViewAdapter(List<T> data, Context context, int layoutId) {
		this.data.clear();
		this.data.addAll(data);
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/* 更新数据 */
	public void notifyDataSetChanged(List<T> data) {
		this.data.clear();
		this.data.addAll(data);
		super.notifyDataSetChanged();
	}

	public abstract void setData(ViewHolder holder, T obj);

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		this.parent_v = group;
		View view;
		if (convertView == null) {
			if (parent) {
				// With parent true the row is inflated without a root; with parent false, root is
				// passed with attachToRoot false, so root supplies the layout params without the
				// row being attached to it.
				view = inflater.inflate(layoutId, null);
			} else
				view = inflater.inflate(layoutId, root, parent);
		} else {
			view = convertView;
		}
		ViewHolder viewHolder = ViewHolder.getViewHolder(view);
		T t = getItem(position);
		this.position = position;
		setData(viewHolder, t);

		return view;
	}

    public ViewGroup getParent() {
        return parent_v;
    }

    public void setParent(boolean parent) {
		this.parent = parent;
	}

	public void setRoot(ViewGroup root) {
		this.root = root;
	}

	public int getPosition() {
		return position;
	}

	public static class ViewHolder {
		private View view;
		private SparseArray<View> viewHolder;

		private ViewHolder(View item) {
			this.view = item;
			viewHolder = new SparseArray<>();
			item.setTag(viewHolder);
		}

		static ViewHolder getViewHolder(View item) {
			ViewHolder viewHolder = (ViewHolder) item.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(item);
				item.setTag(viewHolder);
			}
			return viewHolder;
		}

		/**
		 * Each id is looked up once per row view and then served from the SparseArray.
		 */
		public View get(int id) {
			View temp = viewHolder.get(id);
			if (temp == null) {
				temp = view.findViewById(id);
				viewHolder.put(id, temp);
			}
			return temp;
		}

		public View getConvertView() {
			return view;
		}

		public TextView getTextView(int id) {
			return (TextView) get(id);
		}

		public Button getButton(int id) {
			return (Button) get(id);
		}

		public ImageView getImageView(int id) {
			return (ImageView) get(id);
		}

	}
}
