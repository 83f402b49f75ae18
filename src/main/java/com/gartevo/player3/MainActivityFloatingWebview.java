/*
 * Runs the main tabbed screen: five fragments in a ViewPager kept in step with a bottom bar, plus
 * the startup of the floating web-view player and handling of app-wide broadcasts. onCreate sets
 * things up in a fixed order: status bar tint, a delayed ad, stopping ServicePlayerFloating,
 * reading the version string, binding views, building the pager and registering the receiver. It
 * then checks the overlay permission before starting ServiceFloating and, after a delay,
 * ServicePlayerFloatingWebView. The receiver, the lifecycle callbacks and the back button share
 * the fields adShown, lockScreen, isScreen and paused, and flags stored in AppSettings decide
 * which ad network, if any, is shown and how back presses behave.
 */
package com.gartevo.player3;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.gartevo.player3.object.VideoObject;
import com.gartevo.player3.ytubedata.ServiceFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloating;
import com.gartevo.player3.ytubedata.ServicePlayerFloatingWebView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.BookmarkFragment;
import unnamed.AppSettings;
import unnamed.TopFragment;
import unnamed.ColorCompat;
import unnamed.DateTimeDialog;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.LoadTask;
import unnamed.MenuItemCompat;
import unnamed.MyPlaylistFragment;
import unnamed.TabPagerAdapter;
import unnamed.UpdateDialog;
import unnamed.VideoRepository;
import unnamed.AppUtils;

