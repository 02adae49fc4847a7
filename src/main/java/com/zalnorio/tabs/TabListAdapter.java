/*
 * Binds tab rows, and optionally native ad rows, into a list or grid. Each row's kind comes from a
 * set of ad positions shared with the activity, which fills it. Tab rows show the title and a
 * preview loaded through ImageLoader, plus a delete button that calls back into
 * TabsActivity.deleteItemAnimation. Ad rows ask the MoPubStreamAdPlacer for the view at the same
 * position and place it inside a container. Ad rows are disabled, so clicks reach only tab rows.
 */
package com.zalnorio.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.R;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.tansoframework.graphics.ImageLoader;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Adapter for the tabs list view
 * 
 */
public class TabListAdapter extends BaseAdapter {
	/**
	 * The two row kinds double as view type indices, so they must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	private static final int TYPE_TAB = 0;
	private static final int TYPE_AD = 1;
	private Context context;

	/**
	 * List of the tabs
	 */
	private ArrayList<Tab> tabsArray;

	/**
	 * The set of ads positions
	 */
	private TreeSet adsPositionsSet;

	/**
	 * TabsActivity for listeners of delete button
	 */
	private TabsActivity tabsActivity;

	/**
	 * Loader of the webView preview
	 */
	private ImageLoader imageLoader;

	/**
	 * MoPub Stream Ad Placer (native ads)
	 */
	private MoPubStreamAdPlacer mStreamAdPlacer;

	/**
	 * adapter constructor
	 * 
	 * @param tabsActivity
	 * @param tabsArray
	 * @param mStreamAdPlacer
	 * @param adsPositionsSet
	 */
	public TabListAdapter(TabsActivity tabsActivity,
			ArrayList<Tab> tabsArray,MoPubStreamAdPlacer mStreamAdPlacer,TreeSet adsPositionsSet) {
		this.context = tabsActivity;
		this.tabsArray = tabsArray;
		this.tabsActivity = tabsActivity;
		this.mStreamAdPlacer = mStreamAdPlacer;
		this.adsPositionsSet = adsPositionsSet;
		imageLoader = new ImageLoader(context,
				ImageLoader.BitmapSource.LOCAL);
	}

	@Override
	public int getCount() {
		// A null list gives an empty adapter instead of failing.
		if(tabsArray != null)
			return tabsArray.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// When ads are active, an ad position returns the shared placeholder Tab inserted by the
		// activity.
		return tabsArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let ListView recycle a convertView only into a row of the same kind, so the
		// ViewHolder read from its tag has the fields that kind needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The int is autoboxed to Integer to match the Integer entries the activity adds to the
		// set.
		if(adsPositionsSet.contains(position)) {
			return TYPE_AD;
		}
		return TYPE_TAB;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			final int typeView = getItemViewType(position);
			ViewHolder vh;

			if (convertView == null) {
				vh = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (typeView) {
					case TYPE_TAB:
						convertView = inflater.inflate(R.layout.tabs_item, null);
						// Tab rows look up this container too, but only the TYPE_AD branch below
						// uses it.
						vh.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutAd);
						vh.previewImage = (ImageView) convertView
								.findViewById(R.id.imageView);
						vh.webUrlTextView = (TextView) convertView
								.findViewById(R.id.textView);

						vh.deleteButton = (ImageView) convertView
								.findViewById(R.id.deleteButton);
						break;
					case TYPE_AD:
						convertView = inflater.inflate(R.layout.tabs_ad, null);
						vh.relativeLayout = (RelativeLayout) convertView
								.findViewById(R.id.relativeLayoutAd);
						// Ad rows have no preview image or delete button, so only the TYPE_TAB
						// branch may touch those holder fields.
						vh.webUrlTextView = (TextView) convertView
								.findViewById(R.id.textView);

						break;
				}
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			switch (typeView) {
				case TYPE_TAB:
					// The position indexes the full list, placeholders included, and ad positions
					// never reach this branch.
					final Tab tabItem = tabsArray.get(position);
					vh.webUrlTextView.setText(tabItem.getTitle());
					if (tabItem.getPreviewImagePath() != null) {
						imageLoader.loadBitmap(tabItem.getPreviewImagePath(),
								vh.previewImage);
					} else {
						try {
							vh.previewImage.setImageBitmap(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// With only one tab the delete button is hidden, so the last tab cannot be
					// removed, as TabsActivity.deleteItem also keeps it.
					if (TabsManager.getTabs().size() == 1) {
						vh.deleteButton.setVisibility(View.INVISIBLE);
					} else {
						vh.deleteButton.setVisibility(View.VISIBLE);
					}

					// The listener is set again on every bind, so a recycled row deletes its
					// current tab and position, not the ones it was first built for.
					vh.deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							tabsActivity.deleteItemAnimation(tabItem, position);
						}
					});
					break;
				case TYPE_AD:

					try {
						// The placer fills only this one position. When getAdView gives null, the
						// row keeps what it showed before, and the activity's onAdLoaded later
						// calls notifyDataSetChanged to rebind it.
						mStreamAdPlacer.placeAdsInRange(position,
								position);
						View tempAdView = mStreamAdPlacer
								.getAdView(position, null, parent);
						if(tempAdView != null) {
							// The old child is removed first so a recycled container never holds
							// two ad views.
							vh.relativeLayout.removeAllViews();
							vh.relativeLayout.addView(tempAdView);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout relativeLayout;
		TextView webUrlTextView;
		ImageView previewImage;
		ImageView deleteButton;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabled ad rows are not clickable, which keeps TabsActivity.onItemClick from ever
		// receiving a placeholder tab.
		if(adsPositionsSet.contains(position)) {
			return false;
		}
		return true;
	}

	public ArrayList<Tab> getTabsArray() {
		return tabsArray;
	}

	public void setTabsArray(ArrayList<Tab> tabsArray) {
		this.tabsArray = tabsArray;
	}
	public TreeSet getAdsPositionsSet() {
		return adsPositionsSet;
	}

	public void setAdsPositionsSet(TreeSet adsPositionsSet) {
		this.adsPositionsSet = adsPositionsSet;
	}
}
