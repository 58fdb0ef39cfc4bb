/*
 * Phone version of the tool list: it shows bookmarks, notes, documents or passkeys in a list
 * styled from the application configuration, under a header inside the layout. onResume builds the
 * list through initUI once a configuration exists, and later resumes only refresh the adapter. The
 * options menu comes from a menu resource. Add is removed when the adapter cannot add, and delete
 * is enabled only while entries are selected. Both items route through onMenuItemSelected to the
 * adapter the list holds, and delete asks for confirmation first.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.ui.adapter.BookmarksListAdapter;
import com.talreria.core.ui.adapter.FilesListAdapter;
import com.talreria.core.ui.adapter.NotesListAdapter;
import com.talreria.core.ui.adapter.PasskeysListAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class ToolsActivity extends BaseAppActivity {
    /**
     * Intent extra naming the tool. It keys the briefcase items and selects the adapter, and
     * Bookmarks is used when it is absent.
     */
    public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tools_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until initUI binds an adapter, so resumes keep retrying the build. Once an adapter
        // exists, resumes only refresh its data.
        if (adapter == null) {
            ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
            if (applicationConfiguration != null) {
                initUI(applicationConfiguration);
            }
        } else {
            adapter.update();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void initUI(ApplicationConfiguration appConfig) {

        // If the briefcase items lack the action, the title lookup throws before any adapter is
        // made, and the catch only logs it.
        try {
            RelativeLayout layout = ((RelativeLayout)findViewById(R.id.headerContainer));
            // The header, shown here, is painted with the navigation bar drawable from the
            // configuration.
            layout.setVisibility(View.VISIBLE);
            layout.setBackground(getNavigationBarDrawable(appConfig));

            
            String action = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
            if (action == null) {
                action = "Bookmarks";
            }

            ((TextView)findViewById(R.id.toolsTitle)).setText(appConfig.getBriefcaseItems().get(action).getTitle());
            
            // An action that is a briefcase key but none of the four names leaves the adapter
            // null. The list is then bound with no adapter and shows its empty view.
            if (action.equals("Bookmarks")) {
                adapter = new BookmarksListAdapter(this);
            } else
            if (action.equals("Notes")) {
                adapter = new NotesListAdapter(this);
            } else
            if (action.equals("Documents")) {
                adapter = new FilesListAdapter(this);
            } else
            if (action.equals("Passkeys")) {
                adapter = new PasskeysListAdapter(this);
            }

            initContentListUI(appConfig, appConfig.getBriefcaseItems().get(action).getBackgroundImageSrc());
        } catch (Exception e) {
            Log.e("bug", "init activity", e);
        }
    }

    private void initContentListUI(final ApplicationConfiguration appConfig, String backgroundImageSrc) {
        final ListView contentListView = (ListView) findViewById(R.id.contentListView);

        int bgColor = Utils.getColorValue(appConfig.getTableCellColor());
        // The cache hint matches the solid background so rows fading at the scroll edges blend in.
        // It becomes transparent once an image background is applied.
        contentListView.setCacheColorHint(bgColor);
        contentListView.setBackgroundColor(bgColor);
        PaintDrawable selector = new PaintDrawable(getResources().getColor(R.color.selector_color));
        contentListView.setSelector(selector);
        contentListView.setAdapter(adapter);
        contentListView.setOnItemClickListener(adapter);

        final TextView emptyView = (TextView)findViewById(R.id.empty);
        emptyView.setTextColor(Utils.getColorValue(appConfig.getTableTextPrimaryColor()));
        Typeface typeface = Utils.getTypeface(this, appConfig.getTableCellPrimaryFontName());
        if (typeface != null) {
            emptyView.setTypeface(typeface);
        }
        // Zero means no size is configured, so the layout's text size is kept.
        if (appConfig.getTableCellPrimaryFontPoints() != 0) {
            emptyView.setTextSize((float) appConfig.getTableCellPrimaryFontPoints());
        }

        emptyView.setBackgroundColor(bgColor);
        // The list shows this view instead of its rows while the adapter is empty or null.
        contentListView.setEmptyView(emptyView);

        if (backgroundImageSrc != null && backgroundImageSrc.length() > 0) {
            // Both callbacks apply the same drawable. action posts that work to the UI thread,
            // while fastAction sets the views directly and so relies on being called on it.
            Utils.setDrawable(backgroundImageSrc, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {
                @Override
                public void action(final Drawable d) {
                    Utils.disableThreadPolicy();
                    ToolsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            contentListView.setBackgroundDrawable(d);
                            contentListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
                            emptyView.setBackgroundDrawable(d);
                        }
                    });

                }

                @Override
                public void fastAction(Drawable d) {
                    contentListView.setBackgroundDrawable(d);
                    contentListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
                    emptyView.setBackgroundDrawable(d);
                }
            });
        }
    }

    /**
     * Adapter shared by onResume, initUI, the menu callbacks and subclasses; it is null until
     * initUI binds one.
     */
    protected ToolsAdapter adapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tools, menu);

        ToolsAdapter listAdapter = (ToolsAdapter) ((ListView) findViewById(R.id.contentListView)).getAdapter();
        // The add item is dropped when the list has no adapter or the adapter cannot add entries.
        if (listAdapter == null || !listAdapter.isAddingPossible()) {
            menu.removeItem(R.id.add_menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The delete item is reset each time the menu is prepared and is enabled only while at
        // least one entry is selected.
        menu.findItem(R.id.delete_menu).setEnabled(adapter != null && adapter.getSelectedCount() != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemSelected(item.getItemId());
    }

    protected boolean onMenuItemSelected(int itemId) {

        // Reads back the adapter bound to the list, which is the one initUI set.
        final ToolsAdapter adapter = (ToolsAdapter) ((ListView) findViewById(R.id.contentListView)).getAdapter();

        if (itemId == R.id.add_menu) {
            adapter.addNew();
            return true;
        } else
        if (itemId == R.id.delete_menu) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // With one entry selected, the message names it; otherwise it gives the count, so two
            // selected entries give the plural message with 2. The dialog is not cancelable, so
            // only yes or no closes it.
            builder.setMessage(adapter.getSelectedCount() == 1 ? getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName()) :
                                              getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount())).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            adapter.removeSelectedEntries();
                            ToolsActivity.this.getApplicationConfiguration(true);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        // Other item ids are reported as unhandled.
        return false;
    }
}
