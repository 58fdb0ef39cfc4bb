/*
 * Shows each category as one expandable-list group whose single child is a GridView of its content
 * headers; TwitterFeed children are left to the parent adapter. getChildView takes the column
 * count from the first header's image width, then sizes the grid's height from its row count and
 * the screen space left. It then hands the headers to a new CategoriesGridAdapter. Taps and long
 * taps on a cell fade it, and a tap also reports the cell's header to the listener given at
 * construction.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

public class CategoriesContentListGridAdapter extends
        CategoriesContentListAdapter {
    @SuppressWarnings("unused")
    private static String TAG = CategoriesContentListGridAdapter.class
            .getSimpleName();

    /*
     * Receives clicks on grid cells
     */
    public interface ContentHeaderClickListener {
        void onContentHeaderClick(final ContentHeader contentHeader);
    }

    private ContentHeaderClickListener contentHeaderClickListener;
    private Activity activity;

    public CategoriesContentListGridAdapter(Activity activity,
            ContentHeaderClickListener contentHeaderClickListener,
            ApplicationConfiguration ac,
            CategoryConfiguration categoryConfiguration) {
        super(activity, ac, categoryConfiguration);

        this.activity = activity;
        this.contentHeaderClickListener = contentHeaderClickListener;

    }

    /**
     * The child's content type decides the layout: TwitterFeed rows use the parent's rendering,
     * and every other row reuses or inflates a grid item whose RelativeLayout holds the grid.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if ("TwitterFeed".equals(
                getChild(groupPosition, childPosition).getContentType())) {
            return super.getChildView(groupPosition, childPosition, isLastChild,
                    convertView, parent);
        } else {
            RelativeLayout categoryView;
            if (convertView != null) {
                categoryView = (RelativeLayout) convertView;
            } else {
                categoryView = (RelativeLayout) inflater
                        .inflate(R.layout.category_grid_item, parent, false);
            }

            GridView gridView = (GridView) categoryView
                    .findViewById(R.id.dataGrid);

            Double contentAlpha = 0.0;
            if (categoryConfiguration != null) {
                contentAlpha = categoryConfiguration.getTableCellOpacity();
            }
            int tableCellColor = Utils.getColorValue(ac.getTableCellColor(),
                    contentAlpha);

            CategoryContent category = getGroup(
                    groupPosition);
            ArrayList<ContentHeader> headers = category.getHeaders();

            int itemWidth = 0;
            int itemHeight = 0;
            if (!headers.isEmpty())// check if category is empty
            {
                // render its items
                ContentHeader firstHeader = headers.get(0);
                // All cells are sized from the first header's image size in dp. On tablets both
                // sides grow by 10 percent, e.g. 200 px becomes Math.round(220.0) = 220.
                itemWidth = Utils.dpToScaledPixels(activity,
                        firstHeader.getImageWidth());
                itemHeight = Utils.dpToScaledPixels(activity,
                        firstHeader.getImageHeight());

                if (App.getDeviceFeatures().isTablet()) {
                    itemWidth = (int) Math.round((double) itemWidth * 1.10d);
                    itemHeight = (int) Math.round((double) itemHeight * 1.10d);
                }

                int columnWidth = -10;
                int numColumns = 1;

                try {
                    columnWidth = itemWidth;

                    // Columns are as many whole cells as fit in the parent's width, with at least
                    // 1: a 1080 px parent with 300 px cells gives 3. If itemWidth is 0, the
                    // division throws, the catch swallows it and numColumns stays 1.
                    numColumns = Math.max(1, parent.getWidth() / columnWidth);

                } catch (Exception e) {
                }

                gridView.setNumColumns(numColumns);

                // A title adds 30 dp below the image to each cell's height.
                boolean includeTitle = category.getTitleTextRows() > 0;
                int cellHeight = itemHeight;
                if (includeTitle) {
                    cellHeight += Utils.dpToScaledPixels(activity, 30);
                }

                // Ceiling division: 7 headers in 3 columns gives (7 + 2) / 3 = 3 rows.
                int numRows = (headers.size() + numColumns - 1) / numColumns;

                int neededHeight = numRows * cellHeight;

                int availableHeight;
                // The list view's height is preferred; if that view is not found, the null result
                // throws and the parent's height is used instead.
                try {
                    availableHeight = activity
                            .findViewById(R.id.categoriesListView).getHeight();
                } catch (Exception e) {
                    availableHeight = parent.getHeight();
                }

                // The header image height and, when the header is shown, a 30 dp header bar are
                // taken from the space the grid may fill.
                availableHeight -= Utils.dpToScaledPixels(activity,
                        category.getHeaderImageHeight());

                if (category.isDisplayHeader()) {
                    availableHeight -= Utils.dpToScaledPixels(activity, 30);
                }

                int height;

                // Small hack. Groups with less then 20% empty cells should get
                // the available height
                // or only one group should get the available height.
                if (neededHeight < availableHeight
                        && (getGroupCount() == 1 || availableHeight
                                - neededHeight < neededHeight / 5)) {
                    height = availableHeight;
                } else {
                    height = neededHeight;
                }
                // Cells taller than 1300 px in fewer than 3 rows get a fixed 650 dp height
                // instead. In the rule above, with 1000 px available and 900 needed, the slack of
                // 100 is under 180, so the grid takes 1000. With 600 needed, the slack of 400 is
                // not under 120, so it keeps 600 unless it is the only group.
                if ((itemHeight > 1300) && (numRows < 3)) {
                    height = Utils.dpToScaledPixels(activity, 650);
                }

                gridView.setLayoutParams(new RelativeLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.FILL_PARENT,
                        height));
            }

            // When there are no headers, the grid's layout params are left unchanged and the grid
            // adapter gets a 0 by 0 item size.
            final CategoriesGridAdapter categoriesGridAdapter = new CategoriesGridAdapter(
                    activity, inflater, ac, category, itemWidth, itemHeight);
            gridView.setAdapter(categoriesGridAdapter);

            // Fade the cell on long click
            gridView.setOnItemLongClickListener(
                    new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            final AlphaAnimation alphaAnim = new AlphaAnimation(
                                    1f, 0.3f);
                            alphaAnim.setInterpolator(
                                    new AccelerateInterpolator());
                            alphaAnim.setDuration(1000);

                            view.startAnimation(alphaAnim);

                            // Returning false leaves the long click unconsumed.
                            return false;
                        }
                    });

            // The enter animation runs per cell, with each column and each row delayed by half the
            // animation's duration.
            if (App.enableAnimations) {
                Animation a = AnimationUtils.loadAnimation(activity,
                        R.anim.enter);

                GridLayoutAnimationController controller = new GridLayoutAnimationController(
                        a, .5f, .5f);
                gridView.setLayoutAnimation(controller);
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    final AlphaAnimation alphaAnim = new AlphaAnimation(1f,
                            0.3f);
                    alphaAnim.setInterpolator(new AccelerateInterpolator());
                    alphaAnim.setDuration(1000);

                    view.startAnimation(alphaAnim);
                    // The header is read from the grid adapter at the tapped position, so it
                    // matches the cell that was shown.
                    contentHeaderClickListener
                            .onContentHeaderClick(categoriesGridAdapter.getItem(position));
                }
            });

            return categoryView;
        }
    }

    /**
     * One child per group: the grid holding all of the category's headers.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

}
