package com.quavibex.android.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Covers for a CarouselView: each item's thumbnail in an itemW by itemH frame with its name under
 * it. An endless adapter repeats the shown items without end, so its positions are far beyond the
 * list; row ids are always the index into the shown list, and getItem takes such an index.
 */
public class CarouselViewAdapter extends BaseAdapter implements Filterable {

	private Context						m_context;
	private ArrayList<CarouselDataItem>	m_allItems;
	private ArrayList<CarouselDataItem>	m_items;
	private int							m_w;
	private int							m_h;
	private boolean						m_bEndless;

	/**
	 * Keeps the items whose name or text contains the query, ignoring case; an empty query keeps
	 * all of them.
	 */
	private final Filter m_filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence query) {
			String q = query.toString().toLowerCase();
			ArrayList<CarouselDataItem> list = new ArrayList<CarouselDataItem>();
			for (CarouselDataItem it : m_allItems)
				if (it.getDocName().toLowerCase().contains(q) || it.getDocText().toLowerCase().contains(q))
					list.add(it);
			FilterResults res = new FilterResults();
			res.values = list;
			res.count = list.size();
			return res;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence query, FilterResults res) {
			m_items = (ArrayList<CarouselDataItem>) res.values;
			notifyDataSetChanged();
		}
	};

	public CarouselViewAdapter(Context context, ArrayList<CarouselDataItem> items, int itemW, int itemH, boolean endless) {
		m_context = context;
		m_allItems = items;
		m_items = items;
		m_w = itemW;
		m_h = itemH;
		m_bEndless = endless;
	}

	@Override
	public int getCount() {
		return m_bEndless && m_items.size() > 0 ? Integer.MAX_VALUE : m_items.size();
	}

	/**
	 * index is a row id; null when no shown item has it.
	 */
	@Override
	public Object getItem(int index) {
		return index >= 0 && index < m_items.size() ? m_items.get(index) : null;
	}

	/**
	 * Gallery asks for the id of its selection even when nothing is shown, hence the check.
	 */
	@Override
	public long getItemId(int position) {
		return m_items.size() > 0 ? position % m_items.size() : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarouselDataItem it = m_items.get((int) getItemId(position));
		LinearLayout ll = new LinearLayout(m_context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView iv = new ImageView(m_context);
		iv.setImageBitmap(BitmapFactory.decodeFile(it.getImgPath()));
		ll.addView(iv, new LinearLayout.LayoutParams(m_w, m_h));
		TextView tv = new TextView(m_context);
		AppUtils.GUISetTextProps(tv, it.getDocName(), 17);
		ll.addView(tv);
		return ll;
	}

	@Override
	public Filter getFilter() {
		return m_filter;
	}
}