/**
 * TargetApi only silences lint for API-23 calls such as Settings.canDrawOverlays; the SDK_INT
 * checks in onCreate and onActivityResult still guard them at run time.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MainActivityFloatingWebview extends AppCompatActivity implements View.OnClickListener {

	private TopFragment categoryFragment;
	private GenresFragment genresFragment;
	private MyPlaylistFragment playlistsFragment;
	private BookmarkFragment favoriteFragment;
	private HistoryFragment historyFragment;
	
	/**
	 * The list order fixes the page indices 0 to 4, which tabTop to tabHistory, tabTitles and the
	 * cases in selectTab all rely on.
	 */
	private List<BaseFragment> fragments;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	
	/**
	 * Stays null until showStartAppAd first runs, which is why showExitAd checks it for null
	 * before use.
	 */
	private StartAppAd startAppAd;
	
	/**
	 * Set to the activity itself in onCreate and used as the context for toasts, dialogs and
	 * AppUtils calls.
	 */
	Context context;
	AppSettings prefs;
	VideoRepository videoManager;
	
	/**
	 * Replaced on every showInterstitialAd call after the previous instance is destroyed;
	 * onDestroy destroys whatever instance is left.
	 */
	InterstitialAd interstitialAd;
	/**
	 * Shared by the startup ad (tabShow 1) and the Genres-tab ad (tabShow 2), so together they
	 * show at most one such ad per activity instance.
	 */
	private boolean adShown = false;
	
	private ImageView topIcon;
	private ImageView genresIcon;
	private ImageView myMusicIcon;
	private ImageView favoriteIcon;
	private ImageView historyIcon;
	
	private TextView topText;
	private TextView genresText;
	private TextView myMusicText;
	private TextView favoriteText;
	private TextView historyText;
	
	private LinearLayout topLayout;
	private LinearLayout genresLayout;
	private LinearLayout myMusicLayout;
	private LinearLayout favoriteLayout;
	private LinearLayout historyLayout;
	
	/**
	 * These indices must match the positions of the fragments added in setupViewPager.
	 */
	int tabTop = 0;
	int tabGenres = 1;
	int tabMyMusic = 2;
	int tabFavorite = 3;
	int tabHistory = 4;
	
	/**
	 * Indexed by page position in onPageSelected, so it needs exactly one title per fragment, five
	 * in all.
	 */
	private String[] tabTitles = new String[] {"Category","Genres","Playlists","Favorite","History"};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews and setupViewPager call findViewById, or they
        // would get null views.
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        
        context = MainActivityFloatingWebview.this;
        // prefs must exist before setStatusBarTint and the delayed ad callback read it.
        prefs = new AppSettings(this);
        videoManager = new VideoRepository(this);
        
        setStatusBarTint(prefs.isColored());
        scheduleStartupAd();
        
        // The other floating player service is stopped so that only the web-view player started
        // below runs; a failure is only logged.
        try {
			stopService(new Intent(this,ServicePlayerFloating.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // A missing bundle or key leaves versionInfo empty or null, and showUpdateDialog then
        // skips the dialog.
        Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			versionInfo =  bundle.getString("strVersionApp");
		}
		
        bindViews();
        setupViewPager();
        registerActionReceiver();
        // Marks the activity as running in shared settings; onDestroy and the exit dialog clear
        // it, and onResume sets it again.
        prefs.setActivityRunning(true);
        
        // From API 23 drawing over other apps needs the overlay permission, so the settings screen
        // is opened with request code 1234 and onActivityResult finishes the startup; older
        // versions start the services straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (!Settings.canDrawOverlays(this)) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                      Uri.parse("package:" + getPackageName()));
              startActivityForResult(intent, 1234);
           }else{
        	   startService(new Intent(MainActivityFloatingWebview.this, ServiceFloating.class));
        	   startFloatingWebview();
           }
        }else{
        	startService(new Intent(MainActivityFloatingWebview.this, ServiceFloating.class));
        	startFloatingWebview();
        }
        
        AppUtils.requestStoragePermissions(this);
        showUpdateDialog();
    }

	/**
	 * A LoadTask sleeps 3 seconds in doInBackground, then onPostExecute shows one ad, and only if
	 * services mode is off and tabShow is 1. admobEnable 0 picks StartApp and 1 picks the Facebook
	 * interstitial. adShown is set even for other admobEnable values, which also blocks the
	 * Genres-tab ad.
	 */
	private void scheduleStartupAd() {
		new LoadTask(this) {
			
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if(!prefs.isServices()){
					if(prefs.getTabShow()==1){
						if(prefs.getAdmobEnable()==0){
							showStartAppAd();
						}else if(prefs.getAdmobEnable()==1){
							showInterstitialAd();
						}
						adShown = true;
					}	
				}
			}
		}.start();
	}
	
	/**
	 * Handles only request 1234: while the permission is still missing it reopens the overlay
	 * settings, so the user is asked again until it is granted; once granted it starts the same
	 * two services as onCreate.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 1234) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                 }else{
                	 startService(new Intent(MainActivityFloatingWebview.this, ServiceFloating.class));
                	 startFloatingWebview();  
                 }
            }
        }
    }
	
	// delete the video's file, clear its stored path and save it
	public void removeVideo(final VideoObject videoObject){
		// Runs on a plain thread so that the file delete and the cache write stay off the UI
		// thread. The record is reset to status 0 with an empty path before updateCache, so the
		// stored copy matches the deleted file, and the broadcast is sent only after that.
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteFileAtPath(videoObject.getFilePath());
				videoObject.setDownloadStatus(0);
				videoObject.setFilePath("");
				videoManager.updateCache(videoObject);
				sendBroadcast(new Intent("action.it.com.remove.file.sus"));
			}
		}).start();
		
	}
	
	/**
	 * A path that does not exist is a no-op, and the boolean from File.delete is not checked.
	 */
	public void deleteFileAtPath(final String path){
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * On Lollipop and later both branches let the window draw the system bar background without
	 * translucency; only the colour differs (black when isColored, otherwise colorPrimaryDark).
	 * Earlier versions are left untouched.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void setStatusBarTint(boolean isColored) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(isColored){
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
			}else{
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(ColorCompat.getColor(this, R.color.colorPrimaryDark));
			}
		}
	}
	
	/**
	 * Waits 1.5 seconds in the background, then starts ServicePlayerFloatingWebView; it is only
	 * called right after ServiceFloating is started.
	 */
	private void startFloatingWebview() {
		new LoadTask(this) {
			
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				
				startService(new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class));
				
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		final MenuItem search = menu.findItem(R.id.action_search);
		// Both callbacks return false; the search item's actual behaviour lives in
		// onOptionsItemSelected, which opens SearchActivity.
		MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return false;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return false;
			}
		});

		return true;
	}
	
	private void openSearch() {
		Intent intent = new Intent(this,SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Every listed item returns true, including action_settings, which is consumed without doing
	 * anything; unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id){
		case R.id.action_settings:
			break;
		case R.id.action_search:
			openSearch();
			break;
		case R.id.action_sleep:
			showSleepDialog();
			break;
		case R.id.action_share:
			// The share and rate links are both built from the running package name.
			String url = "https://play.google.com/store/apps/details?id="+getPackageName();
			AppUtils.shareText(context, url);
			break;
		case R.id.action_rate:
			String urlRate = "https://play.google.com/store/apps/details?id="+getPackageName();
			AppUtils.openUrl(context, urlRate);
			break;
		case R.id.action_floating_size:
			AppUtils.showPlayerSizeDialog(context);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}	

	/**
	 * Each bottom layout sends its clicks to onClick; the icons and texts are toggled only by
	 * selectTab, which needs them bound first, because setupViewPager calls selectTab(0).
	 */
	private void bindViews() {
		topLayout = (LinearLayout) findViewById(R.id.ll_bottom_top);
		topLayout.setOnClickListener(this);
		genresLayout = (LinearLayout) findViewById(R.id.ll_bottom_genres);
		genresLayout.setOnClickListener(this);
		myMusicLayout = (LinearLayout) findViewById(R.id.ll_bottom_mymusic);
		myMusicLayout.setOnClickListener(this);
		favoriteLayout = (LinearLayout) findViewById(R.id.ll_bottom_favorite);
		favoriteLayout.setOnClickListener(this);
		historyLayout = (LinearLayout) findViewById(R.id.ll_bottom_history);
		historyLayout.setOnClickListener(this);
		
		topIcon = (ImageView) findViewById(R.id.ic_bottom_top);
		genresIcon = (ImageView) findViewById(R.id.ic_bottom_genres);
		myMusicIcon = (ImageView) findViewById(R.id.ic_bottom_mymusic);
		favoriteIcon = (ImageView) findViewById(R.id.ic_bottom_favorite);
		historyIcon = (ImageView) findViewById(R.id.ic_bottom_history);
		
		topText = (TextView) findViewById(R.id.txt_bottom_top);
		genresText = (TextView) findViewById(R.id.txt_bottom_genres);
		myMusicText = (TextView) findViewById(R.id.txt_bottom_mymusic);
		favoriteText = (TextView) findViewById(R.id.txt_bottom_favorite);
		historyText = (TextView) findViewById(R.id.txt_bottom_history);
		
	}
	
	/**
	 * Moves the pager, then marks exactly one icon and text as selected. Moving to a different
	 * page makes ViewPager fire onPageSelected, which calls this method again with the same index,
	 * so a bottom-bar tap runs it twice; the adShown guard keeps the Genres ad from showing twice.
	 */
	private void selectTab(int tab){
		viewPager.setCurrentItem(tab);
		switch(tab){
		case 0:
			topIcon.setSelected(true);
			genresIcon.setSelected(false);
			myMusicIcon.setSelected(false);
			favoriteIcon.setSelected(false);
			historyIcon.setSelected(false);
			
			topText.setSelected(true);
			genresText.setSelected(false);
			myMusicText.setSelected(false);
			favoriteText.setSelected(false);
			historyText.setSelected(false);

			break;
		case 1:
			// The Genres-tab ad only fires when tabShow is 2 and no startup or earlier tab ad has
			// set adShown.
			if(!adShown && prefs.getTabShow()==2){
				if(prefs.getAdmobEnable()==0){
					showStartAppAd();
				}else if(prefs.getAdmobEnable()==1){
					showInterstitialAd();
				}
				adShown = true;
			}
			topIcon.setSelected(false);
			genresIcon.setSelected(true);
			myMusicIcon.setSelected(false);
			favoriteIcon.setSelected(false);
			historyIcon.setSelected(false);
			
			topText.setSelected(false);
			genresText.setSelected(true);
			myMusicText.setSelected(false);
			favoriteText.setSelected(false);
			historyText.setSelected(false);

			break;
		case 2:
			topIcon.setSelected(false);
			genresIcon.setSelected(false);
			myMusicIcon.setSelected(true);
			favoriteIcon.setSelected(false);
			historyIcon.setSelected(false);
			
			topText.setSelected(false);
			genresText.setSelected(false);
			myMusicText.setSelected(true);
			favoriteText.setSelected(false);
			historyText.setSelected(false);

			break;
		case 3:
			topIcon.setSelected(false);
			genresIcon.setSelected(false);
			myMusicIcon.setSelected(false);
			favoriteIcon.setSelected(true);
			historyIcon.setSelected(false);
			
			topText.setSelected(false);
			genresText.setSelected(false);
			myMusicText.setSelected(false);
			favoriteText.setSelected(true);
			historyText.setSelected(false);

			break;
		case 4:
			topIcon.setSelected(false);
			genresIcon.setSelected(false);
			myMusicIcon.setSelected(false);
			favoriteIcon.setSelected(false);
			historyIcon.setSelected(true);
			
			topText.setSelected(false);
			genresText.setSelected(false);
			myMusicText.setSelected(false);
			favoriteText.setSelected(false);
			historyText.setSelected(true);
			
			break;
		}
	}
	
	private void setupViewPager() {
		// The title is set by hand here because selectTab(0) below runs before the page listener
		// that normally updates the title is attached.
		setTitle(tabTitles[0]);
		fragments = new ArrayList<>();
		categoryFragment = new TopFragment();
		genresFragment = new GenresFragment();
		playlistsFragment = new MyPlaylistFragment();
		favoriteFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		
		fragments.add(categoryFragment);
		fragments.add(genresFragment);
		fragments.add(playlistsFragment);
		fragments.add(favoriteFragment);
		fragments.add(historyFragment);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The limit equals the page count (5), so every fragment stays alive while the user swipes
		// between tabs.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
				fragments, null);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		selectTab(0);
		
		// Keeps the bottom bar and the title in step when the user swipes instead of tapping.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				setTitle(tabTitles[position]);
			}

			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_bottom_top:
			selectTab(tabTop);
			break;
		case R.id.ll_bottom_genres:
			selectTab(tabGenres);
			break;
		case R.id.ll_bottom_mymusic:
			selectTab(tabMyMusic);
			break;
		case R.id.ll_bottom_favorite:
			selectTab(tabFavorite);
			break;
		case R.id.ll_bottom_history:
			selectTab(tabHistory);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Waits delayMs in the background and then broadcasts change.view with change=false. This
	 * activity's own receiver gets it, but because change is false it does not schedule another
	 * one, so each incoming change=true triggers exactly one relay.
	 */
	private void sendChangeViewDelayed(final int delayMs) {
		new LoadTask(this) {
			
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(delayMs);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				final Intent intent = new Intent("action.it.com.change.view");
				intent.putExtra("change", false);
				sendBroadcast(intent);
			}
		}.start();
	}
	
	/**
	 * Posts to the UI thread so that it can be called from any thread. The toast appears only when
	 * getPlayerEnabled() is above 0, and any exception is swallowed.
	 */
	public void showToast(final String str){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(prefs.getPlayerEnabled()>0){
						Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	/**
	 * Dispatches on the action string; each action handled here is one of those added in
	 * registerActionReceiver.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("action.it.com.remove.file".equals(action)){
					// The parcelled object is used only for its id; the stored copy from
					// videoManager supplies the file path removeVideo deletes, and the extra must
					// be present or getVideoId fails.
					VideoObject videoObject = intent.getParcelableExtra("videoObject");
					removeVideo(videoManager.getVideoById(videoObject.getVideoId()));
			} else if("action.it.com.show.message".equals(action)){
				String show = intent.getStringExtra("show");
				String name = intent.getStringExtra("name");
				showToast(show+" "+name);
			}
			else if("action.it.com.send.feedback".equals(action)){
			} else if("action.it.com.download.video.success".equals(action)){
			} else if("action.it.com.is.screen".equals(action)){
				// The flag is kept so that applyFullScreenFlag can be applied again on later
				// configuration changes.
				isScreen = intent.getBooleanExtra("isScreen",false);
				applyFullScreenFlag();
			} else if("action.it.com.change.view".equals(action)){
				final boolean change = intent.getBooleanExtra("change", false);
				if(change){
					sendChangeViewDelayed(2000);
				}
			} else if("action.it.com.INTENT_LOCK_SCREEN".equals(action)){
				// Each lock-screen broadcast flips between pinning the current orientation and
				// releasing it.
				if(!lockScreen){
					lockScreenOrientation();
				}else{
					unlockScreenOrientation();
				}
			} else if("action.it.com.timer.showdialog.sleep".equals(action)){
				showSleepDialog();
			} else if("action.it.com.notification.close".equals(action)){
				try {
					// Stopping the player service before finish() ends the floating player
					// together with the screen; onBackPressed reaches this path by sending the
					// same action.
					stopService(new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} else if("action.it.com.change.statusbar.color".equals(action)){
				setStatusBarTint(prefs.isColored());
			} else if("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN".equals(action)){
				// Only releases the orientation when system auto-rotate is on; otherwise the
				// requested orientation stays as it is.
				if(AppUtils.isAutoRotateEnabled(context)){
					unlockScreenOrientation();
				}
			} else if("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN".equals(action)){
				boolean isFull = intent.getBooleanExtra("full", false);
				toggleOrientation(isFull);
			} else if("action.it.com.ACTION_FORCE".equals(action)){
                // System.exit ends the whole process right after finish(), not only this activity.
                finish();
                System.exit(0);
			}
		}
	};
	
	/**
	 * isScreen mirrors the last is.screen broadcast, lockScreen is true while the orientation is
	 * pinned, and paused is set from the lifecycle to gate the sleep dialog. These fields are
	 * initialised when the activity is constructed, before any broadcast can reach the receiver.
	 */
	private boolean isScreen = false;
	private boolean lockScreen = false;
	public boolean paused = false;
	private String versionInfo = "";
	
	/**
	 * Registers all 13 actions the receiver checks; onDestroy unregisters the same receiver. The
	 * remove.file.sus action sent by removeVideo is not in this filter.
	 */
	private void registerActionReceiver() {
		final IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("action.it.com.send.feedback");
		actionFilter.addAction("action.it.com.show.message");
		actionFilter.addAction("action.it.com.remove.file");
		actionFilter.addAction("action.it.com.download.video.success");
		actionFilter.addAction("action.it.com.is.screen");
		actionFilter.addAction("action.it.com.change.view");
		actionFilter.addAction("action.it.com.INTENT_LOCK_SCREEN");
		actionFilter.addAction("action.it.com.change.statusbar.color");
		actionFilter.addAction("action.it.com.timer.showdialog.sleep");
		actionFilter.addAction("action.it.com.notification.close");
		actionFilter.addAction("action.it.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN");
		actionFilter.addAction("action.it.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");
		actionFilter.addAction("action.it.com.ACTION_FORCE");
		AppUtils.registerInternalReceiver(this, actionReceiver, actionFilter);
	}
	
	/**
	 * In portrait it requests landscape. In landscape it requests portrait and then unspecified,
	 * handing orientation back to the system. While locked it only shows a toast, and any other
	 * orientation value does nothing.
	 */
	protected void toggleOrientation(boolean isFull) {
		if(!lockScreen){
			int screen_orientation = getResources().getConfiguration().orientation;
			if (screen_orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (screen_orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	
			}
		}else{
			Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the running flag here covers exits that do not go through the exit dialog.
		prefs.setActivityRunning(false);
		unregisterReceiver(actionReceiver);
		if(interstitialAd!=null){
			interstitialAd.destroy();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// The fullscreen flag depends on the new orientation, so it is applied again after each
		// configuration change the activity handles itself.
		applyFullScreenFlag();
	}
	
	/**
	 * Fullscreen is set only when isScreen is true and the screen is landscape; every other case
	 * clears it. For example, isScreen true and a rotation to portrait brings the status bar back.
	 */
	private void applyFullScreenFlag() {
		if (isScreen) {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}		
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Pins the orientation the user currently sees. Rotation 0 or 90 maps to plain portrait or
	 * landscape, and 180 or 270 to the reverse variants; for example, rotation 180 with a portrait
	 * configuration requests REVERSE_PORTRAIT. lockScreen becomes true even if the orientation
	 * matched neither value.
	 */
	@SuppressWarnings("deprecation")
	private  void lockScreenOrientation(){
		if(!lockScreen){
			
			int orientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			
			lockScreen = true;
		}
	}
	
	private void unlockScreenOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		lockScreen = false;
	}
	
	/**
	 * Checked in order: a positive float status asks the floating view to show and keeps this
	 * activity open. In services mode, float enabled finishes the activity, and float disabled
	 * broadcasts notification.close, which stops the player and finishes. Otherwise the exit
	 * dialog appears.
	 */
	@Override
	public void onBackPressed() {
		if(prefs.getFloatStatus()>0){
			Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
			intent.putExtra("showFloat", prefs.getFloatStatus());
			sendBroadcast(intent);
		}else if(prefs.isServices() && prefs.getFloatEnabled()>0){
			finish();
		}else if(prefs.isServices() && prefs.getFloatEnabled()<=0){
			sendBroadcast(new Intent("action.it.com.notification.close"));
		}else{
			showExitDialog();
		}
	}
	
	/**
	 * Exit clears the running flag, shows the exit ad and finishes; Ok cancels the dialog and
	 * opens the store page instead of leaving.
	 */
	public void showExitDialog() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("Rate for us")
	        .setMessage(context.getResources().getString(R.string.exit_app_000))
	        .setCancelable(true)
	        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	prefs.setActivityRunning(false);
	        	showExitAd();
	        	finish();
	        }
	    });
	    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	        	String url = "https://play.google.com/store/apps/details?id="+getPackageName();
				AppUtils.openUrl(context, url);
	        }
	    });

	    final AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Runs only outside services mode and when backShows is 1. The StartApp path shows an ad only
	 * if an instance was already created and is ready, then preloads the next one, while the
	 * Facebook path loads a new interstitial.
	 */
	private void showExitAd() {
		if(!prefs.isServices()){
			if(prefs.getAdmobEnable()==0 && prefs.getBackShows()==1){
				if(startAppAd!=null && startAppAd.isReady()){
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			}else if(prefs.getAdmobEnable()==1 && prefs.getBackShows()==1){
				showInterstitialAd();
			}
		}
	}

	/**
	 * Skipped while paused or stopped, so a sleep-timer broadcast that arrives in the background
	 * does not show a dialog fragment on an inactive activity.
	 */
	private void showSleepDialog() {
		if(!paused){
			DateTimeDialog dateTimeDialog = new DateTimeDialog();
			dateTimeDialog.show(getSupportFragmentManager(), "datetimes");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		prefs.setActivityRunning(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		paused = true;
	}
	
	/**
	 * Each call discards any earlier interstitial and loads a new one with the trimmed id from
	 * settings. It is shown as soon as onAdLoaded fires, and a load error destroys it and falls
	 * back to StartApp.
	 */
	public void showInterstitialAd(){
		if(interstitialAd!=null){
			interstitialAd.destroy();
		}
		interstitialAd = new InterstitialAd(this, prefs.getInterstitialId().trim());
		interstitialAd.setAdListener(new InterstitialAdListener() {	
			
			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}
			
			@Override
			public void onInterstitialDismissed(Ad ad) {
			}
			
			@Override
			public void onError(Ad ad, AdError adError) {
				interstitialAd.destroy();
				showStartAppAd();
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(Ad ad) {
				
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});
		interstitialAd.loadAd();
	}
	
	/**
	 * The SDK is initialised and a new instance stored on every call. If the ad is not ready it is
	 * loaded, shown on receipt and then preloaded again; if it is ready it is shown and preloaded
	 * at once, and a failed load shows nothing.
	 */
	public void showStartAppAd(){
		StartAppAd.init(MainActivityFloatingWebview.this,
				getResources().getString(R.string.startapp_publisher_id),
				getResources().getString(R.string.startapp_app_id));
		
		startAppAd = new StartAppAd(MainActivityFloatingWebview.this);
		StartAppAd.disableSplash();	
		StartAppAd.disableAutoInterstitial();
		
		if(!startAppAd.isReady()){
			  startAppAd.loadAd(new AdEventListener() {
					@Override
					public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
						  startAppAd.showAd();
						  startAppAd.loadAd();
					}
					@Override
					public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) { }
				});
		}else{
			startAppAd.showAd();
			startAppAd.loadAd();
		}
		
	}
	
	/**
	 * versionInfo must hold at least five semicolon-separated fields:
	 * flag;info;url;outPlay;apkLink. For example "1;text;u;o;a" gives isUpdate 1 and a
	 * non-cancelable UpdateDialog, while a first field of 0 shows nothing. Fewer than five fields
	 * or a non-numeric flag throws.
	 */
	private void showUpdateDialog() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!TextUtils.isEmpty(versionInfo)){
					String[] item = versionInfo.split(";");
					int isUpdate = Integer.parseInt(item[0]);
					String strUpdateInfo = item[1];
					String strUpdateUrl = item[2];
					String strOutPlay = item[3];
					String strApkLink = item[4];
					
					if (isUpdate != 0) {
						UpdateDialog dialog = new UpdateDialog(strApkLink, strUpdateInfo, strOutPlay,strUpdateUrl);
						dialog.setCancelable(false);
			    		dialog.show(MainActivityFloatingWebview.this.getSupportFragmentManager(), "dialogupdates");
					}
				}
				
			}
		});
	}
}
