/*
 * Shows a paged welcome screen of banner images with a dot indicator and, outside the
 * is_galridex_app build, a trailing page with login, register and optional skip actions. onCreate
 * reads the is_galridex_app flag before building ImageAdapter, whose constructor fixes its page
 * count from welcome_screen_count, and setUiPageViewController then adds one dot per adapter page
 * and moves the selected dot as pages change. When has_welcome_screen_images is not "true", the
 * adapter reports a single page and no dots or page listener are set up. The Get Started button
 * appears only in the is_galridex_app build and leads to SwitchOrgActivity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

public class CourseWelcomeScreenActivity extends AppCompatActivity {
	boolean is_galridex_app=false;
	private ImageAdapter mImageAdapter;
	private ViewPager mOffersPager;
	private LinearLayout pager_indicator;
	private int dotsCount;
	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops screenshots and screen recording of this window and blanks it in the
		// recent-apps list.
		if(ApplicationLevel.getInstance().isScreenshotDisabled()){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_course_welcome_screen);
		// This must be read before the ImageAdapter is built. The adapter's constructor uses
		// is_galridex_app to fix its page count once.
		is_galridex_app=getResources().getBoolean(R.bool.is_galridex_app);

		mOffersPager = findViewById(R.id.welcome_screen_pager);
		pager_indicator = findViewById(R.id.view_pager_count_dots);

		mImageAdapter = new ImageAdapter(getSupportFragmentManager(),
				FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		mOffersPager.setAdapter(mImageAdapter);
		// Without welcome images the dots array is never built and no page-change listener is
		// attached, so nothing else here touches dots in that case.
		if(hasWelcomeScreen()) {
			setUiPageViewController();
		}
		final Button getStarted=(Button)findViewById(R.id.get_started);
		// Finishing after the start removes the welcome screen from the back stack, so back from
		// SwitchOrgActivity does not return here.
		getStarted.setOnClickListener(v -> {
			Intent homeScreen = new Intent(CourseWelcomeScreenActivity.this, SwitchOrgActivity.class);
			startActivity(homeScreen);
			finish();
		});
		if(is_galridex_app){
			getStarted.setVisibility(View.VISIBLE);
		}else{
			getStarted.setVisibility(View.GONE);
		}
	}

	/**
	 * The string resource is compared case-insensitively, so "TRUE" or "True" also enable the
	 * images; any other text, including an empty value, disables them.
	 */
	private boolean hasWelcomeScreen(){
		String welcomeScreenVal = getResources().getString(R.string.has_welcome_screen_images);
		boolean isWelcomeScreenImageExist = welcomeScreenVal.equalsIgnoreCase("true");
		return isWelcomeScreenImageExist;
	}


	/**
	 * Needs at least one adapter page, because dots[0] is marked selected right after the loop.
	 */
	private void setUiPageViewController() {

		// There is one dot per adapter page. With welcome_screen_count "3", the Galridex app gets 3
		// dots and any other app gets 4, the last one for the WelComeFragment page.
		dotsCount = mImageAdapter.getCount();
		dots = new ImageView[dotsCount];

		for (int i = 0; i < dotsCount; i++) {
			dots[i] = new ImageView(this);
			dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// These margins are raw pixels, not density-independent units.
			params.setMargins(4, 0, 4, 0);

			pager_indicator.addView(dots[i], params);



		}

		// The pager opens on page 0, so its dot starts out selected.
		dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));


		mOffersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Every dot is reset and then only the dot at position is marked, e.g. moving to page
			// 2 of 4 leaves dots[2] alone selected; outside the is_galridex_app build, landing on
			// page 3 also hides the indicator row.
			@Override
			public void onPageSelected(int position) {


				// Outside the Galridex app, the last page is the login/register fragment, so the
				// indicator is hidden there.
				if(!is_galridex_app && position == dotsCount-1){
					pager_indicator.setVisibility(View.GONE);
				}else{
					pager_indicator.setVisibility(View.VISIBLE);
				}
				for (byte i = 0; i < dotsCount; i++) {
					dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
				}

				dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));


			}
		});

	}

	/**
	 * The page count is computed once from resources. Outside the Galridex app, one extra trailing
	 * page holds WelComeFragment.
	 */
	private class ImageAdapter extends FragmentStatePagerAdapter {
		/**
		 * Parsed from a string resource, so a non-numeric welcome_screen_count throws
		 * NumberFormatException when the adapter is built.
		 */
		private final int count;
		private final int adapterSize;
		private ImageAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
			count = Integer.parseInt(getResources().getString(R.string.welcome_screen_count));
			// Example: welcome_screen_count "3" gives adapterSize 4 outside the is_galridex_app
			// build (pages 0-2 images, page 3 WelComeFragment) and 3 inside it.
			adapterSize = (!is_galridex_app) ? count+1 : count;
		}

		@Override
		public Fragment getItem(int i) {

			if(is_galridex_app) {
				pager_indicator.setVisibility(View.VISIBLE);
				ImageFragment imageFragment = new ImageFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("pos", i);
				imageFragment.setArguments(bundle);
				return imageFragment;
			}else{
				// With images disabled getCount is 1, so the only page, position 0, is the login
				// page.
				if(!hasWelcomeScreen()) {
					WelComeFragment imgFrag = new WelComeFragment();
					return imgFrag;
				}else{
					// Position count is the extra page past the last image. It only exists outside
					// the Galridex app.
					if(i == count) {
						WelComeFragment imgFrag = new WelComeFragment();
						return imgFrag;
					}

					// Building an image page puts the indicator back, since onPageSelected may
					// have hidden it on the trailing login page.
					pager_indicator.setVisibility(View.VISIBLE);
					ImageFragment imageFragment = new ImageFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("pos", i);
					imageFragment.setArguments(bundle);
					return imageFragment;
				}

			}
		}

		@Override
		public int getCount() {
			// hasWelcomeScreen is checked on every call, while adapterSize was fixed once in the
			// constructor.
			if(hasWelcomeScreen()){
				return adapterSize;
			}else{

				return 1;
			}
		}

	}

	/**
	 * Shows one banner chosen by the "pos" argument: 0 to 5 map to banner_1 through banner_6, and
	 * any other position leaves whatever image the layout itself sets.
	 */
	public static class ImageFragment extends Fragment {
		private ImageView mImage;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.welcome_screen_image_view, container, false);
			mImage = (ImageView) view.findViewById(R.id.welcome_image);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The arguments bundle is saved with the fragment, so a page recreated by the state
			// adapter still finds its position here.
			int pos = getArguments().getInt("pos");
			switch (pos) {
				case 0:
					mImage.setImageResource(R.drawable.banner_1);
					break;
				case 1:
					mImage.setImageResource(R.drawable.banner_2);
					break;
				case 2:
					mImage.setImageResource(R.drawable.banner_3);
					break;
				case 3:
					mImage.setImageResource(R.drawable.banner_4);
					break;
				case 4:
					mImage.setImageResource(R.drawable.banner_5);
					break;
				case 5:
					mImage.setImageResource(R.drawable.banner_6);
					break;
			}
		}
	}


	/**
	 * The trailing login page: it localises its labels, shows skip only when the session's android
	 * option allows it outside the is_galridex_app build, hides registration for the course type
	 * Utility.isSdCardBasedCourse accepts, and each button opens its screen and finishes the host
	 * activity.
	 */
	public static class WelComeFragment extends Fragment{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.welcome_screen_fragment, container, false);

			Button skipButton = (Button)view.findViewById(R.id.skip_button);
			Button login = (Button)view.findViewById(R.id.login_label);
			Button register = (Button)view.findViewById(R.id.register_label);
			TextView welcome_label = view.findViewById(R.id.welcome_label);
			ApplicationLevel mApp= ApplicationLevel.getInstance();
			register.setText(mApp.getSpString(R.string.signup,"signup"));
			login.setText(mApp.getSpString(R.string.alreadyuser,"alreadyuser"));
			welcome_label.setText(mApp.getSpString(R.string.welcome, "welcome"));
			SessionUtility sessionUtility=SessionUtility.getInstance(getActivity());

			// Skip is shown only when the org option enables it and this is not the Galridex app.
			if(sessionUtility.getBooleanFromAndroidOptions("skipSignUpWelcomeScreen", false)
					&& !getResources().getBoolean(R.bool.is_galridex_app)){
				String text = mApp.getSpString(R.string.skip,"skip");
				SpannableString spannableString = new SpannableString(text);
				// The underline span runs from 0 to the full text length, so the whole skip label
				// is underlined.
				spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
				skipButton.setText(spannableString);
			}else{
				skipButton.setVisibility(View.GONE);
			}

			LinearLayout registerLayout = (LinearLayout)view.findViewById(R.id.register_layout_container);
			if(Utility.isSdCardBasedCourse(sessionUtility.getOrganizationInfoByString("courseType"))){
				registerLayout.setVisibility(View.GONE);
			}

			login.setOnClickListener(v -> {
				// A click can arrive after the fragment is detached, when getActivity returns
				// null; the intent is then dropped.
				if (getActivity() != null) {
					final Intent fullScreenActivity = new Intent(getActivity(), LoginScreenActivity.class);
					// IS_CART_READY is sent as the string "false", not as a boolean extra.
					fullScreenActivity.putExtra("IS_CART_READY", "false");

					getActivity().startActivity(fullScreenActivity);
					getActivity().finish();
				}
			});

			register.setOnClickListener(v -> {
				if (getActivity() != null) {
					Intent fullScreenActivity = new Intent(getActivity(), UserSignUpActivity.class);
					fullScreenActivity.putExtra("IS_CART_READY", "false");
					fullScreenActivity.putExtra("BOOK_ENTITY_FLAG", false);
					getActivity().startActivity(fullScreenActivity);
					getActivity().finish();
				}
			});
			skipButton.setOnClickListener(v ->{
				Intent homeScreen = new Intent(getActivity(), HomeScreenActivity.class);
				// CLEAR_TOP removes any activities above an existing HomeScreenActivity, and
				// GO_TO_TAB "Store" asks it to open on the store tab.
				homeScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				homeScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				homeScreen.putExtra("GO_TO_TAB", "Store");
				startActivity(homeScreen);
				getActivity().finish();
			});
			return view;
		}
	}
}
