/*
 * Loads a content item by the id passed in the intent and shows each image named in its
 * comma-separated detail as a 300 by 300 tile. Tapping a tile opens PostcardActivity with that
 * image's URL. All the work starts in onCreate: the loading indicator starts before the server
 * request and ends when the tile for the last entry is added, or when setup throws.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

public class TemplateActivity extends BaseAppActivity {

	
	/**
	 * Container the tiles are appended to, in the order their images arrive.
	 */
	private LinearLayout templates;
	/**
	 * Intent extra holding the content item id; without it nothing is loaded and the screen stays
	 * empty.
	 */
	public static final String POSTCARD_ID = "postcardId";
	@Override
	public void initUI(ApplicationConfiguration appConfig) throws Exception {

	}
	
	private ContentItem contentItem;
	/**
	 * Guards the load callback so the tiles are built only once, even if the item is delivered
	 * again.
	 */
	private boolean calledOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.templates);
		templates = (LinearLayout)findViewById(R.id.templates);

		Intent i = getIntent();
		String postcardId = i.getStringExtra(POSTCARD_ID);
		templates.removeAllViews();
		
		if (postcardId != null) {
            try {
            	startLoading();
                final String sessionId = getSessionId(false);
                
                BaseAppHelper.getResourceManager().getContentItemFromServerOnly(sessionId, postcardId, new XmlResourceLoadedCallback<ContentItem>() {

                    @Override
                    public void xmlResourceLoaded(ContentItem contentItem) {
                    	TemplateActivity.this.contentItem = contentItem;
                        
                    	String imageCSV = TemplateActivity.this.contentItem.getContentDetail().trim();
                    	
                    	if (calledOnce) return;
                    	calledOnce = true;
                    	
                    	// A detail of a.png, b.png gives two entries. The second keeps its leading
                    	// space in the intent extra but is trimmed for loading.
                    	final String[] imageURLs = imageCSV.split(",");
                		Utils.disableThreadPolicy();
                		TemplateActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								for (int i=0; i < imageURLs.length; i++) {
									final int index = i;
									Utils.setSpecialDrawable(imageURLs[i].trim(), new Utils.Action() {
										// Per-image flag so that action adds its tile at most
										// once.
										boolean calledOnce = false;
										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											TemplateActivity.this.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (!calledOnce) {
														fastAction(d);
														calledOnce= true;
													}
												}
																									});
	
										}
	
										@Override
										public void fastAction(Drawable d) {
											ImageView imageView = new ImageView(TemplateActivity.this);
											imageView.setImageDrawable(d);
											LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 300);
											imageView.setLayoutParams(params);
											imageView.setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View clickedView) {
	                                            	Intent myIntent = new Intent(TemplateActivity.this, PostcardActivity.class);
	                                                myIntent.putExtra("imageURL", imageURLs[index]);
	                                            	TemplateActivity.this.startActivity(myIntent);
	                                            
												}
											});
		                                    TemplateActivity.this.templates.addView(imageView);
		                                    
		                                    // Loading ends when the tile for the last entry is
		                                    // added; with two URLs, that is index 1.
		                                    if (index == imageURLs.length-1) {
		                                    	TemplateActivity.this.finishLoading();
		                                    }
										}
									}, TemplateActivity.this);
                        		}
							}
						});
                		
                    }
                    
                
                });
                
                
            }
            catch (Exception e) {
            	// Any exception thrown during setup is logged and reported, and the loading
            	// indicator is ended.
            	Log.e("BaseAppActivity", "onCreate", e);
                Utils.sendExceptionToDeveloper(this, e);
                finishLoading();
            }
        }

	}
}
