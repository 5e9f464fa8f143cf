/*
 * Base list adapter: it inflates one row layout, finds a fixed set of child views once per new
 * row, and caches them in a holder stored as the row's tag. Views are looked up through a
 * name-to-id map, and each row is passed with its holder and item to the subclass's getCustomView
 * for binding. Only the four-argument constructor sets the inflater, layout id and map that
 * getView relies on.
 */
package radar.gps.free.gratis.moreapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class BaseCustomArrayAdapter<T> extends ArrayAdapter<T> {

	protected LayoutInflater mInflater;
	protected int mViewResourceId;
	protected HashMap<String, Integer> viewIds;

	/**
	 * Passes 0 as the layout and ignores its own argument, and mInflater, mViewResourceId and
	 * viewIds stay unset.
	 */
	public BaseCustomArrayAdapter(Context context, int textViewResourceId) {
		super(context, 0);

	}

	public BaseCustomArrayAdapter(Context ctx, int row_list, List<T> data,
			HashMap<String, Integer> viewIds) {
		super(ctx, row_list, data);
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewResourceId = row_list;
		this.viewIds = viewIds;
	}

	protected View getInflatedView() {
		// Inflating with no parent means the row's layout params are not resolved against the
		// list.
		return mInflater.inflate(mViewResourceId, null);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		BaseViewHolder holder;
		// A null convertView means a brand-new row, so its views are found once here, and recycled
		// rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = getInflatedView();
			holder = initHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (BaseViewHolder) convertView.getTag();
		}

		convertView = getCustomView(position, convertView != null ? convertView
				: getInflatedView(), parent, holder, getItem(position));

		return convertView;
	}

	protected BaseViewHolder initHolder(View v) {
		BaseViewHolder holder = new BaseViewHolder();
		Set<String> keys = viewIds.keySet();
		for (String key : keys) {
			// findViewById returns null when the id is not in the layout, so such a key maps to
			// null in the holder.
			holder.views.put(key, v.findViewById(viewIds.get(key)));
		}
		return holder;
	}

	public abstract View getCustomView(int position, View convertView,
			ViewGroup parent, BaseViewHolder holder, T item);

	protected class BaseViewHolder {
		protected HashMap<String, View> views = new HashMap<String, View>();

		public BaseViewHolder() {
		}
	}

}
