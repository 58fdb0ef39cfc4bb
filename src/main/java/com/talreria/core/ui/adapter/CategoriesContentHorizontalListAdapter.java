/*
 * Renders each category as one expandable-list group whose single child row lays its content
 * headers side by side as tappable cards, or, for a TwitterFeed category, hosts a shared ViewPager
 * of tweets. getGroupView draws only the category or search image and hides the header container,
 * while getChildView builds the cards, the vertical category label and the header visibility. The
 * constructor creates the pager, a Handler and a Timer; every 5000 ms the timer thread posts a
 * message and the handler moves the pager one page on, wrapping to the first. clean() stops that
 * timer and resume() starts a new one only if clean() ran before it.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.ui.VerticalTextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoriesContentHorizontalListAdapter extends CategoriesContentListAdapter {

	private static String TAG = CategoriesContentHorizontalListAdapter.class.getSimpleName();
	/**
	 * Rounded card background shared by every non-Twitter card; getChildView recolors this single
	 * instance on each pass, so all cards show the color and stroke that were set last.
	 */
	private GradientDrawable backgroundDrawable;
	/**
	 * Rounded background for the tweet pager, kept separate from the card drawable so that the two
	 * get their color and stroke independently.
	 */
	private GradientDrawable backgroundDrawableForTwitter;
	/**
	 * clickListener for get the click event of horizontal content 
	 */
	private HorizontalContentHeaderClick HorizontalContentHeaderClick;
	/**
	 * One pager for the whole adapter; getChildView detaches it from its current parent before
	 * adding it to a Twitter row, since a view can have only one parent.
	 */
	private ViewPager vp;
	/**
	 * Created without a Looper argument, so handleMessage runs on the thread that built the
	 * adapter; this lets ticks from the Timer's own thread change the pager there.
	 */
	private Handler mHandler;
	/**
	 * Index of the page the handler moves to, recomputed from the pager on each tick.
	 */
	private int position=0;
	/**
	 * Advances the pager; null once clean() has cancelled it.
	 */
	private Timer timer;
	/**
	 * Receives the header of a tapped card in a non-Twitter row.
	 */
	public interface HorizontalContentHeaderClick {
		void onHorizontalContentHeaderClick(final ContentHeader contentHeader);
	}


	@SuppressWarnings("deprecation")
	public CategoriesContentHorizontalListAdapter(Activity activity,
			HorizontalContentHeaderClick horizontalContentHeaderClick, ApplicationConfiguration ac,
			CategoryConfiguration categoryConfiguration) {
		super(activity, ac, categoryConfiguration);
		this.HorizontalContentHeaderClick = horizontalContentHeaderClick;

			
		// Both backgrounds are rounded rectangles with 6 dp corners; their color and stroke are
		// filled in later, once a row's configuration colors are known.
		backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setCornerRadius(Utils.dpToScaledPixels(activity,
				6));
		
		backgroundDrawableForTwitter = new GradientDrawable();
		backgroundDrawableForTwitter.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawableForTwitter.setCornerRadius(Utils.dpToScaledPixels(activity,
				6));
		// The pager fills the width and is 120 dp tall; it has no adapter until a Twitter row
		// supplies one.
		vp = new ViewPager(activity);
		android.support.v4.view.ViewPager.LayoutParams pagerParams = new android.support.v4.view.ViewPager.LayoutParams();
		pagerParams.width=android.view.ViewGroup.LayoutParams.FILL_PARENT;
		pagerParams.height=Utils.dpToScaledPixels(activity, 120);
		
		vp.setLayoutParams(pagerParams);
		mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
            	// Until a Twitter row has set an adapter, getAdapter() is null and the resulting
            	// exception is swallowed by the catch below, so early ticks do nothing.
            	try{
            		final int NUM_PAGES =vp.getAdapter().getCount();
	                position = vp.getCurrentItem();
	                position++;
	                // Wraps past the last page: with 3 tweets and page 2 current, position becomes
	                // 3, which is not below 3, so it resets to 0 and the pager returns to the
	                // first tweet.
	                if (position >= NUM_PAGES)
	                {
	                    position=0;
	                }
	                // The second argument animates the page change.
	                vp.setCurrentItem(position, true);
            	}
            	catch(Exception e){}
            }
        };

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's background thread, so it only posts an empty message; the
                // handler does the view work on its own thread.
                Message message = new Message();
                mHandler.sendMessage(message);
            }
        };

        // start the timer after 0 second to switch between the pages in every 5000 ms
        timer = new Timer();
        // A delay of 0 makes the first tick come at once; scheduleAtFixedRate then aims for one
        // tick every 5000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 5000);

	}

	/**
	 * The pager stops advancing with the adapter's other work; resume starts it again.
	 */
	@Override
	public void clean() {
		super.clean();
		// Timer.cancel stops future ticks. Nulling the field is what tells resume() to build a
		// fresh Timer, because a cancelled Timer cannot be scheduled again.
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	@Override
	public void resume(ListView list) {
		super.resume(list);
		// A timer that is still set means paging never stopped, so no second timer is started.
		if (timer == null) {
			timer = new Timer();
			// Same 0 ms delay and 5000 ms period as the constructor's timer.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendMessage(new Message());
				}
			}, 0, 5000);
		}
	}
	
	/**
	 * Group rows use the same layout as child rows but show only an image: in search mode, the
	 * category's image at the parent's size; otherwise, its header image at the parent's width and
	 * the category's header image height in dp. The header container is hidden here, because
	 * getChildView shows the category label.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		CategoryContent category = getGroup(groupPosition);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vertical_category_title_item, parent, false);			
		}
		if(search)
		{
			ImageView categoryImageView = (ImageView) convertView.findViewById(R.id.searchCategoryImage);

			String url = category.getImage();

			// A null or empty URL hides the image, so a recycled view does not keep a previous
			// category's picture.
			if ((url != null) && (url.length() > 0)) {
					Utils.setDrawableWithActivity(activity,categoryImageView,url,parent.getWidth(),parent.getHeight());
					categoryImageView.setVisibility(View.VISIBLE);
				
				}
			else
			{
				categoryImageView.setVisibility(View.GONE);
			}
		}
		else{
		ImageView categoryImageView = (ImageView) convertView
				.findViewById(R.id.categoryHeaderImage);

		String categoryHeaderImageUrl = category.getHeaderImage();

		if (categoryHeaderImageUrl != null && categoryHeaderImageUrl.length() > 0) {
			int width = parent.getWidth();
			// The configured header image height is in dp; converting it once keeps the requested
			// image size and the view's layout height equal.
			int height = Utils.dpToScaledPixels(activity, category.getHeaderImageHeight()); 
			Utils.setDrawableWithActivity(activity,categoryImageView,categoryHeaderImageUrl,width,height);
			categoryImageView
			.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, height));
			categoryImageView.setVisibility(View.VISIBLE);
		} 
		else {
			categoryImageView.setVisibility(View.GONE);
		}
		}
		convertView.findViewById(R.id.categoryHeaderContainer)
		.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Builds the group's one child row from scratch on every call. The card strip is emptied, then
	 * filled with a 5 dp spacer and a card for each header, plus one trailing spacer. The Twitter
	 * case instead moves the shared pager into the row.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.vertical_category_title_item, parent, false);
		}
		final CategoryContent category = getGroup(groupPosition);
		final ArrayList<ContentHeader> headers = category.getHeaders();
		
		// With no headers, the view is returned before any binding, so the label and visibility
		// settings below are skipped.
		if (headers.isEmpty()) {
			return convertView;
		}
		// Opacity defaults to fully opaque when no category configuration is given; the resulting
		// color paints the header strip and outlines every card and the pager.
		double tableHeaderOpacity = 1.0f;
		if (categoryConfiguration != null) {
			tableHeaderOpacity = categoryConfiguration
					.getTableHeaderOpacity();
		}
		int tableHeaderBgColor = Utils.getColorValue(
				ac.getTableHeaderColor(), tableHeaderOpacity);

		LinearLayout categoryHeaderBgView = (LinearLayout) convertView
				.findViewById(R.id.categoryHeaderBg);
		categoryHeaderBgView.setBackgroundColor(tableHeaderBgColor);

		LinearLayout linearLayout = (LinearLayout) convertView
				.findViewById(R.id.categoryHeaderList);
		// Clearing first is needed because a recycled row still holds the cards of the category it
		// showed before.
		linearLayout.removeAllViews();

		Context viewContext = convertView.getContext();
		
		for (final ContentHeader contentHeader : headers) {
			
			// A TwitterFeed category shows the pager area instead of the card strip. This branch
			// repeats for every header, and each pass gives the pager a new adapter built from the
			// category's tweets.
			if("TwitterFeed".equals(category.getType())){
				HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView
						.findViewById(R.id.horizontalSrollView);
				horizontalScrollView.setVisibility(View.GONE);
				LinearLayout twitterView = (LinearLayout) convertView.findViewById(R.id.twitterView);
				twitterView.setVisibility(View.VISIBLE);
				twitterView.removeAllViews();
				backgroundDrawableForTwitter.setColor(Utils.getColorValue(
						ac.getTableCellColor(), ac.getBackgroundOpacity()));
				backgroundDrawableForTwitter.setStroke(Utils.dpToScaledPixels(
						viewContext, 1), tableHeaderBgColor);
				
				vp.setBackgroundDrawable(backgroundDrawableForTwitter);
				vp.setPadding(Utils.dpToScaledPixels(
						viewContext, 4), Utils.dpToScaledPixels(
								viewContext, 4),Utils.dpToScaledPixels(
										viewContext, 4),Utils.dpToScaledPixels(
												viewContext, 4));
				ViewPagerAdapter pagerAdapter=new ViewPagerAdapter(viewContext,ac,category.getTweets());
				vp.setAdapter(pagerAdapter);
				// The shared pager is first detached from any earlier row so it can move here.
				try{
				if (vp.getParent() != null) {
					((ViewGroup) vp.getParent()).removeView(vp);
				}
				twitterView.addView(vp);
				}catch(Exception e){}
			}
			else{
			// Card rows show the horizontal scroll strip and hide the pager area, undoing what a
			// Twitter category set on a recycled view.
			convertView.findViewById(R.id.horizontalSrollView).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.twitterView).setVisibility(View.GONE);
			// Each card is a 165 by 145 dp vertical column, centered horizontally, holding the
			// image, title and summary.
			LinearLayout headerViewGroup = new LinearLayout(
					viewContext);
			headerViewGroup
			.setLayoutParams(new LinearLayout.LayoutParams(
					Utils.dpToScaledPixels(viewContext, 165),
					Utils.dpToScaledPixels(viewContext, 145)));
			headerViewGroup.setOrientation(LinearLayout.VERTICAL);
			headerViewGroup.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

			backgroundDrawable.setColor(Utils.getColorValue(
					ac.getTableCellColor(), ac.getBackgroundOpacity()));
			backgroundDrawable.setStroke(Utils.dpToScaledPixels(
					viewContext, 1), tableHeaderBgColor);

			headerViewGroup.setBackgroundDrawable(backgroundDrawable);
			headerViewGroup.setPadding(Utils.dpToScaledPixels(
					viewContext, 1), Utils.dpToScaledPixels(
							viewContext, 1),Utils.dpToScaledPixels(
									viewContext, 1),Utils.dpToScaledPixels(
											viewContext, 1));
			
			final ImageView contentHeaderImage = new ImageView(
					viewContext);

			String imageUrl = contentHeader.getImage();

			if (imageUrl == null || imageUrl.length() == 0) {
				contentHeaderImage.setVisibility(View.GONE);

			} else {
				contentHeaderImage.setVisibility(View.VISIBLE);
				// The placeholder shows until the download finishes; the view is sized from the
				// header's image width and height in dp.
				contentHeaderImage.setImageResource(R.drawable.empty);
				final int imageWidth = Utils
						.dpToScaledPixels(activity,
								contentHeader.getImageWidth());
				final int imageHeight = Utils.dpToScaledPixels(activity,
						contentHeader.getImageHeight());
				
				contentHeaderImage
								.setLayoutParams(new LinearLayout.LayoutParams(
				imageWidth,
						imageHeight));
				
				//Handle loading of all the drawables in background thread
				Utils.setDrawable(imageUrl,imageWidth,imageHeight,new Utils.Action() {
					
					// Applies the drawable directly to the card's image view; a null result leaves
					// the placeholder in place.
					@Override
					public void fastAction(final Drawable d) {
						if (d != null) {
							contentHeaderImage
									.setImageDrawable(d);
							d.invalidateSelf();
						}
					}

					@Override
					public void action(final Drawable d) {
						// The delivered drawable is re-posted to fastAction through runOnUiThread,
						// so the view is touched only on the UI thread; a null drawable is
						// dropped.
						if (d != null) {
							Utils.disableThreadPolicy();
							activity.runOnUiThread(new Runnable() {

								public void run() {
									fastAction(d);
								}
							});
						}

					}
				});
			}

			// Raw pixel padding, set after the 1 dp padding above and replacing it.
			headerViewGroup.setPadding(10, 10, 10, 0);
			headerViewGroup.addView(contentHeaderImage);

			Typeface font = Utils.getTypeface(activity,ac.getTableCellPrimaryFontName());

			TextView title = new TextView(
					convertView.getContext());
			// Titles stay bold until the header is marked viewed; search results always use normal
			// weight.
			if (search || contentHeader.isViewed()) {
				title.setTypeface(font, Typeface.NORMAL);
			} else {
				title.setTypeface(font, Typeface.BOLD);
			}
			title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			title.setTextSize(new Float(ac.getTableCellPrimaryFontPoints()));
			title.setText(contentHeader.getTitle());
			title.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(
					viewContext, 140),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The title and summary wrap within 140 dp, which leaves room inside the 165 dp card.
			title.setSingleLine(false);
			title.setGravity(android.view.Gravity.CENTER);
			title.setPadding(0, Utils.dpToScaledPixels(
					viewContext, 1),0, 0);
			headerViewGroup.addView(title);
			
			Typeface font_sec = Utils.getTypeface(activity,ac.getTableCellSecondaryFontName());

		

			TextView subTitle = new TextView(
					convertView.getContext());
			
			subTitle.setTypeface(font_sec, Typeface.NORMAL);
			
			subTitle.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
			subTitle.setTextSize(new Float(ac.getTableCellSecondaryFontPoints()));
			subTitle.setText(contentHeader.getSummary());
			subTitle.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToScaledPixels(
					viewContext, 140),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			subTitle.setSingleLine(false);
			subTitle.setGravity(android.view.Gravity.CENTER);
			subTitle.setPadding(0, 0,0, 0);
			headerViewGroup.addView(subTitle);
			// Tapping anywhere on the card reports its header to the listener given at
			// construction.
			headerViewGroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					HorizontalContentHeaderClick
							.onHorizontalContentHeaderClick(contentHeader);
				}
			});

				// A 5 dp by 1 dp spacer goes before each card, so the cards are separated from
				// each other and offset from the label.
				LinearLayout linearLayout2 = new LinearLayout(
						convertView.getContext());
				linearLayout2
						.setLayoutParams(new LinearLayout.LayoutParams(
								Utils.dpToScaledPixels(viewContext, 5),
								Utils.dpToScaledPixels(viewContext, 1)));
				linearLayout.addView(linearLayout2);

			linearLayout.addView(headerViewGroup);
		}
	}
		// One more spacer after the last card, so the strip also ends with a 5 dp gap.
		LinearLayout linearLayout2 = new LinearLayout(convertView.getContext());
		linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToScaledPixels(viewContext, 5),
				Utils.dpToScaledPixels(viewContext, 1)));
		linearLayout.addView(linearLayout2);
		// The category name goes into a vertical text view beside the cards, using the table
		// header color, font and size; if no font is found, the layout's typeface is kept.
		VerticalTextView categoryHeaderView = (VerticalTextView) convertView
				.findViewById(R.id.categoryHeader);
		categoryHeaderView.setText(category.getName());
		categoryHeaderView.setTextColor(Utils.getColorValue(ac
				.getTableHeaderTextColor()));

		Typeface font = Utils.getTypeface(activity,ac.getTableHeaderFontName());
		if (font != null) {
			categoryHeaderView.setTypeface(font);
		}
		categoryHeaderView.setTextSize(new Float(ac
				.getTableHeaderFontPoints()));

		// The label container shows only when the category displays a header and its noHeaders
		// flag is false; either condition on its own hides it.
		if (!category.isDisplayHeader()) {
			convertView.findViewById(R.id.categoryHeaderContainer)
					.setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.categoryHeaderContainer)
					.setVisibility(View.VISIBLE);
			if (category.noHeaders) {
				convertView.findViewById(R.id.categoryHeaderContainer)
						.setVisibility(View.GONE);

			} else {
				convertView.findViewById(R.id.categoryHeaderContainer)
						.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Each group has exactly one child: the row holding all of its headers.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	/**
	 * Walks a view tree depth first, detaching each background's callback and then removing
	 * children. AdapterView subclasses reject removeAllViews with UnsupportedOperationException;
	 * in that case it empties each child instead, and children that are not ViewGroups fail the
	 * cast and are skipped by the inner catch.
	 */
	protected void unbindDrawables(View view){
	    if (view.getBackground() != null) 
	      view.getBackground().setCallback(null);
	    if (view instanceof ViewGroup) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)   
	          unbindDrawables(((ViewGroup) view).getChildAt(i));
	      try{
	    	  ((ViewGroup) view).removeAllViews();
	      }
	      catch(UnsupportedOperationException e){
	    	  for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
	    		 try{  
	    		  ((ViewGroup) ((ViewGroup) view).getChildAt(i)).removeAllViews();
	    		 }catch(Exception e1){}
	    	  }
	      }
	      
	    }
	  }

}
