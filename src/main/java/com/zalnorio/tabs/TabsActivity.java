/*
 * Shows the user's tabs: a grid on tablets and a swipeable list on phones. Picking a tab makes it
 * current and returns it as the activity result. Deleting one broadcasts the tab and removes it
 * through TabsManager. On phones, remote config can turn on native ads. Ad slots are then kept in
 * a copy of the tab list padded with placeholder Tabs, plus a TreeSet of those indices. The
 * adapter and the swipe callback share both, so list positions, adapter positions and
 * MoPubStreamAdPlacer positions all match. A banner ad can also be shown; it is loaded in
 * onResume, paused in onPause and destroyed in onDestroy.
 */
package com.zalnorio.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.SessionActivity;
import com.zalnorio.views.CheckPasscodeActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.TreeSet;

/**
 * Activity to display all the tabs the user has. Accessible by tapping on the
 * tabs button
 * 
 */
public class TabsActivity extends SessionActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Tabs array list
	 */
	private ArrayList<Tab> tabsArray;

	/**
	 * Adapter for the ListView
	 */
	private TabListAdapter adapter;

	/**
	 * The listView
	 */
	private AbsListView listview;

	/**
	 * Button to add new tab
	 */
	private ImageView addTabButton;

	/**
	 * TextView shows the number of the tabs
	 */
	private TextView tabsCounter;

	private TextView tabsTitle;

	
	/**
	 * Flag to check if the device is a tablet
	 */
	private boolean isTablet;
	
	/**
	 * Touch listener for the SwipeListView
	 */
	private SwipeDismissListViewTouchListener touchListener;


    /**
     * The layout for banner
     */
    private LinearLayout bannerView;

    /**
     * The banner ad view
     */
    private PublisherAdView adView;

    /**
     * Flag to check if the banner should be displayed
     */
    private boolean isBannerViewEnabled = false;
	
	/**
	 * Adspositioning for the mopub native ads
	 */
	private MoPubNativeAdPositioning.MoPubClientPositioning adPositioning;

	/**
	 * Stream Ad Placer for mopub native ads, including regular and video ads
	 */
	private MoPubStreamAdPlacer mStreamAdPlacer;

	/**
	 * The array representing fixed positions that will be an ad
	 **/
	private int[] fixedAdPositions;
	/**
	 * the position that represent repeat every n element
	 **/
	private int repeatAdPosition;
	/**
	 * filteres set of the ads positions
	 **/
	private TreeSet adsPositionsSet = new TreeSet();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_activity);
		// The tablet branch never creates ads or a swipe listener; deletes there go through
		// deleteTabletItem.
		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (isTablet) {
			tabsCounter = (TextView) findViewById(R.id.tabsCounter);
			findViewById(R.id.tabsLayout).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
			addTabButton = (ImageView) findViewById(R.id.addTabButton);
			addTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker tracker = ((DMApplication) getApplication())
							.getTracker();
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("tabs_activity")
							.setAction("new_tab")
							.setLabel("" + TabsManager.getTabs().size()).build());
					Intent intent = new Intent("addNewTabReceiver");
					sendBroadcast(intent);
					finish();
				}
			});

			// This receiver is registered in both branches, which matches the single
			// unregisterReceiver call in onDestroy.
			registerReceiver(newImagePreviewReceiver, new IntentFilter(
					"imagePreviewTab"));
			listview = (GridView) findViewById(android.R.id.list);
			// With no placer and the still-empty position set, every row is TYPE_TAB, and the
			// adapter reads TabsManager's list directly.
			adapter = new TabListAdapter(this, TabsManager.getTabs(),null,adsPositionsSet);
			tabsCounter.setText("" + TabsManager.getTabs().size());
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);

			// A single tab gets no touch or scroll listener here, and the tablet branch sets none
			// otherwise.
			if (TabsManager.getTabs().size() == 1) {
				listview.setOnTouchListener(null);
				listview.setOnScrollListener(null);
			}
		}
		else {
			listview = (ListView) findViewById(android.R.id.list);
			
			//ads
			if (((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("TabsNativeAds_isActive"))
					|| DMApplication.isPremium()
					&& GTMUtils.getBooleanValueFromKey("TabsNativeAds_isActive_Premium"))) {
				// Reached when a non-premium user has TabsNativeAds_isActive, or a premium user
				// has the _Premium key; && binds tighter than ||, so each flag applies only to its
				// own kind of user.
				adPositioning = MoPubNativeAdPositioning
						.clientPositioning();

				// set fix ads positions
				if (GTMUtils.existValueForKey("TabsNativeAds_fixedPositions")) {
					Log.i("mStreamAdPlacer", "fixedAdPosition"
							+ GTMUtils
									.getStringValueFromKey("TabsNativeAds_fixedPositions"));
					// The value is split on ";" so that "2;5" yields fixed positions 2 and 5. Each
					// part goes through Integer.valueOf, so it must be plain integer text. The
					// same positions later feed setAdPositionsInTabsArray, keeping the local
					// placeholders aligned with the placer's ads.
					String[] positionsList = GTMUtils
							.getStringValueFromKey(
									"TabsNativeAds_fixedPositions").split(
									";");
					fixedAdPositions = new int[positionsList.length];
					for (int i = 0; i < positionsList.length; i++) {
						fixedAdPositions[i] = Integer
								.valueOf(positionsList[i]);
						adPositioning
								.addFixedPosition(fixedAdPositions[i]);
					}
				}
				

				// set repeat ads positions
				if (GTMUtils
						.existValueForKey("TabsNativeAds_repeatPosition")) {
					Log.i("mStreamAdPlacer", "repeatAdPosition"
							+ GTMUtils
									.getIntValueFromKey("TabsNativeAds_repeatPosition"));
					// The repeat interval is kept in a field because setAdPositionsInTabsArray
					// also uses it to place placeholders after the last fixed slot.
					repeatAdPosition = GTMUtils
							.getIntValueFromKey("TabsNativeAds_repeatPosition");
					adPositioning.enableRepeatingPositions(repeatAdPosition);
				}

				// A separate copy is needed because placeholders are inserted into it.
				// setAdPositionsInTabsArray clears and refills it anyway.
				tabsArray = new ArrayList<Tab>();
				for (int i = 0; i < TabsManager.getTabs().size(); i++) {
					tabsArray.add(i, TabsManager.getTabs().get(i));
				}
				// The placer does not exist yet, so the guarded block at the end of that method is
				// skipped; the item count and adapter are set up just below.
				setAdPositionsInTabsArray();

				EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
						RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.MAIN_IMAGE,
						RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
				RequestParameters mRequestParameters = new RequestParameters.Builder()
						.desiredAssets(desiredAssets).build();

				final ViewBinder viewBinder = new ViewBinder.Builder(
						R.layout.native_ad_tab_item).mainImageId(
						R.id.native_main_image).textId(R.id.native_text)
						.iconImageId(R.id.icon)
						.callToActionId(R.id.native_cta)
						.privacyInformationIconImageId(
								R.id.native_privacy_information_icon_image)
						.build();

				final MediaViewBinder mediaViewBinder = new MediaViewBinder.Builder(
						R.layout.native_ad_video_item)
						.mediaLayoutId(R.id.video).iconImageId(R.id.icon)
						.titleId(R.id.mainText).callToActionId(R.id.cta)
						.privacyInformationIconImageId(R.id.privacyIcon)
						.build();

				MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
						viewBinder);
				// Create the video renderer.
				MoPubVideoNativeAdRenderer videoAdRenderer = new MoPubVideoNativeAdRenderer(
						mediaViewBinder);

				mStreamAdPlacer = new MoPubStreamAdPlacer(this,
						adPositioning);
				mStreamAdPlacer.registerAdRenderer(adRenderer);
				mStreamAdPlacer.registerAdRenderer(videoAdRenderer);
				mStreamAdPlacer.registerAdRenderer(new FacebookAdRenderer(
						viewBinder));

				mStreamAdPlacer
						.setAdLoadedListener(new MoPubNativeAdLoadedListener() {
							@Override
							public void onAdLoaded(int position) {
								Log.i("mStreamAdPlacer", "onAdLoaded"
										+ position);
								// Rebinding lets TabListAdapter.getView fetch the newly loaded ad
								// view for that row.
								adapter.notifyDataSetChanged();
								
							}

							@Override
							public void onAdRemoved(int position) {
								Log.i("mStreamAdPlacer", "onAdRemoved"
										+ position);
								adapter.notifyDataSetChanged();
								
							}
						});

				// The count includes placeholder rows, so placer positions equal list positions.
				mStreamAdPlacer.setItemCount(tabsArray.size());
				adapter = new TabListAdapter(this, tabsArray,
						mStreamAdPlacer,adsPositionsSet);
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(this);
				mStreamAdPlacer
						.loadAds(
								getResources()
										.getString(
												R.string.mopub_tabs_native_ad_unit),
								mRequestParameters);
				
			}
			else {
				// Without ads, tabsArray stays null. onDismiss and onItemClick check for that null
				// to decide which list a position indexes.
				adapter = new TabListAdapter(this, TabsManager.getTabs(),null, adsPositionsSet);
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(this);				
						
			}
			
			// banner view
			bannerView = (LinearLayout)findViewById(R.id.bannerView);
			// The banner uses the same premium gating as native ads. isBannerViewEnabled tells
			// onResume whether to load it.
			if( (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("TabsBanner_isActive"))
						|| DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("TabsBanner_isActive_Premium") ) {
				adView = new PublisherAdView(this);
				adView.setAdSizes(AdSize.BANNER);
				adView.setAdUnitId(getResources().getString(R.string.DPB_android_tabsViewBanner));
				bannerView.addView(adView);
				isBannerViewEnabled = true;
			} else {
				bannerView.setVisibility(View.GONE);
			}

			tabsCounter = (TextView) findViewById(R.id.tabsCounter);
			findViewById(R.id.tabsLayout).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
			addTabButton = (ImageView) findViewById(R.id.addTabButton);
			addTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker tracker = ((DMApplication) getApplication())
							.getTracker();
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("tabs_activity")
							.setAction("new_tab")
							.setLabel("" + TabsManager.getTabs().size()).build());
					Intent intent = new Intent("addNewTabReceiver");
					sendBroadcast(intent);
					finish();
				}
			});

			registerReceiver(newImagePreviewReceiver, new IntentFilter(
					"imagePreviewTab"));

			touchListener = new SwipeDismissListViewTouchListener(
					((ListView) listview),
					new SwipeDismissListViewTouchListener.DismissCallbacks() {
						@Override
						public boolean canDismiss(int position) {
							// Ad rows cannot be swiped away, so a dismissed position always points
							// at a real tab.
							return !adsPositionsSet.contains(position);
						}

						@Override
						public void onDismiss(ListView listView,
								int[] reverseSortedPositions) {
							// Only the first of reverseSortedPositions is deleted, and nothing is
							// deleted while a single tab remains.
							if (TabsManager.getTabs().size() > 1) {
								if(tabsArray != null) {
									Tab tabItem = tabsArray
											.get(reverseSortedPositions[0]);
									deleteItem(tabItem);
								}
								else {
									Tab tabItem = TabsManager.getTabs().get(
											reverseSortedPositions[0]);
									deleteItem(tabItem);
								}

							}

						}
					});

			tabsCounter.setText("" + TabsManager.getTabs().size());

			// The one-tab rule matches the adapter hiding the delete button, so the last tab can
			// be neither swiped nor tapped away.
			if (TabsManager.getTabs().size() == 1) {
                listview.setOnTouchListener(null);
                listview.setOnScrollListener(null);
            } else {
                listview.setOnTouchListener(touchListener);
                listview.setOnScrollListener(touchListener.makeScrollListener());
            }
		}
	}

	/**
	 * Rebuilds tabsArray from TabsManager and inserts placeholder rows at the configured ad slots,
	 * recording each slot in adsPositionsSet. Example: 10 tabs, fixed positions 2 and 5, and
	 * repeat 4 give ads at 2, 5 and 9 in a 13-row list.
	 */
	public void setAdPositionsInTabsArray() {
		tabsArray.clear();
		adsPositionsSet.clear();
		int i, j;
		for (i = 0; i < TabsManager.getTabs().size(); i++) {
			tabsArray.add(i, TabsManager.getTabs().get(i));
		}
		// Fixed slots are used only when the first one is below the tab count. Each insert happens
		// in the growing list, so a fixed position is its final index.
		if (fixedAdPositions != null && fixedAdPositions.length > 0
				&& TabsManager.getTabs().size() > fixedAdPositions[0]) {
			// One placeholder instance fills every ad slot.
			Tab emptyTabObj = new Tab();
			for (i = 0; i < fixedAdPositions.length; i++) {
				if (tabsArray.size() > fixedAdPositions[i]) {
					tabsArray.add(fixedAdPositions[i], emptyTabObj);
					adsPositionsSet.add(fixedAdPositions[i]);
				}
			}
			j = 0;
			int lastFixedPosition = fixedAdPositions[fixedAdPositions.length - 1];
			if (repeatAdPosition > 0) {

				// In the example, nextPosition starts at 9. The loop runs i from 5 to 10, and j
				// reaches 3 (repeat - 1) at i = 7, so 9 is inserted and the list grows to 13. At i
				// = 10, j is 3 again, but 13 > 13 fails, so no further slot is added.
				int nextPosition = lastFixedPosition + repeatAdPosition;
				for (i = lastFixedPosition; i <= TabsManager.getTabs().size(); i++) {
					j++;
					if (j == repeatAdPosition - 1) {
						if (tabsArray.size() > nextPosition) {
							adsPositionsSet.add(nextPosition);
							tabsArray.add(nextPosition, emptyTabObj);
							nextPosition = nextPosition + repeatAdPosition;
							j = 0;
						}
					}

				}
			}
		}
		// This block runs only after the placer exists; during onCreate it is skipped. After a
		// delete it resyncs the placer count and hands the rebuilt list and set to the adapter.
		if (mStreamAdPlacer != null) {
			mStreamAdPlacer.setItemCount(tabsArray.size());
			adapter.setAdsPositionsSet(adsPositionsSet);
			adapter.setTabsArray(tabsArray);
		}
	}

	/**
	 * Receiver to get an update for the image bitmap
	 */
	private final BroadcastReceiver newImagePreviewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Preview images are updated elsewhere; a rebind makes ImageLoader reload them.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onResume() {
		// The passcode check runs on each resume, so changing the passcodeLock preference takes
		// effect the next time the activity returns.
		if (getSharedPreferences("dm_preferences", MODE_PRIVATE).getBoolean(
				"passcodeLock", false)) {
			setLoginActivity(new CheckPasscodeActivity());
		} else {
			setLoginActivity(null);
		}

        // banner view
        if(isBannerViewEnabled) {
            // A fresh request is made on every resume, after adView.resume() undoes the pause from
            // onPause.
            PublisherAdRequest request = new PublisherAdRequest.Builder().build();
            adView.resume();
            adView.loadAd(request);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLoaded() {

                }
            });
        }
		super.onResume();
	}

	public void back(View view) {
		onBackPressed();
	}

	public void clickOnItem(Tab tab) {
		Tracker tracker = ((DMApplication) getApplication())
				.getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("tabs_activity").setAction("tap_on_tab")
				.setLabel("click").build());
		// The chosen tab becomes current and is returned in the "tab" extra of the result before
		// the activity closes.
		TabsManager.setCurrentTab(tab);
		Intent intent = new Intent();
		intent.putExtra("tab", tab);
		setResult(RESULT_OK, intent);
		finish();
	}

    public void deleteItemAnimation(final Tab tab, final int position) {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.delete_tab_animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (isTablet) {
                    deleteTabletItem(tab);
                } else {
                    deleteItem(tab);
                }
            }
        });
        int firstPosition;
        if(isTablet) {
            firstPosition = listview.getFirstVisiblePosition();
        }
        else {
            // ListView children are numbered from the first visible row, headers included.
            // Example: position 7 with first visible row 5 and no headers gives child 2.
            firstPosition = listview.getFirstVisiblePosition() - ((ListView) listview).getHeaderViewsCount();
        }
        int wantedChild = position - firstPosition;
        View view = listview.getChildAt(wantedChild);
        // The delete runs only from onAnimationEnd, so it depends on the row being on screen for
        // the animation to start.
        if (view != null) {
            view.startAnimation(animation);
        }

    }

	public void deleteItem(Tab tab) {
        Tracker tracker = ((DMApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tabs_activity").setAction("delete_tab")
                .setLabel("click").build());

        // With one tab left, nothing is deleted; swiping is only turned off.
        if (TabsManager.getTabs().size() == 1) {
            listview.setOnTouchListener(null);
            listview.setOnScrollListener(null);
        } else {
            // The tab is broadcast to receivers before TabsManager removes it.
            Intent intent = new Intent("deleteTabItem");
            intent.putExtra("tab", tab);
            sendBroadcast(intent);
            TabsManager.deleteTab(this, tab);
            if(tabsArray != null) {
                // Removing a tab shifts the later rows, so placeholders and ad positions are
                // rebuilt and the placer's item count is reset.
                setAdPositionsInTabsArray();
            }
            if (TabsManager.getTabs().size() == 1) {
                listview.setOnTouchListener(null);
                listview.setOnScrollListener(null);
            } else {
                listview.setOnTouchListener(touchListener);
                listview.setOnScrollListener(touchListener.makeScrollListener());
            }
        }
        // Tabs are saved only outside privateMode, in both branches above.
        if (!getSharedPreferences("dm_preferences", MODE_PRIVATE).getBoolean("privateMode", false)) {
            TabsManager.saveTabsToPreferences(this);
        }

        tabsCounter.setText("" + TabsManager.getTabs().size());
        adapter.notifyDataSetChanged();
    }

	/**
	 * Unlike deleteItem, this has no one-tab check of its own; the adapter hides the delete button
	 * when only one tab is left.
	 */
	public void deleteTabletItem(Tab tab) {
		Tracker tracker = ((DMApplication) getApplication())
				.getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("tabs_activity").setAction("delete_tab")
				.setLabel("click").build());
		Intent intent = new Intent("deleteTabItem");
		intent.putExtra("tab", tab);
		sendBroadcast(intent);
		TabsManager.deleteTab(this, tab);

		if (TabsManager.getTabs().size() == 1) {
			listview.setOnTouchListener(null);
			listview.setOnScrollListener(null);
		}
		if (!getSharedPreferences("dm_preferences", MODE_PRIVATE).getBoolean(
				"privateMode", false))
			TabsManager.saveTabsToPreferences(this);
		
		tabsCounter.setText("" + TabsManager.getTabs().size());
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// This call pairs with the registerReceiver call made in whichever onCreate branch ran.
		unregisterReceiver(newImagePreviewReceiver);

        // banner view
        if(adView != null) {
            adView.destroy();
        }

		if (mStreamAdPlacer != null) {
			mStreamAdPlacer.destroy();
		}
		super.onDestroy();
	}

    @Override
    public void onPause() {
        super.onPause();
        // banner view
        if(adView != null) {
            adView.pause();
        }

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// tabsArray is non-null only on the ad path, where positions include placeholders.
		// Disabled ad rows keep a placeholder from being clicked.
		if(tabsArray != null) {
			Tab tabItem = tabsArray.get(position);
			clickOnItem(tabItem);
		}
		else {
			Tab tabItem = TabsManager.getTabs().get(position);
			clickOnItem(tabItem);
		}        

	}
}
