/*
 * Plays one course item or standalone video in a WebView. It builds an HTML page for the provider
 * type (YouTube by default, Vimeo, SproutVideo or raw embed code) from bundled raw scripts and
 * styles, and receives playback events back through a JavaScript bridge. Those events start and
 * stop two timers: one reports viewing time to the server each minute, and the other periodically
 * shows the user's phone and email as a watermark at a random spot. For course items, onResume
 * loads any stored viewing-time allowance, onPause reports the partial minute and saves it, and
 * the bottom sheet plus ItemCompleteTask move to another item by local broadcast. When the app's
 * screenshot restriction is on, an active extra display ends playback through a dialog.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.CompleteAndContinueBottomSheet;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class YouTubePlayerActivity extends AppCompatActivity implements ItemCompleteListener,CompleteAndContinueBottomSheet.CompleteAndContinueListener {

	/**
	 * Intent extra keys for a standalone launch; a COURSE_ID extra switches to the course path,
	 * which reads its own keys and overrides these values.
	 */
	public static final String VIDEO_ID = "video_id";
	public static final String VIDEO_TYPE = "video_type";
	public static final String VIDEO_TITLE = "video_title";

	/**
	 * Set when the intent has COURSE_ID. It decides whether time goes to the course time endpoint
	 * or the video-session endpoint, and whether tabs appear.
	 */
	private boolean isCourse = false;
	private String mItemId = "";
	private String mItemType = "";
	private String mItemTitle = "";
	private String mCourseId = "";
	private String mVideoDescription = "";
	private String mVideoId = "";
	private LinearLayout mProgressContainer;
	private ItemCompleteTask mItemCompleteTask;
	/**
	 * Both are in milliseconds and are set only for course items with watermarking allowed. Left
	 * at zero otherwise, which keeps the watermark timer from starting.
	 */
	private int mVideoWatermarkTimeInterval;
	private int mVideoWatermarkDuration;
	private SessionUtility mPrefs;
	private boolean isCompleted = false;
	private boolean allowWaterMark = true;
	private boolean isSample = false;
	private boolean allowDiscussions = true;
	/**
	 * True while a remaining viewing-time allowance is being tracked; it gates the allowance
	 * refresh in updateTimeInBackground and the save in onPause.
	 */
	private boolean viewingHourFlag = false;
	private boolean isAlreadyCompleted = false;
	private boolean isTimerRunning = false;
	private ApplicationLevel mApp;
	/**
	 * Remaining viewing time, taken from preferences or the server response; null when no
	 * allowance is stored for the course.
	 */
	private Integer timeRemaining;
	/**
	 * Player height in portrait, recomputed in onCreate as 16:9 of the screen width with a floor
	 * of 200 pixels.
	 */
	private int portraitModeHeight = 200;
	private ImageView mLogo;
	private TextView debugTextView;
	/**
	 * Makes the YouTube bridge's first-play progress and logo display happen at most once per
	 * activity.
	 */
	private boolean mFirstTimeShowProgressFlag = false;
	private TabLayout mTabLayout;
	private ViewPager mViewPager;
	private Handler mHandler;
	private ImageView mBackArrow;
	private View mTopGradient;
	private ImageView mMoreOptions;
	private FrameLayout mPlayerContainer;
	private TextView mTitleView;
	/**
	 * Set by isScreenMirroring and not cleared in this class, so each later onResume repeats the
	 * casting alert instead of playing.
	 */
	private boolean isCasting = false;

	/**
	 * Start of the viewing time not yet reported. Per-minute course ticks, startTimer and
	 * CompleteAndContinue reset it; updateTimeOnPause and CompleteAndContinue send the seconds
	 * elapsed since it.
	 */
	long mostRecentTimeStamp = System.currentTimeMillis();

	Timer timer;
	private Timer timer2;
	TimerTask timerTask;
	private TimerTask timerTask2;

	/**
	 * Guarded by isTimerRunning, so the many bridge callbacks that call this do not stack timers;
	 * sample items never start timers.
	 */
	public void startTimer() {

		if (isTimerRunning || isSample) {
			return;
		}
		// A standalone video opens a new analytics session each time timing starts, for example
		// after every resume or every play following a pause.
		if (!isCourse && !mItemId.isEmpty()) {
			createVideoAnalyticsSessionInBackground();
		}
		isTimerRunning = true;
		timer = new Timer();
		// Reset here so a later pause counts only the time since this start.
		mostRecentTimeStamp = System.currentTimeMillis();
		initializeTimerTask();
		// The first report fires after a full minute, then every minute after that. For courses, a
		// pause before the first tick sends the partial seconds through updateTimeOnPause.
		timer.schedule(timerTask, 60*1000, 60*1000);

		if (allowWaterMark && mVideoWatermarkTimeInterval > 0) {
			timer2 = new Timer();
			initializeTimerTask2();
			// The watermark first appears 15 seconds in, then every mVideoWatermarkTimeInterval
			// milliseconds. It runs on its own timer, and stopTimerTask cancels both timers
			// together.
			timer2.schedule(timerTask2, 15*1000, mVideoWatermarkTimeInterval);
		}

	}

	public void stopTimerTask() { //stop the timer, if it's not already null
		// Cleared first, even for samples, so the next startTimer is not blocked.
		isTimerRunning = false;

		// Sample items never created timers, so there is nothing to cancel.
		if (isSample) return;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timer2 != null) {
			timer2.cancel();
			timer2 = null;
		}
	}

	/**
	 * The TimerTask runs on the Timer's thread, so the watermark is posted to the UI thread, where
	 * view changes are allowed.
	 */
	private void initializeTimerTask2() {
		timerTask2 = new TimerTask() {
			public void run() {
				runOnUiThread(() -> showWaterMark());
			}
		};
	}

	/**
	 * Sends the seconds since the last report on a pooled background thread. It is skipped for
	 * samples, and after completion because CompleteAndContinue already passed the elapsed time to
	 * ItemCompleteTask.
	 */
	private void updateTimeOnPause() {

		if (isSample || isCompleted) {
			return;
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Example: pausing 35 seconds after the last per-minute tick gives 35000 ms / 1000
				// = 35 seconds sent.
				int seconds = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
				updateTimeInBackground(seconds);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

	}

	/**
	 * Runs off the UI thread, from the timer or an AsyncTask. It posts the item's seconds to the
	 * course time endpoint and, while an allowance is tracked, refreshes that allowance from the
	 * response.
	 */
	private void updateTimeInBackground(int seconds) {

		// When offline, nothing is sent and the allowance is not reduced.
		if (Utility.isInternetConnected(this)) {
			try {
				Map<String, String> inputMap = new HashMap<>();
				inputMap.put("itemId", mItemId);
				inputMap.put("time", String.valueOf(seconds));
				inputMap.put("apiVersion", "2");
				ServiceResponse response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update",
						inputMap);
				if (viewingHourFlag) {
					// The server's figure replaces the local one and is saved. onTimeExpired then
					// runs on the UI thread after every such response and decides there whether to
					// leave.
					if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
						timeRemaining = new JSONObject(response.getResponse()).getInt("timeRemaining");
						mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
						runOnUiThread(() -> onTimeExpired());
					} else {
						// Without a usable response the allowance is reduced locally; for example,
						// 600 left minus a 60 second tick leaves 540.
						timeRemaining = timeRemaining - seconds;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the per-minute task. A fresh task is needed for each startTimer because a TimerTask
	 * cannot be scheduled again once used.
	 */
	public void initializeTimerTask() {

		timerTask = new TimerTask() {


			public void run() {
				if(isSample) return;

				if(isCourse) {
					// The timestamp is reset on the UI thread so that a pause right after this
					// tick counts only the seconds since it, not the minute being reported here.
					runOnUiThread(()-> mostRecentTimeStamp = System.currentTimeMillis());
					updateTimeInBackground(60);
				} else if(!mItemId.isEmpty()) {
					// Standalone videos report a fixed 60 seconds against the session opened by
					// createVideoAnalyticsSessionInBackground.
					Map<String, String> inputMap = new HashMap<>();
					inputMap.put("videoId", mItemId);
					inputMap.put("time", String.valueOf(60));
					try {
						ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
					} catch (IllegalStateException | IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "WrongConstant"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mPrefs = SessionUtility.getInstance(this);
		mApp = ApplicationLevel.getInstance();
		// With the restriction on, the window is marked secure. If an extra display is active,
		// creation stops before any layout is set, and the dialog shown by isScreenMirroring then
		// ends the activity.
		if (mApp.isScreenshotDisabled2()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
			if (isScreenMirroring()) {
				return;
			}
		}
		setContentView(R.layout.activity_ytplayer);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.black));
		}
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		// Example: a 1080 pixel wide screen gives 1080 * 9 / 16 = 607 pixels of player height.
		portraitModeHeight = (screenWidth * 9 ) / 16;

		if(portraitModeHeight < 200) {
			portraitModeHeight = 200;
		}

		mHandler = new Handler();
		Intent intent = getIntent();
		if (intent.hasExtra(VIDEO_ID)) {
			mItemId = intent.getStringExtra(VIDEO_ID);
			mItemType = intent.getStringExtra(VIDEO_TYPE);
			mItemTitle = intent.getStringExtra(VIDEO_TITLE);
		}

		// Course launches override the standalone values, including mItemId, and supply the
		// provider-specific mVideoId used to build the page.
		if (intent.hasExtra("COURSE_ID")) {
			isCourse = true;
			mItemId = intent.getStringExtra("ITEM_ID");
			mCourseId = intent.getStringExtra("COURSE_ID");
			mVideoDescription = intent.getStringExtra("ITEM_DESCRIPTION");
			allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
			isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED",false);
			isSample = intent.getBooleanExtra("IS_SAMPLE",false);
			mItemTitle = intent.getStringExtra("ITEM_TITLE");
			mVideoId = intent.getStringExtra("VIDEO_ID");
			mItemType = intent.getStringExtra("ITEM_TYPE");
			if (intent.hasExtra("ALLOW_DISCUSSION")) {
				allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
			}
			// With the organisation default of 10, the duration is 10000 ms and the interval is
			// 10000 + 10000 = 20000 ms, so the watermark shows for 10 seconds out of every 20.
			if (allowWaterMark) {
				mVideoWatermarkDuration = mPrefs.getIntFromOrgByKey("videoWatermarkDuration",10) * 1000;
				mVideoWatermarkTimeInterval = mVideoWatermarkDuration + mPrefs.getIntFromOrgByKey("videoWatermarkDuration",10) * 1000;
			}
		}

		mPlayerContainer = findViewById(R.id.player_container);
		debugTextView = (TextView) findViewById(R.id.debug_text_view);
		mLogo = (ImageView) findViewById(R.id.brand_logo_text);
		mViewPager = (ViewPager) findViewById(R.id.video_item_viewpager);
		mTabLayout = (TabLayout)findViewById(R.id.tabs);

		WebView mWebView = (WebView) findViewById(R.id.secondary_webview);
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		mBackArrow = findViewById(R.id.back_arrow);
		mMoreOptions = findViewById(R.id.more_options);
		mTopGradient = findViewById(R.id.top_gradient);
		mTitleView = findViewById(com.mukesh.R.id.title);
		mTitleView.setText(mItemTitle);

		mBackArrow.setOnClickListener(v -> onBackPressed());

		mMoreOptions.setOnClickListener(v -> showCompleteAndContinueBottomSheet());

		// The watermark text is the user's email, preceded by the phone on its own line when a
		// phone is stored; samples keep the text view as laid out.
		if(!isSample) {
			String phone = mPrefs.getUserInfoByStringKey("phone");
			if(phone.isEmpty()) {
				debugTextView.setText(mPrefs.getUseremailWithoutAlias());
			} else {
				String htmlHook = "<p>"+ phone +"<br>"+ mPrefs.getUseremailWithoutAlias()+"</p>";
				debugTextView.setText(Html.fromHtml(htmlHook));
			}
		}

		// JavaScript is needed for the injected scripts and the bridge. Allowing media playback
		// without a user gesture lets the page start the video on its own.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setDisplayZoomControls(false);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);

		// Cookies are accepted, including third-party ones on Lollipop and later, for the embedded
		// provider iframes.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}


        // Course items keep a portrait layout with discussion and description tabs under the
        // player.
        if (isCourse) {
			VideoItemViewPagerAdapter mStorePagerAdapter = new VideoItemViewPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mStorePagerAdapter);
			mTabLayout.setupWithViewPager(mViewPager);

			resetUiFlags();

		} else {
        	// Standalone videos are forced to landscape. When already in landscape, the
        	// full-screen flags are applied right away; in portrait, only the rotation is
        	// requested here.
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				resetUiFlags();
			}
		}


		mWebView.setWebChromeClient(new MyWebChromeClient());
		// Returning true keeps the WebView on the generated page by refusing every navigation it
		// would otherwise follow.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});

        // Any type other than the three named cases falls to the default YouTube page; the order
        // of labels in the switch does not affect matching.
        switch (mItemType) {
            default:
				String JavaScriptToMakeChanges = null;
				String StyleToHidePlayer = null;
				try {
					// Each raw resource is read in one call into a buffer sized by available(),
					// then wrapped in a script or style tag. If reading fails, the variable stays
					// null and is joined into the page as the text null.
					InputStream is = getResources().openRawResource(R.raw.ayp_js);
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					String str = new String(buffer);
					JavaScriptToMakeChanges = "\n\n<script type=\"text/javascript\">\n\n" + str + "\n</script>\n\n";
					is.close();
					is = getResources().openRawResource(R.raw.ayp);
					size = is.available();
					buffer = new byte[size];
					is.read(buffer);
					str = new String(buffer);
					StyleToHidePlayer = "<style type=\"text/css\">\n\n" + str + "\n\n</style>";
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The bridge is registered under the name the injected scripts call, before
				// loadDataWithBaseURL, so it is present in the page being loaded.
				mWebView.addJavascriptInterface(new VideoPlayerJSInterFace(),
						"VideoPlayerJSInterFace");
				// The video id is HTML-escaped into the embed URL, and the YouTube domain is used
				// as the base URL of the inline page.
				mWebView.loadDataWithBaseURL("https://youtube.com", "<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" + StyleToHidePlayer + "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\"></head><body style='margin:0' class=\"yt_galridex\"><div class=\"plyr__video-embed\" id=\"player\">\n<iframe src=\n\"https://www.youtube.com/embed/" + TextUtils.htmlEncode(mVideoId) + "?iv_load_policy=3&amp;modestbranding=1&amp;playsinline=1&amp;showinfo=0&amp;rel=0&amp;enablejsapi=1\"" + "allowtransparency allow=\"autoplay\">\n"  +   "</iframe>\n" + "</div>" + "<script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>" + JavaScriptToMakeChanges + "</body></html>", "text/html", "UTF-8", null);
				break;

            case "vimeo":
					// Third-party players skip the overlay; hideLogo still hides the logo after
					// its delay.
					hideProgressContainer();
					hideLogo();
					String html2 = null;
					String js5 = null;

					try {
						InputStream is = getResources().openRawResource(R.raw.vimeo);
						int size = is.available();
						byte[] buffer = new byte[size];
						is.read(buffer);
						String str = new String(buffer);
						js5 = "\n\n<script type=\"text/javascript\">\n\n" + str + "\n</script>\n\n";
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// These pages use the second bridge, registered under the same JavaScript
					// name, so the bundled scripts can call the same method names.
					mWebView.addJavascriptInterface(new VideoPlayerJSInterFace2(),
							"VideoPlayerJSInterFace");
					html2 = "<html><head><meta name='viewport' content='initial-scale=1.0'/></head><body style='margin:0;  background:black;'><iframe style='margin: 0 auto;width:100%;height:100%;display:block;' src='https://player.vimeo.com/video/"
									+ TextUtils.htmlEncode(mVideoId) + "?title=0&byline=0&portrait=0&badge=0' allow='autoplay;" +
									"fullscreen;' frameborder='0' webkitallowfullscreen allowfullscreen>" +
									"</iframe><script src='https://player.vimeo.com/api/player.js'></script>" + js5 + "</body></html>";
					// The organisation's domain is used as the base URL, making it the origin of
					// the inline page.
					mWebView.loadDataWithBaseURL("https://" + mPrefs.getOrgDomainName(), html2, "text/html",
							"UTF-8", null);
				    break;

            case "sproutvideo":
					hideProgressContainer();
					hideLogo();
					String html = null;
					String js4 = null;

					mWebView.addJavascriptInterface(new VideoPlayerJSInterFace2(),
							"VideoPlayerJSInterFace");

					try {
							InputStream is = getResources().openRawResource(R.raw.sprout);
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							String str = new String(buffer);
							// The SproutVideo id is the path segment right after /embed/, so
							// .../embed/abc/xyz yields abc, quoted as a JavaScript string. A URL
							// without /embed/ throws, is logged, and leaves js4 null.
							js4 = "\n\n<script type=\"text/javascript\" >var spVideoId = " + JSONObject.quote(mVideoId.split("/embed/")[1].split("/")[0]) + ";\n\n" + str + "\n</script>\n\n";
							is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// playsinline is appended with ? or & depending on whether the URL already has
					// a query; a URL ending in ?t=5 becomes ?t=5&playsinline=true.
					if(mVideoId.contains("?")) {
						mVideoId = mVideoId + "&playsinline=true";
					} else {
						mVideoId = mVideoId + "?playsinline=true";
					}

					html = "<!DOCTYPE html><html style='height:100%;'><head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/></head><body style='margin:0;  background:black; height:100%;'><iframe class='sproutvideo-player' style='margin: 0 auto;width:100%;height:100%;display:block;border:none;' src='"
							+ TextUtils.htmlEncode(mVideoId) + "' allow='autoplay;" +
							"fullscreen;' frameborder='0' webkitallowfullscreen allowfullscreen>" +
							"</iframe><script src='https://c.sproutvideo.com/player_api.js'></script>" + js4 + "</body></html>";
					mWebView.loadDataWithBaseURL("https://" + mPrefs.getOrgDomainName(), html, "text/html",
							"UTF-8", null);

				break;

			case "embedCode":
						hideProgressContainer();
						hideLogo();
						String js = null, html1 = null;
						StyleToHidePlayer = null;
						try {
							InputStream is = getResources().openRawResource(R.raw.embedcode);
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							String str = new String(buffer);
							js = "\n\n<script type=\"text/javascript\">\n\n" + str + "\n</script>\n\n";
							is.close();

							is = getResources().openRawResource(R.raw.embed);
							size = is.available();
							buffer = new byte[size];
							is.read(buffer);
							str = new String(buffer);
							StyleToHidePlayer = "<style type=\"text/css\">\n\n" + str + "\n\n</style>";
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mWebView.addJavascriptInterface(new VideoPlayerJSInterFace2(),
								"VideoPlayerJSInterFace");
					// For embedCode, mVideoId holds the embed markup itself and is inserted into
					// the body as is, followed by the bridge script.
					html1 = "<!DOCTYPE html><html style='height:100%;'><head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/>" + StyleToHidePlayer + "</head><body style='margin:0;  background:black; height:100%;'>"
							+ mVideoId + js + "</body></html>";
					mWebView.loadDataWithBaseURL("https://" + mPrefs.getOrgDomainName(), html1, "text/html",
							"UTF-8", null);
					break;
        }
	}

	/**
	 * Supplies the course tabs: discussion at index 0 and description at index 1. With discussions
	 * off, only the description page exists.
	 */
	private class VideoItemViewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Titles come from mApp.getSpString and are ordered to match getItem's positions.
		 */
		private final String[] TITLES = { mApp.getSpString(R.string.coursediscussion, "coursediscussion"), mApp.getSpString(R.string.coursedescription, "coursedescription") };

		private VideoItemViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// With one tab, position 0 maps to the description title.
			if(allowDiscussions) {
				return TITLES[position];
			} else {
				return  TITLES[1];
			}
		}

		@Override
		public int getCount() {
			if(allowDiscussions) {
				return 2;
			} else {
				return 1;
			}
		}

		@Override
		public Fragment getItem(int i) {

			Fragment fragment = null;

			// With discussions off, the only page (position 0) is remapped to the description
			// fragment.
			if(!allowDiscussions) {
				i = 1;
			}
			switch (i) {
				case 0:
					fragment = new DiscussionFragment();
					Bundle bundle1 = new Bundle();
					bundle1.putString("FEED_TYPE", "All");
					bundle1.putBoolean("FROM_COURSE_TAB",
							true);
					bundle1.putBoolean("IS_SAMPLE",isSample);
					bundle1.putString("CIRCLE_ID", "");
					bundle1.putString("ITEM_ID", mItemId);
					bundle1.putString("COURSE_ID", mCourseId);
					bundle1.putString("DISCUSSION_TYPE", "");
					bundle1.putBoolean("IS_DOWNLOADED", false);
					bundle1.putBoolean("IS_VIDEO", true);
					fragment.setArguments(bundle1);
					break;

				case 1:
					fragment = new StoreCourseDescriptionFragment();
					Bundle bundle2 = new Bundle();
					bundle2.putSerializable("ITEM_DESCRIPTION", mVideoDescription);
					bundle2.putString("ITEM_ID", mItemId);
					bundle2.putString("COURSE_ID", mCourseId);
					bundle2.putBoolean("IS_SAMPLE",isSample);
					bundle2.putBoolean("IS_ITEM_DOWNLOADED", false);
					fragment.setArguments(bundle2);
					break;
			}
			return fragment;
		}

	}

	/**
	 * Reapplies layout and system-bar flags whenever a configuration change is delivered here
	 * rather than recreating the activity.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetUiFlags();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	private void resetUiFlags() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, portraitModeHeight);
			mPlayerContainer.setLayoutParams(params);
			mTitleView.setVisibility(View.VISIBLE);
			if(isCourse) {
				mTabLayout.setVisibility(View.VISIBLE);
				mViewPager.setVisibility(View.VISIBLE);
				findViewById(R.id.viewpager_divider).setVisibility(View.VISIBLE);
			} else {
				mTabLayout.setVisibility(View.GONE);
				mViewPager.setVisibility(View.GONE);
			}

			// The logo size goes through Utility.pixelsToDip: 85 in portrait and 130 in landscape,
			// following the player's size.
			int mLogoSize = (int)Utility.pixelsToDip(this, 85);
			mLogo.getLayoutParams().width = mLogoSize;
			mLogo.getLayoutParams().height = mLogoSize;
			mLogo.requestLayout();
		}
		else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);

			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPlayerContainer.setLayoutParams(params);
			mTitleView.setVisibility(View.GONE);
			mTabLayout.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
			findViewById(R.id.viewpager_divider).setVisibility(View.GONE);
			int mLogoSize = (int)Utility.pixelsToDip(this, 130);
			mLogo.getLayoutParams().width = mLogoSize;
			mLogo.getLayoutParams().height = mLogoSize;
			mLogo.requestLayout();
		}

	}

	/**
	 * Runs on the UI thread after each allowance refresh from the server. When
	 * Utility.updateOfflineCourseList returns true, the user goes to the My Courses tab in a fresh
	 * home task and this activity ends.
	 */
	private void onTimeExpired() {
		if (Utility.updateOfflineCourseList(YouTubePlayerActivity.this, mCourseId, timeRemaining)) {
			Toast.makeText(this, mApp.getSpString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, HomeScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("GO_TO_TAB", "My Courses");
			startActivity(intent);
			finish();
		} else {
			// Otherwise tracking stops, so later ticks no longer refresh the allowance or call
			// here.
			viewingHourFlag = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Timers are cancelled before finishing, so no further ticks are scheduled.
		stopTimerTask();
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once casting has been seen, every return to the foreground shows the alert again and
		// skips the timers.
		if (isCasting) {
			showSubscriptionPlanAlert(getString(R.string.screen_cast_alert, ""));
			return;
		}
		if (mApp.isScreenshotDisabled2()) {
			if (isScreenMirroring()) {
				return;
			}
		}
		// A stored allowance turns on tracking for this session; without one, viewingHourFlag
		// keeps its current value.
		if(isCourse) {
			timeRemaining = mPrefs.getTimeRemaining(mCourseId);
			if(timeRemaining != null) {
				viewingHourFlag = true;
			}
		}
		// startTimer ignores this call if the timers are already running.
		startTimer();
	}

	@Override
	public void onPause() {

		super.onPause();

		// The partial minute is sent first. The tracked allowance is then saved, and the course
		// list is marked for refresh when Utility.updateOfflineCourseList returns true.
		if(isCourse) {
			updateTimeOnPause();
			if (viewingHourFlag && timeRemaining != null) {
				viewingHourFlag = false;
				if (Utility.updateOfflineCourseList(YouTubePlayerActivity.this, mCourseId, timeRemaining)) {
					mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
					MyCoursesFragment.sRefreshCourseListFlag = true;
				}
			}
		}


		// Timers stop on every pause, so background time is not counted; onResume restarts them.
		stopTimerTask();
	}

	@Override
	public void onDestroy() {
		// Wakes any thread waiting on this activity's monitor before teardown.
		synchronized (this) {
			notifyAll();
		}
		stopTimerTask();
		super.onDestroy();
	}

	/**
	 * Moves the watermark to a random spot and hides it after mVideoWatermarkDuration
	 * milliseconds; the watermark timer calls this on the UI thread.
	 */
	public void showWaterMark() {

		Random random = new Random();
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// x lies in the left half of the screen; on a 1080 pixel wide screen it falls between 0
		// and 539.
		int x = random.nextInt(displaymetrics.widthPixels / 2);
		int y;
		// In portrait, y stays within the top 160 pixels. In landscape, y starts 200 above the
		// vertical centre and spans 350, so a height of 1080 gives 340 to 689.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			y = random.nextInt(160);
		} else {
			int yPrev = (displaymetrics.heightPixels / 2) - 200;// distance of watermark from center
			y = random.nextInt(350) + yPrev;
		}
		// Landscape heights under 400 can give a negative start; any negative y becomes 10.
		if (y < 0) {
			y = 10;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(x, y, 0, 0);
		debugTextView.setLayoutParams(params);
		debugTextView.setVisibility(View.VISIBLE);
		// This new Handler binds to the UI thread's looper, because this method runs on that
		// thread.
		new Handler().postDelayed(new Runnable() {


			public void run() {
				debugTextView.setVisibility(View.INVISIBLE);
			}
		}, mVideoWatermarkDuration);
	}

	/**
	 * Opens a server-side session for a standalone video, which the per-minute ticks then add time
	 * to by video id. It runs on AsyncTask's serial executor, and failures are only logged.
	 */
	private void createVideoAnalyticsSessionInBackground() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("videoId", mItemId);
				inputMap.put("videoTitle", mItemTitle);
				inputMap.put("videoType", mItemType);
				inputMap.put("pubId", "");

				try {

					ApiClient.doPostRequest(
							"users/videoSession/create", inputMap);

				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}
		}.execute(null, null, null);

	}

	@Override
	public void showProgress() {
	}

	@Override
	public void onError(String errString) {
		Toast.makeText(this, errString, Toast.LENGTH_LONG).show();
	}

	@Override
	public void noInternetConnection() {
		Toast.makeText(
				this,
				mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"),
				Toast.LENGTH_SHORT).show();
	}

	/***
	 * Bridge for the vimeo, sproutvideo and embed code pages
	 */
	public class VideoPlayerJSInterFace2 {

		/**
		 * Bridge methods are called on a WebView background thread. View changes go through
		 * mHandler, while orientation requests and timer calls are made directly.
		 */
		@JavascriptInterface
		public void enterFullscreen() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		@JavascriptInterface
		public void exitFullScreen() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/**
		 * Playback start hides the top controls and starts timing; pause and end show them again
		 * and stop timing, so only played time is reported.
		 */
		@JavascriptInterface
				public void onStartPlayback() {
			hideBackArrow();
			startTimer();
				}

		@JavascriptInterface
				public void onPlaybackEnded() {
			showBackArrow();
			stopTimerTask();
				}

		@JavascriptInterface
				public void onPlaybackPaused() {
			showBackArrow();
			stopTimerTask();
				}

		@JavascriptInterface
					public void onPlayButtonClicked() {
			hideBackArrow();
			startTimer();
				}

		/**
		 * Unlike the YouTube bridge, this bridge starts the timers as soon as the player is ready.
		 */
		@JavascriptInterface
						public void onPlayerReady() {
			showBackArrow();
			startTimer();
						}

		@JavascriptInterface
							public void onError() {
			hideProgressContainer();
		}
	}

	/***
	 * Bridge for the YouTube player page
	 */
	public class VideoPlayerJSInterFace {

		/**
		 * Entering full screen uses sensor landscape, so either landscape side works; exiting
		 * returns to portrait.
		 */
		@JavascriptInterface
		public void enterFullscreen() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		@JavascriptInterface
		public void exitFullScreen() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/**
		 * Start hides the overlay, the logo (after hideLogo's delay) and the controls, then starts
		 * timing.
		 */
		@JavascriptInterface
		public void onStartPlayback() {
			hideProgressContainer();
			hideLogo();
			hideBackArrow();
			startTimer();
		}

		@JavascriptInterface
		public void onPlaybackEnded() {
			stopTimerTask();
			showBackArrow();
		}

		@JavascriptInterface
		public void onPlaybackPaused() {
			stopTimerTask();
			showBackArrow();
		}

		/**
		 * Only the first play click shows the progress overlay and logo, then hides them with the
		 * controls 6 seconds later; later clicks do nothing here.
		 */
		@JavascriptInterface
		public void onPlayButtonClicked() {
			if (mFirstTimeShowProgressFlag) {
				return;
			}
			mFirstTimeShowProgressFlag = true;
			showProgressContainer();
			showLogo();
			startTimer();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgressContainer();
					hideLogo();
					hideBackArrow();
				}
			}, 6000);
		}

		/**
		 * The overlay hides 2 seconds after the player is ready; timing waits for playback to
		 * start.
		 */
		@JavascriptInterface
		public void onPlayerReady() {
			delayedHideProgressContainer();
			showBackArrow();
		}

		@JavascriptInterface
		public void onError() {
			hideProgressContainer();
		}
	}

	/**
	 * Handles HTML5 full-screen video by laying the provider's full-screen view over the whole
	 * decor view, then restoring the earlier orientation and system-UI flags on exit.
	 */
	public class MyWebChromeClient extends WebChromeClient {

		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;
		private int mOriginalOrientation;
		private int mOriginalSystemUiVisibility;

		private MyWebChromeClient() {
		}

		/**
		 * The poster image is decoded from a fixed resource id.
		 */
		public Bitmap getDefaultVideoPoster() {
			return BitmapFactory.decodeResource(getResources(),
					2130837573);
		}

		/**
		 * Reverses onShowCustomView: removes the view, restores the saved flags and orientation,
		 * then notifies the WebView through the callback and drops it.
		 */
		public void onHideCustomView() {
			((FrameLayout) getWindow().getDecorView())
					.removeView(this.mCustomView);
			this.mCustomView = null;
			getWindow().getDecorView().setSystemUiVisibility(
					this.mOriginalSystemUiVisibility);
			setRequestedOrientation(this.mOriginalOrientation);
			this.mCustomViewCallback.onCustomViewHidden();
			this.mCustomViewCallback = null;
		}

		public void onShowCustomView(View paramView,
									 CustomViewCallback paramCustomViewCallback) {
			// A second request while one view is showing closes the current view instead of
			// stacking another.
			if (this.mCustomView != null) {
				onHideCustomView();
				return;
			}
			// The current flags and orientation are saved before being overridden, so
			// onHideCustomView can restore them.
			this.mCustomView = paramView;
			this.mOriginalSystemUiVisibility = getWindow().getDecorView()
					.getSystemUiVisibility();
			this.mOriginalOrientation = getRequestedOrientation();
			this.mCustomViewCallback = paramCustomViewCallback;
			((FrameLayout) getWindow().getDecorView()).addView(
					this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
			getWindow().getDecorView().setSystemUiVisibility(3846);
		}
	}

	/**
	 * Gives the YouTube page 2 seconds after ready before removing the overlay.
	 */
	private void delayedHideProgressContainer() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mProgressContainer.setVisibility(View.GONE);
			}
		}, 2000);
	}

	/**
	 * Posting lets bridge calls, which arrive on a background thread, change the view on the UI
	 * thread.
	 */
	private void hideProgressContainer() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProgressContainer.setVisibility(View.GONE);
			}
		});
	}

	private void showProgressContainer() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	private void showLogo() {

		// The logo is only shown over the YouTube page.
		if (mItemType.equals("vimeo") || mItemType.equals("sproutvideo") || mItemType.equals("embedCode")) {
			return;
		}

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mLogo.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideLogo() {
		// The logo stays visible for 3.5 seconds after a hide request.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mLogo.setVisibility(View.GONE);
			}
		}, 3500);
	}

	private void showBackArrow() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mBackArrow.setVisibility(View.VISIBLE);
				mMoreOptions.setVisibility(View.VISIBLE);
				mTopGradient.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideBackArrow() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mBackArrow.setVisibility(View.GONE);
				mMoreOptions.setVisibility(View.GONE);
				mTopGradient.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Result callback for ItemCompleteTask; results for other items are ignored. Setting
	 * isCompleted makes the following onPause skip its time report, then the next item is enabled
	 * and opened by broadcast, and this activity ends.
	 */
	@Override
	public void onCompleted(String stCourseId, String stItemId) {
		if(!stItemId.equalsIgnoreCase(mItemId)) {
			return;
		}
		isCompleted = true;
		mPrefs.enableCourseItem(mCourseId, mItemId);
		openCourseItem(mItemId, "next", true);
		finish();
	}

	private void openCourseItem(String stCurrentItemId, String action,
									   boolean enableNextItem) {

		// Sent as a local broadcast; the receiver that opens the item is registered outside this
		// class.
		Intent intent = new Intent("OPEN_COURSE_ITEM");
		intent.putExtra("CURRENT_ITEM_ID", stCurrentItemId);
		intent.putExtra("ACTION", action);
		intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	public void showCompleteAndContinueBottomSheet() {
		CompleteAndContinueBottomSheet completeAndContinueBottomSheet = new CompleteAndContinueBottomSheet();
		Bundle bundle = new Bundle();
		// Items already finished, and samples, get the next-item label; others get
		// complete-and-continue.
		if(isAlreadyCompleted || isSample) {
			bundle.putString("NEXT_LABEL", mApp.getSpString(R.string.next_item, "next_item"));
		} else {
			bundle.putString("NEXT_LABEL", mApp.getSpString(R.string.complete_and_continue, "complete_and_continue"));
		}
		bundle.putString("PREV_LABEL", mApp.getSpString(R.string.prev_item, "prev_item"));
		completeAndContinueBottomSheet.setArguments(bundle);
		completeAndContinueBottomSheet.setListener(this);
		completeAndContinueBottomSheet.show(getSupportFragmentManager(), completeAndContinueBottomSheet.getTag());
	}

	@Override
	public void CompleteAndContinue() {
		if (isAlreadyCompleted || isSample) {
			openCourseItem(mItemId, "next", false);
			stopTimerTask();
			finish();
		} else {
			if (mItemCompleteTask != null) {
				mItemCompleteTask.cancel(true);
			}
			long time = (System.currentTimeMillis() - mostRecentTimeStamp) / 1000;
			mostRecentTimeStamp = System.currentTimeMillis();
			mItemCompleteTask = new ItemCompleteTask(this, this, mCourseId, mItemId, time);
			mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void prev() {
		openCourseItem(mItemId, "prev", false);
		stopTimerTask();
		finish();
	}

	@Override
	public void restUiFlags() {
		resetUiFlags();
	}

	/**
	 * Needs more than one display. Any extra display that is on, and whose name does not mark it
	 * as built-in, a pen overlay or screencap, counts as mirroring.
	 */
	private boolean isScreenMirroring() {

		String dispString = "";
		if (DisplayManagerCompat.getInstance(this).getDisplays().length > 1) {

			Display[] displays = DisplayManagerCompat.getInstance(this)
					.getDisplays();
			for (Display disp : displays) {
				if (disp.getState() == Display.STATE_ON
						&& !disp.getName()
						.contains("Built-in")
						&& !disp.getName().equalsIgnoreCase(
						"Digital Pen off-screen display")
						&& !disp.getName().equalsIgnoreCase("screencap")) {
					isCasting = true;
					// Names are collected with a leading comma each, such as ",A,B"; substring(1)
					// drops the first comma, giving "A,B" for the alert.
					dispString += "," + disp.getName();
				}
			}

			if (isCasting) {
				showSubscriptionPlanAlert(getString(R.string.screen_cast_alert,
						dispString.substring(1)));
				return true;
			}
		}

		return false;
	}

	/**
	 * The dialog cannot be cancelled; its only button dismisses it and finishes the activity, so
	 * playback cannot continue past it.
	 */
	private void showSubscriptionPlanAlert(String string) {

		new AlertDialog.Builder(this)
				.setMessage(string)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
	}

}
