/*
 * Feeds a GridView with one TextView per content header of a single category, showing the header's
 * title with an image or type icon above it. An image URL starts a load through Utils.setDrawable
 * with an ActionInstance that is also stored as the view's tag. When the drawable arrives, it is
 * applied only if the view still carries that same tag, so a recycled cell never shows the image
 * of a position it no longer holds. Headers without an image get a built-in icon chosen by their
 * content data type.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesGridAdapter extends BaseAdapter
{
    @SuppressWarnings("unused")
    private static String TAG = CategoriesGridAdapter.class.getSimpleName();

    private ApplicationConfiguration ac;
    private Activity activity;
    private LayoutInflater inflater;

    /**
     * The category's header list; positions and item ids are indexes into it.
     */
    private ArrayList<ContentHeader> categories;

    private int itemHeight;
    private int itemWidth;
    /**
     * False when the category asks for no title rows; cells then show no text and are given the
     * image height instead.
     */
    private boolean showTitles = true;
    
    /**
     * Load callback bound to one TextView; the view's tag decides whether a finished load is still
     * wanted.
     */
    private class ActionInstance implements Utils.Action
    {
        private TextView title;
        
        public ActionInstance(TextView title)
        {
            this.title = title;
        }
        
        @Override
        public void fastAction(Drawable d)
        {
            // A null drawable, or a view whose tag now holds a newer action or null, makes the
            // result stale, and it is dropped.
            if (d == null || title.getTag() != this)
            {
                return;
            }
            
            // setCompoundDrawables uses the drawable's bounds as given, so they are first set to
            // the cell's item size.
            d.setBounds(0, 0, itemWidth, itemHeight);
            title.setCompoundDrawables(null, d, null, null);
        }
        
        @Override
        public void action(final Drawable d)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fastAction(d);
                }
            });
        }
    }

    public CategoriesGridAdapter(Activity activity,
                                 LayoutInflater inflater,
                                 ApplicationConfiguration ac,
                                 CategoryContent category,
                                 int itemWidth,
                                 int itemHeight)
    {
        this.activity = activity;
        this.ac = ac;
        this.inflater = inflater;
        this.categories = category.getHeaders();
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        
        // A category with zero title text rows hides the titles of every cell.
        this.showTitles = category.getTitleTextRows() > 0;
    }

    @Override
    public int getCount()
    {
        return categories.size();
    }

    @Override
    public ContentHeader getItem(int position)
    {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ContentHeader mCat = getItem(position);

        TextView textLabel;
        // Colors, font and size are applied only to newly inflated views, since recycled ones
        // already carry them.
        if (convertView != null)
        {
            textLabel = (TextView) convertView;
        } else // if it's not recycled, initialize some attributes
        {
            textLabel = (TextView) inflater.inflate(
                    R.layout.category_item_grid_item, parent, false);
            textLabel.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
            Typeface font = Utils.getTypeface(activity,ac.getTableCellPrimaryFontName());
            if (font != null)
            {
                textLabel.setTypeface(font);
            }
            // A font size of 0 keeps the layout's own text size.
            if (ac.getTableCellPrimaryFontPoints() != 0)
            {
                textLabel.setTextSize((float) ac.getTableCellPrimaryFontPoints());
            }
        }
        
        if (showTitles) {
        	textLabel.setText(mCat.getTitle());
        } 
        else {
        	textLabel.setText("");
        	// Without titles, the cell is forced to the image height.
        	textLabel.setHeight(itemHeight);
        }


        String imageUrl = mCat.getImage();// show image if present

        // Clearing first removes the icon or image that a recycled view showed for its earlier
        // position.
        textLabel.setCompoundDrawables(null, null, null, null);
        if ((imageUrl != null) && (imageUrl.length() > 0)) 
        {
        	ActionInstance action = new ActionInstance(textLabel);
        	// Setting the tag before starting the load makes this action the current one, so any
        	// earlier load still pending for this view is ignored when it finishes.
        	textLabel.setTag(action);
        	Utils.setDrawable(imageUrl, itemWidth, itemHeight, action);
        } 
        else 
        {
            // A null tag likewise discards any pending image load for this view, because no action
            // can match it.
            textLabel.setTag(null);
            String contentDataType = mCat.getContentDataType();// otherwise
                                                               // show a
                                                               // generic icon
            // based on content type

            if ("List".equals(contentDataType)) 
            {

            } 
            else if ("HTML".equals(contentDataType)
                    || "SSIDRequired".equals(contentDataType)
                    || "HTMLPushTags".equals(contentDataType))
            {
                // List items get no icon, the HTML-style types share the generic item icon, and
                // any type not listed here gets none.
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.item);
                // The intrinsic-bounds variant sizes these built-in icons by their own dimensions,
                // unlike downloaded images, which get the fixed item size.
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            } 
            else if ("Email".equals(contentDataType))
            {
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.mail);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            }
            else if ("Phone".equals(contentDataType))
            {
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.phone);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            } 
            else if ("Document".equals(contentDataType))
            {
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.document);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            else if ("Audio".equals(contentDataType))
            {
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.audio);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            } 
            else if ("Video".equals(contentDataType))
            {
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.video);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            } 
            else if ("GeoPosition".equals(contentDataType)
                    || "GeoList".equals(contentDataType)) 
            {
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.globe);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            }else if("QR".equals(contentDataType)){
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.qr_code);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            else if("SMS".equals(contentDataType)){
                Drawable drawable = activity.getResources().getDrawable(
                        R.drawable.sms);
                textLabel.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        }

        return textLabel;
    }
}
