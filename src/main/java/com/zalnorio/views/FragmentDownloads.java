/*
 * Shows the download list of a bound download service, refreshes it once a second and opens
 * finished files in the matching viewer. onStart starts and binds the service, and onStop unbinds
 * it. The connection callback stores the binder in the static mService and builds the list. While
 * refreshing is on, the handler loop re-renders the list and shows the clear button when any entry
 * has a clearable status. When native ads are enabled, empty placeholder entries are spliced into
 * a local copy of the service list at configured indices, and a stream ad placer gets the same
 * positions. Remote config flags, premium state and a stored mode decide which purchase and promo
 * buttons appear.
 */
package com.zalnorio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.download.DownloadService;
import com.zalnorio.download.DownloadingFile;
import com.zalnorio.download.DownloadingFileAdapter;
import com.zalnorio.download.IDownloadService;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.ToastUtils;
import com.zalnorio.videofeed.VideoPlayerFeedsActivity;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.Song;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.liquidum.nativeads.LiquidumNativeAd;
import com.liquidum.nativeads.LiquidumNativeAdListener;
import com.liquidum.nativeads.LiquidumNativeAdsLoader;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.ViewBinder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FragmentDownloads extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Lazily created by getInstance and kept for the life of the process, so every caller of
	 * getInstance shares one fragment.
	 */
	private static FragmentDownloads instance;
	/**
	 * Static, so it outlives any single fragment; it is null until the service connects and again
	 * after it disconnects.
	 */
	public static IDownloadService mService;
	private Home home;
	/**
	 * Gates the handler loop: once false, the next pass posts no follow-up, so the one-second
	 * cycle stops.
	 */
	private boolean refresh = false;
	private TextView clear;
	private View contentView;
	/**
	 * Counts rebind attempts made while the service is missing; it is reset to 0 whenever a pass
	 * finds the service.
	 */
	private int retryCount = 0;
	private RelativeLayout mainLayout;
	private ListView listView;
	private DownloadingFileAdapter downloadingFileAdapter;
	private ViewGroup mBuyLayout;
	private TextView mSubscribeButton, mBuyButton;
	private TextView vpnBuyButton, vpnSubscribeButton;
	private LinearLayout openxNativeAdFirst, openxNativeAdSecond;
	private MoPubNativeAdPositioning.MoPubClientPositioning adPositioning;
	private MoPubStreamAdPlacer mStreamAdPlacer;
	/**
	 * List indices for ad rows, parsed from a semicolon-separated config string; null when the key
	 * is absent.
	 */
	private int[] fixedAdPositions;
	private boolean useNativeAds = false;
	private ArrayList<DownloadingFile> filesArrayList;
	/**
	 * Interval for repeating ad rows after the last fixed one; 0 when not configured, which turns
	 * repeating off.
	 */
	private int repeatAdPosition;
	/**
	 * Sorted set of Integer indices in filesArrayList that hold ad placeholders; it is passed to
	 * the adapter.
	 */
	private TreeSet adsPositionsSet = new TreeSet();
	private SharedPreferences prefs;

	public static FragmentDownloads getInstance() {
		// Created only on the first call; later calls return the same object.
		if (instance == null) {
			instance = new FragmentDownloads();
		}
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be Home, or this cast throws ClassCastException; home is used throughout
		// the fragment for context, analytics and purchase calls.
		this.home = (Home) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		// Paired with the unregister call in onDestroy, so changes to purchase preferences reach
		// onSharedPreferenceChanged only while the fragment exists.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.download_manager_list_fragment, container, false);
		mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainlayout);
		listView = (ListView) contentView.findViewById(R.id.dowloadsList);
		mBuyLayout = (ViewGroup) contentView.findViewById(R.id.buy_linearlayout);
		mBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_button);
		mSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_button);
		vpnBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_vpn_button);
		vpnSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_vpn_button);
		// Both promo buttons start invisible (not gone), so they keep their layout space until the
		// mode switch below decides on them.
		vpnBuyButton.setVisibility(View.INVISIBLE);
		vpnSubscribeButton.setVisibility(View.INVISIBLE);
		openxNativeAdFirst = (LinearLayout) contentView.findViewById(R.id.openx_native_ad_first);
		openxNativeAdSecond = (LinearLayout) contentView.findViewById(R.id.openx_native_ad_second);
		openxNativeAdFirst.setVisibility(View.GONE);
		openxNativeAdSecond.setVisibility(View.GONE);
		clear = (TextView) contentView.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The final setRefreshable(true) restarts the refresh loop, reloads the ad slots
				// for non-premium users and, with native ads on, rebuilds the ad positions from
				// the list the service returns after clearing.
				setRefreshable(false);
				clearDownloaded();
				setRefreshable(true);
				Tracker tracker = ((DMApplication)home.getApplication()).getTracker();
	            tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("downloads")
	            .setAction("clear")
	            .setLabel("clear")
	            .build());
			}
		});
		home.setfDownloadsTag(getTag());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		int margin = 0;
		// Non-premium users get a bottom margin equal to DMApplication.getAdMargin(), so the list
		// ends above that space; premium users get none.
		if(DMApplication.isPremium()){
			margin = 0;
		} else {
			margin = DMApplication.getAdMargin();
		}
		lp.setMargins(0, 0, 0, margin);
		mainLayout.setLayoutParams(lp);
		// Native ads need the non-premium flag for free users or the separate premium flag for
		// premium users.
		if((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsNativeAds_isActive")) || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsNativeAds_isActive_Premium"))) {
			useNativeAds = true;
			if (GTMUtils.existValueForKey("DownloadsNativeAds_fixedPositions")) {
				Log.i("mStreamAdPlacer", "fixedAdPosition" + GTMUtils.getStringValueFromKey("DownloadsNativeAds_fixedPositions"));
				// For example, a value of "2;7" becomes [2, 7]. A non-numeric part makes
				// Integer.valueOf throw NumberFormatException.
				String[] positionsList = GTMUtils.getStringValueFromKey("DownloadsNativeAds_fixedPositions").split(";");
				fixedAdPositions = new int[positionsList.length];
				for (int i = 0; i < positionsList.length; i++) {
					fixedAdPositions[i] = Integer.valueOf(positionsList[i]);
				}
			}
			if (GTMUtils.existValueForKey("DownloadsNativeAds_repeatPosition")) {
				Log.i("mStreamAdPlacer", "repeatAdPosition" + GTMUtils.getIntValueFromKey("DownloadsNativeAds_repeatPosition"));
				repeatAdPosition = GTMUtils.getIntValueFromKey("DownloadsNativeAds_repeatPosition");
			}
			filesArrayList = new ArrayList<DownloadingFile>();
			// mStreamAdPlacer is still null here. The placer is handed to the adapter later, in
			// the ad-loaded callbacks set up in setAdPositionsInFilesArray.
			downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item, R.layout.downloads_list_ad, filesArrayList, mStreamAdPlacer, adsPositionsSet);
			listView.setAdapter(downloadingFileAdapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadingFile item = downloadingFileAdapter.getItem(position);
				// Only entries with status 2 can be opened; taps on other rows do nothing.
				if(item != null && item.getStatus() == 2){
					String destFilePath = item.getUrl();
					int index = destFilePath.lastIndexOf("/");
					// The entry's URL must end in a numeric id, such as ".../42" giving 42. Any
					// other last segment makes parseInt throw.
					int fileId = Integer.parseInt(destFilePath.substring(index + 1));
					FFile f = FFile.Manager.getInstance(home).findFileById(fileId);
					if(f != null){
						// For a folder, its parent is opened instead of the folder itself.
						if(f.getType() == FFileType.FOLDER){
							playFile(f.getParent());
						}else{
							playFile(f);
						}
					}
					else{
						ToastUtils.display(getActivity(), getResources().getString(R.string.download_manager_file_not_available));
					}
				}
			}
		});
		
		mBuyButton.setOnClickListener(FragmentDownloads.this);
        mSubscribeButton.setOnClickListener(FragmentDownloads.this);
        vpnBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker tracker = ((DMApplication)home.getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_download")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn", "buy_button_downloads");
            }
        });
        vpnSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker tracker = ((DMApplication)home.getApplication()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_subscription_download")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn", "subs_button_downloads");
            }
        });
		
		// Three layouts follow: free users with the purchase button flag get buy and subscribe
		// buttons chosen by the stored mode, premium users may get only the full-width promo
		// button, and everyone else gets no button bar.
		if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_DownloadsButton_isActive")) {
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setEnabled(true);
            mSubscribeButton.setEnabled(true);
            vpnBuyButton.setEnabled(true);
            vpnSubscribeButton.setEnabled(true);

            // Mode 800, the default when nothing is stored, shows only buy; 801 shows only
            // subscribe; 802 shows both. Any other value leaves the buttons as inflated.
            final int mode = prefs.getInt("upgrade_choices_mode", 800);
            switch (mode) {

                case 800:
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.GONE);
                    // Java reads this as (flag && not installed) || installedFlag, so the second
                    // flag alone shows the promo even when the app is installed.
                    if (GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive") && !Home.appInstalled(home, "com.liquidum.rocketvpn") || GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_ifAppInstalled")) {
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.INVISIBLE);
                        // The promo takes a quarter of the screen and the main button 61 percent;
                        // on a 1080-pixel screen that is 270 and 658 pixels.
                        vpnBuyButton.getLayoutParams().width = (int) (0.25 * DMApplication.getScreenWidth());
                        mBuyButton.getLayoutParams().width = (int) (0.61 * DMApplication.getScreenWidth());
                    }
                    break;
                case 801:
                    mBuyButton.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if (GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive") && !Home.appInstalled(home, "com.liquidum.rocketvpn") || GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_ifAppInstalled")) {
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.setVisibility(View.INVISIBLE);
                        vpnSubscribeButton.getLayoutParams().width = (int) (0.25 * DMApplication.getScreenWidth());
                        mSubscribeButton.getLayoutParams().width = (int) (0.61 * DMApplication.getScreenWidth());
                    }
                    break;
                case 802:
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if (GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive") && !Home.appInstalled(home, "com.liquidum.rocketvpn") || GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_ifAppInstalled")) {
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.getLayoutParams().width = (int) (0.25 * DMApplication.getScreenWidth());
                        mBuyButton.getLayoutParams().width = (int) (0.61 * DMApplication.getScreenWidth());
                        vpnSubscribeButton.getLayoutParams().width = (int) (0.25 * DMApplication.getScreenWidth());
                        mSubscribeButton.getLayoutParams().width = (int) (0.61 * DMApplication.getScreenWidth());
                    }
                    break;
            }
        } else if (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_Premium") && !Home.appInstalled(home, "com.liquidum.rocketvpn")) {
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.GONE);
            mSubscribeButton.setVisibility(View.GONE);
            vpnSubscribeButton.setVisibility(View.GONE);
            vpnBuyButton.setVisibility(View.VISIBLE);
            // The single promo button spans 88 percent of the screen width, 950 pixels on a
            // 1080-pixel screen.
            vpnBuyButton.getLayoutParams().width = (int) (0.88 * DMApplication.getScreenWidth());
        }
        else {
            mBuyLayout.setVisibility(View.GONE);
        }

		return contentView;
	}
	
	/**
	 * Loads two independent native ads, one for each fixed slot. Each slot is shown and filled
	 * only when its ad loads, and is hidden if the load fails.
	 */
	public void loadOpenXNativeAds() {
		LiquidumNativeAdsLoader liquidumNativeAdsLoader = LiquidumNativeAdsLoader.with(home);
		// The zone id comes from a string resource that must hold an integer, or parseInt throws.
		liquidumNativeAdsLoader.setZoneId(Integer.parseInt(getResources().getString(R.string.openx_native_downloads_1)));
		liquidumNativeAdsLoader.setListener(new LiquidumNativeAdListener() {
			@Override
			public void onAdLoaded(final LiquidumNativeAd liquidumNativeAd) {
				// The impression is reported as soon as the ad data arrives, before the slot is
				// filled in.
				liquidumNativeAd.reportImpressionEvent();
        		openxNativeAdFirst.setVisibility(View.VISIBLE);
				TextView openXText = (TextView) openxNativeAdFirst.findViewById(R.id.openx_ad_text);
				openXText.setText(liquidumNativeAd.getName());
				TextView openXCta = (TextView) openxNativeAdFirst.findViewById(R.id.openx_ad_cta);
				openXCta.setText(liquidumNativeAd.getCallToAction());
				ImageView openXIcon = (ImageView) openxNativeAdFirst.findViewById(R.id.openx_ad_icon);
				Picasso.with(home).load(liquidumNativeAd.getIcon()).into(openXIcon);
				RelativeLayout openXView = (RelativeLayout) openxNativeAdFirst.findViewById(R.id.openx_relative_layout);
				openXView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(liquidumNativeAd.getUri()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						home.startActivity(intent);
						liquidumNativeAd.reportClickEvent();
						// The "id" query parameter of the ad URI, when present and non-empty, is
						// stored in Home.packageNameToInstall; other URIs leave that field
						// unchanged.
						String appToInstall = Uri.parse(liquidumNativeAd.getUri()).getQueryParameter("id");
						if(appToInstall != null && appToInstall.length() > 0){
							Home.packageNameToInstall = appToInstall;
						}
					}
				});			
			}

			@Override
			public void onAdFailedToLoad(Exception exception) {
				openxNativeAdFirst.setVisibility(View.GONE);
			}
		});
		liquidumNativeAdsLoader.load();
		
        LiquidumNativeAdsLoader liquidumNativeAdsLoaderSecond = LiquidumNativeAdsLoader.with(home);
        liquidumNativeAdsLoaderSecond.setZoneId(Integer.parseInt(getResources().getString(R.string.openx_native_downloads_2)));
        liquidumNativeAdsLoaderSecond.setListener(new LiquidumNativeAdListener() {
            @Override
            public void onAdLoaded(final LiquidumNativeAd liquidumNativeAd) {
                liquidumNativeAd.reportImpressionEvent();
                openxNativeAdSecond.setVisibility(View.VISIBLE);
                TextView openXText = (TextView) openxNativeAdSecond.findViewById(R.id.openx_ad_text);
                openXText.setText(liquidumNativeAd.getName());
                TextView openXCta = (TextView) openxNativeAdSecond.findViewById(R.id.openx_ad_cta);
                openXCta.setText(liquidumNativeAd.getCallToAction());
                ImageView openXIcon = (ImageView) openxNativeAdSecond.findViewById(R.id.openx_ad_icon);
                Picasso.with(home).load(liquidumNativeAd.getIcon()).into(openXIcon);
                RelativeLayout openXView = (RelativeLayout) openxNativeAdSecond.findViewById(R.id.openx_relative_layout);
                openXView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(liquidumNativeAd.getUri()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.startActivity(intent);
                        liquidumNativeAd.reportClickEvent();
						String appToInstall = Uri.parse(liquidumNativeAd.getUri()).getQueryParameter("id");
						if(appToInstall != null && appToInstall.length() > 0){
							Home.packageNameToInstall = appToInstall;
						}
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(Exception exception) {
                openxNativeAdSecond.setVisibility(View.GONE);
            }
        });
        liquidumNativeAdsLoaderSecond.load();
	}


	@Override
	public void onStart() {
		super.onStart();
		// Bound on every start and unbound in onStop, so the binding follows the visible lifetime
		// of the fragment.
		bindDownloadService();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// The placer is destroyed before the fragment goes away, so it stops working for a list
		// that no longer exists.
		if(mStreamAdPlacer != null){
			mStreamAdPlacer.destroy();
		}
		super.onDestroy();
	}

	private void bindDownloadService() {
		try {
			if (getActivity() != null) {
				// startService comes before bindService, so under Android's rules the service
				// keeps running after onStop unbinds it.
				Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class); 
				getActivity().startService(intent);
				getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs one pass at once; the pass does nothing unless refresh is already true.
		handler.sendMessage(handler.obtainMessage());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes are fixed values; only a RESULT_OK for one of them is forwarded to
		// Home.
		if (requestCode == 21212 && resultCode == Activity.RESULT_OK) {
			home.upgradeButttonClicked();

		}  else if (requestCode == 31313 && resultCode == Activity.RESULT_OK) {
			home.subscribeButttonClicked();
		}
		// Set after every result, whatever the request or result code.
		Home.isAdShowenNewLogic = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes the binding made in onStart.
		getActivity().unbindService(mConnection);
	}
	
	// refreshes the list every second while refreshing is enabled
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (refresh) {
				if (downloadingFileAdapter != null) {
					downloadingFileAdapter.notifyDataSetChanged();
					if (mService != null) {
						try {
							// The clear button is shown when any entry has status 6, 2 or 4, and
							// hidden otherwise.
							boolean showClearButton = false;
							List<DownloadingFile> list = mService.getAllFile();
							for (DownloadingFile downloadingFile : list) {
								int status = downloadingFile.getStatus();
								if (status == 6 || status == 2 || status == 4)
									showClearButton = true;
							}
							clear.setVisibility(showClearButton ? View.VISIBLE : View.GONE);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						retryCount = 0;
					} else if (retryCount < 3) {
						bindDownloadService();
						retryCount++;
					}
				}
				// Posted even when the adapter is still null, so the loop keeps running until the
				// list is ready. A pass still pending is dropped first, so only one loop runs.
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// asInterface turns the binder into the remote interface used by every mService call
			// in this class.
			mService = IDownloadService.Stub.asInterface(service);
			if(mService != null){
				initDownloadsList(mService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is cleared; the next handler pass sees null and starts the rebind
			// attempts.
			mService = null;
		}
	};

	public void enqueueUrl(String url, String contentType) {
		try {
			// Assumes the service is connected; RemoteException is printed and the request is
			// dropped.
			mService.downloadWithContentType(url, contentType);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	public void enqueueUrl(String url, String name, String contentType) {
		try {
			mService.downloadWithNameAndContentType(url, name, contentType);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	public void clearDownloaded() {
		try {
			// The service decides which entries are cleared; only the remote call is made here.
			mService.clear();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isRefreshable() {
		return refresh;
	}

	public void setRefreshable(boolean refresh) {
		this.refresh = refresh;
		// Every call, whether turning refreshing on or off, throws away the current placer.
		// Turning it on builds a new placer through setAdPositionsInFilesArray when native ads are
		// used.
		if(mStreamAdPlacer != null) {
			mStreamAdPlacer.destroy();
		}
		if (refresh) {
			if (!DMApplication.isPremium()){
			loadOpenXNativeAds();
			}
			// Restarts the one-second loop, which had stopped posting while refresh was false.
			handler.sendMessage(handler.obtainMessage());
			if (useNativeAds) {
				setAdPositionsInFilesArray();
			}
		}
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == mBuyButton.getId()) {
			Tracker tracker = ((DMApplication)home.getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ads")
                    .setAction("go_premium_download")
                    .setLabel("click")
                    .build());

			// The purchase source is committed synchronously before the payment dialog opens, so
			// it is already stored when that flow reads it.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("purchase_source", "download");
			edit.commit();

			home.showPaymentOptionsDialog();

		} else if (v.getId() == mSubscribeButton.getId()) {
			Tracker tracker = ((DMApplication)home.getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ads")
                    .setAction("go_subscription_download")
                    .setLabel("click")
                    .build());

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("purchase_source", "download");
			edit.commit();

			home.showPaymentOptionsDialog();

		} 
	}
	
	/**
	 * Called from onServiceConnected with the freshly bound service, and does nothing before
	 * onAttach has set home.
	 */
	public void initDownloadsList(IDownloadService service) {
		if (home != null) {
			try {
				// Without native ads, the adapter wraps the service list directly, with no placer
				// and no ad rows. With them, a connection while refreshing rebuilds the list.
				if (!useNativeAds) {
					downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item, R.layout.downloads_list_ad, service.getAllFile(), null, adsPositionsSet);
					listView.setAdapter(downloadingFileAdapter);
				} else if (refresh) {
					setAdPositionsInFilesArray();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds filesArrayList as the service list with empty placeholder entries spliced in.
	 * Indices are counted in the list as it grows, so each insert shifts later files down.
	 * Example: 10 files, fixed [2], repeat 3. An ad goes at 2, then the loop adds ads at 5, 8 and
	 * 11, giving 14 rows. The next candidate, 14, fails the size check.
	 */
	public void setAdPositionsInFilesArray() {
		try {
			if (mService != null) {
				// Both collections are reused, so the adapter and the positions set keep their
				// references and only their contents change.
				filesArrayList.clear();
				adsPositionsSet.clear();
				for(int i = 0; i < mService.getAllFile().size(); i++) {
					filesArrayList.add(i, mService.getAllFile().get(i));
				}
				// add fixed ads position
				if (fixedAdPositions != null && fixedAdPositions.length > 0 && mService.getAllFile().size() > fixedAdPositions[0]) {
					// One shared empty object fills every ad slot; adsPositionsSet, not the
					// object, marks which rows are ads.
					DownloadingFile adsObject = new DownloadingFile();
					for (int i = 0; i < fixedAdPositions.length; i++) {
						if (filesArrayList.size() > fixedAdPositions[i]) {
							filesArrayList.add(fixedAdPositions[i], adsObject);
							adsPositionsSet.add(fixedAdPositions[i]);
						}
					}
					int lastFixedPosition = fixedAdPositions[fixedAdPositions.length - 1];
					// add repeating ads position
					// start filling repeating positions after last fixed position
					if (repeatAdPosition > 0) {
						int nextPosition = lastFixedPosition + repeatAdPosition;
						int repeatPositionCounter = 0;
						for (int j = lastFixedPosition; j <= mService.getAllFile().size(); j++) {
							repeatPositionCounter++;
							// An ad is inserted after repeatAdPosition - 1 loop steps, and only if
							// the list already reaches the next target index.
							if (repeatPositionCounter == repeatAdPosition - 1 && filesArrayList.size() > nextPosition) {
								adsPositionsSet.add(nextPosition);
								filesArrayList.add(nextPosition, adsObject);
								nextPosition = nextPosition + repeatAdPosition;
								repeatPositionCounter = 0;
							}
						}
					}
				}
				downloadingFileAdapter.setAdsPositionsSet(adsPositionsSet);
				downloadingFileAdapter.updatedData(filesArrayList);
				downloadingFileAdapter.notifyDataSetChanged();
				adPositioning = MoPubNativeAdPositioning.clientPositioning();
				// Repeating positions are enabled on the placer only when fixed positions exist,
				// matching the placeholder logic above.
				if (fixedAdPositions != null && fixedAdPositions.length > 0) {
					for (int i = 0; i < fixedAdPositions.length; i++) {
						adPositioning.addFixedPosition(fixedAdPositions[i]);
					}
					adPositioning.enableRepeatingPositions(repeatAdPosition);
				}

				ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_item_layout)
						.iconImageId(R.id.native_ad_icon_image)
						.titleId(R.id.native_ad_title)
						.build();

				// Construct a renderer with the view binder
				MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

				// The old placer is destroyed before it is replaced, so at most one placer lives
				// at a time.
				if(mStreamAdPlacer != null) {
					mStreamAdPlacer.destroy();
				}
				mStreamAdPlacer = new MoPubStreamAdPlacer(home, adPositioning);
				mStreamAdPlacer.registerAdRenderer(adRenderer);
				mStreamAdPlacer.registerAdRenderer(new FacebookAdRenderer(viewBinder));
				mStreamAdPlacer.setAdLoadedListener(new MoPubNativeAdLoadedListener() {
					@Override
					public void onAdLoaded(int position) {
						Log.i("mStreamAdDownloads", "onAdLoaded" + position);
						// Each load or removal hands the current placer to the adapter and
						// re-renders it; this is the point where the adapter first gets a placer.
						downloadingFileAdapter.setMStreamAdPlacer(mStreamAdPlacer);
						downloadingFileAdapter.notifyDataSetChanged();
					}
					@Override
					public void onAdRemoved(int position) {
						Log.i("mStreamAdDownloads", "onAdRemoved" + position);
						downloadingFileAdapter.setMStreamAdPlacer(mStreamAdPlacer);
						downloadingFileAdapter.notifyDataSetChanged();
					}
				});

				// The count includes the placeholder rows, so the placer sees the same row count
				// as the adapter.
				mStreamAdPlacer.setItemCount(filesArrayList.size());

				mStreamAdPlacer.loadAds(getResources().getString(R.string.mopub_native_ad_unit));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// update button texts and visibility when purchase preferences change
		if (mBuyButton != null && mSubscribeButton != null) {
			// The stored value itself is not read; the button text is set again from a fixed
			// string resource.
			if (key.equals("product_name")) {
				mBuyButton.setText(home.getResources().getString(R.string.product_type_upgrade));
			} else if (key.equals("subscription_name_prefs_name")) {
				mSubscribeButton.setText(home.getResources().getString(R.string.product_type_subscribe));
			} else if (key.equals("upgrade_choices_mode")) {
				int mode = sharedPreferences.getInt("upgrade_choices_mode",
						800);

				// Only the buy and subscribe buttons follow the new mode; promo buttons and widths
				// stay as onCreateView set them.
				switch(mode) {
					case 800: {
						mSubscribeButton.setVisibility(View.GONE);
						mBuyButton.setVisibility(View.VISIBLE);
					}
					break;
					case 801: {
						mSubscribeButton.setVisibility(View.VISIBLE);
						mBuyButton.setVisibility(View.GONE);
					}
					break;
					case 802: {
						mSubscribeButton.setVisibility(View.VISIBLE);
						mBuyButton.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		}
	}

	public void playFile(FFile file){
		if (file.getType() == FFileType.AUDIO) {
	        // The song list holds the entries returned by the parent's ls call, and "current" is
	        // the index of the tapped file in that list, or -1 if it is absent.
	        ArrayList<FFile> files = file.getParent().ls(false, false);
	        ArrayList<Song> mSongs = new ArrayList<Song>(files.size());
	        for (FFile f : files) {
	        	mSongs.add(new Song(f));
	        }
	        Intent intent = new Intent(home, AudioPlayerActivity.class);
	        intent.putExtra("songs", mSongs);
	        intent.putExtra("current", files.indexOf(file));
	        // The collection name is read from the first listed entry, so it needs a non-empty
	        // list.
	        intent.putExtra("collectionName", files.get(0).getParent().getName());
	        startActivity(intent);
	    } else if (file.getType() == FFileType.IMAGE) {
	        
	        Intent intent = new Intent(home, ImageViewerActivity.class);
	        intent.putExtra("file", file);
	        startActivity(intent);
	    } else if (file.getType() == FFileType.VIDEO) {

            // The isTablet resource picks the player: tablets get VideoPlayerActivity and other
            // devices the feed player.
            if (getResources().getBoolean(R.bool.isTablet)){
                Intent intent = new Intent(home, VideoPlayerActivity.class);
                intent.putExtra("file", file);
                startActivity(intent);
            }

            else{
                Intent intent = new Intent(home, VideoPlayerFeedsActivity.class);
                intent.putExtra("file", file);
                startActivity(intent);
            }
	    }else if  (file.getType() == FFileType.ARCHIVE){
	    	
	    	Intent intent = new Intent(home, FileManagerActivity.class);
        	intent.putExtra("file", file);
        	startActivity(intent);
	    }
	       else{
	        try{
	            Intent i = new Intent();
	            i.setAction(Intent.ACTION_VIEW);
	            // Any other type is offered to outside apps as a file Uri with the file's MIME
	            // type; when no app can handle it, a toast tells the user.
	            Uri uri = Uri.fromFile(new File(file.getFullPath()));
	            i.setDataAndType(uri, file.getMime());
	            startActivity(i);
	        }catch(ActivityNotFoundException e){
	            e.printStackTrace();
	            ToastUtils.display(getActivity(), getResources().getString(R.string.external_app_to_open_not_found));  
	        }
	        
	    }
	}
}
