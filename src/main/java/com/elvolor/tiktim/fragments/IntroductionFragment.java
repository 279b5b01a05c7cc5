/*
 * Runs a seven-page walkthrough in a ViewPager, with a row of dot indicators and a next button.
 * IntroPagerAdapter builds each page from the entries at the same index in three arrays. Scrolling
 * updates the dots and switches the next icon to a check on the last page. Next advances one page
 * or, on the last page, leaves through the activity's back handling, which skip also does.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.elvolor.tiktim.R;

public class IntroductionFragment extends Fragment {
	public boolean viewInitialized = false;
	/**
	 * One indicator per page. Length 7 matches getCount and the three page arrays, and updateDots
	 * treats the last index as the final page.
	 */
	private View[] dots = new View[7];
	private View nextButton;
	private android.support.v7.app.AppCompatActivity activity;
	private Context context;
	private Resources resources;
	private Drawable dotActive;
	private Drawable dotInactive;
	private Drawable arrowNext;
	private Drawable checkDone;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateRootView(inflater, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Combined with the kept rootView, this keeps the adapter and listeners from being set up
		// twice when the view is recreated.
		if (viewInitialized) {
			return;
		}

		viewInitialized = true;

		final ViewPager pager = rootView.findViewById(R.id.viewPager);

		// Loaded once and shared by every updateDots call.
		dotActive = ContextCompat.getDrawable(context, R.drawable.circle_fill_cyan);
		dotInactive = ContextCompat.getDrawable(context, R.drawable.circle_fill_gray);
		arrowNext = ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_cyan);
		checkDone = ContextCompat.getDrawable(context, R.drawable.ic_check_cyan);

		// The adapter has to be created after onCreate, because its field initializers read
		// context and resources.
		pager.setAdapter(new IntroPagerAdapter());

		dots[0] = rootView.findViewById(R.id.view1);
		dots[1] = rootView.findViewById(R.id.view2);
		dots[2] = rootView.findViewById(R.id.view3);
		dots[3] = rootView.findViewById(R.id.view4);
		dots[4] = rootView.findViewById(R.id.view5);
		dots[5] = rootView.findViewById(R.id.view6);
		dots[6] = rootView.findViewById(R.id.view7);
		nextButton = rootView.findViewById(R.id.viewNext);
		GridLayout gridLayoutNext = rootView.findViewById(R.id.gridLayoutNext);
		TextView skip = rootView.findViewById(R.id.tvSkip);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// ignore
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Fires repeatedly during a drag with the index of the first page on screen, so
				// the dots follow the drag. Once the scroll settles, that index is the current
				// page.
				updateDots(position);
			}

			@Override
			public void onPageScrollStateChanged(int position) {
				// ignore
			}
		});

		gridLayoutNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: on page 3 a tap moves to page 4. On page 6, the last, it calls
				// onBackPressed as skip does.
				if (pager.getCurrentItem() < 6) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				} else {
					activity.onBackPressed();
				}
			}
		});

		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		resources = context.getResources();
		activity = (android.support.v7.app.AppCompatActivity) getActivity();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Pages are built from titles, descriptions and images at the same index, each holding seven
	 * entries.
	 */
	private class IntroPagerAdapter extends android.support.v4.view.PagerAdapter {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private String[] titles = new String[]{resources.getString(R.string.tiktim),
				resources.getString(R.string.task),
				resources.getString(R.string.event), resources.getString(R.string.goal),
				resources.getString(R.string.clipboard),
				resources.getString(R.string.quickNote),
				resources.getString(R.string.cloudBased)};
		private String[] descriptions = new String[]{resources.getString(R.string.yourSmartPersonalAssistant),
				resources.getString(R.string.manageEveryThingDef),
				resources.getString(R.string.eventDef2),
				resources.getString(R.string.goalDefP2),
				resources.getString(R.string.clipboardDef2),
				resources.getString(R.string.notesDef),
				resources.getString(R.string.createAccountInTiktim)};
		private Drawable[] images = new Drawable[]{ContextCompat.getDrawable(context, R.drawable.ic_tiktim_introduction_logo),
				ContextCompat.getDrawable(context, R.drawable.ic_task_intro),
				ContextCompat.getDrawable(context, R.drawable.ic_event_intro),
				ContextCompat.getDrawable(context, R.drawable.diamond_white),
				ContextCompat.getDrawable(context, R.drawable.clipboard_white),
				ContextCompat.getDrawable(context, R.drawable.notebook_white),
				ContextCompat.getDrawable(context, R.drawable.cloud_sync_white)};

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.view_page_introduction,
					container, false);

			TextView title = view.findViewById(R.id.tvTitle);
			View image = view.findViewById(R.id.viewImage);
			TextView description = view.findViewById(R.id.tvDescription);
			title.setText(titles[position]);
			description.setText(descriptions[position]);
			image.setBackground(images[position]);

			// The page view is added to the container and returned as its own key.
			// isViewFromObject matches keys by identity, and destroyItem removes the same view.
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Example: position 6 makes dot 6 active, sets the others inactive and shows the check on the
	 * next button. Any earlier position shows the arrow.
	 */
	private void updateDots(int position) {
		for (int i = 0; i < dots.length; i++) {
			if (i == position) {
				dots[i].setBackground(dotActive);
			} else {
				dots[i].setBackground(dotInactive);
			}
		}

		if (position == dots.length - 1) {
			nextButton.setBackground(checkDone);
		} else {
			nextButton.setBackground(arrowNext);
		}
	}

	/**
	 * Inflates only once and returns the same view afterwards, which lets the viewInitialized
	 * guard skip setup on recreation.
	 */
	public View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.pages_fragment_introduction_main, container, false);
		}

		return rootView;
	}
}
