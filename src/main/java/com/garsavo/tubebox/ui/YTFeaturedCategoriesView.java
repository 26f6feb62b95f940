/*
 * Builds a list of named entries, picked from string-array resources by a type code, and opens a
 * feed screen for the entry the user taps. The constructor inflates the layout, loads a parallel
 * pair of name and ID arrays for the type (plus icons for type 4) and then attaches the inner
 * adapter. That adapter reads the outer arrays and the type at draw time. Its click handler passes
 * the tapped entry's name, ID, the type and the activity's folder_id to YTFeedContentActivity
 * through startActivityForResult. If an exception is thrown before the layout is inflated, getView
 * returns null.
 */
package com.garsavo.tubebox.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;

public class YTFeaturedCategoriesView {

    private View view;
    private YouTubeActivity activity;

    private ListView mListView;
    /**
     * Parallel arrays in which one position gives both the shown name and the ID sent on tap; the
     * adapter indexes both with the list position.
     */
    private String[] mCategories, mCategoriesID;
    /**
     * Set only for type 4, with one drawable per my-account entry, so it must have at least as
     * many entries as list_myaccount_name or binding a row throws.
     */
    private int[] mCategoriesIcon;
    /**
     * Any value other than 0, 1 or 4 loads the featured arrays but keeps its own value, and that
     * value is what gets sent as Feed_Type.
     */
    private int feed_type = 0;
    /**
     * Request code given to startActivityForResult when an entry is opened.
     */
    static final int REQUEST_CODE_FEED = 0;

    public YTFeaturedCategoriesView(YouTubeActivity main, int typeYT) {
        try {
            activity = main;
            feed_type = typeYT;

            LayoutInflater log_inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = log_inflater.inflate(R.layout.yt_category_view, null, false);
            // A clickable view consumes touch events itself.
            view.setClickable(true);

            // 0: featured, 1: categories, 4: my account
            switch (feed_type) {
                case 0:
                    mCategories = activity.getResources().getStringArray(R.array.list_featured_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_featured_id);
                    break;
                case 1:
                    mCategories = activity.getResources().getStringArray(R.array.list_categories_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_categories_id);
                    break;
                case 4:
                    mCategories = activity.getResources().getStringArray(R.array.list_myaccount_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_myaccount_id);
                    mCategoriesIcon = new int[]{R.drawable.ic_favorite, R.drawable.ic_watch_later,
                            R.drawable.ic_history, R.drawable.ic_recommend, R.drawable.ic_uploads,
                            R.drawable.ic_subcript,
                            R.drawable.ic_newsub, R.drawable.ic_newsub
                    };
                    break;
                // For example, type 2 or 3 ends up here and shows the featured list.
                default:
                    mCategories = activity.getResources().getStringArray(R.array.list_featured_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_featured_id);
                    break;
            }

            mListView = (ListView) view.findViewById(R.id.yt_category_view);
            // The adapter reads this instance's arrays, so they have to be loaded by the switch
            // above before it is attached.
            mListView.setAdapter(new CategoryListAdapter(activity));

        } catch (Exception e) {
            // The exception message is shown, and the view stays in whatever state it reached.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public View getView() {
        return view;
    }

    private class CategoryListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CategoryListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Zero rows when no name array was loaded.
            return mCategories != null ? mCategories.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click handler relies on the captured position, not on
            // this value.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row carries its child views in its tag, so findViewById runs only once
            // for each inflated row.
            ListContent holder;
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.item_textview_image, null);

                holder = new ListContent();
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.imv_album = (ImageView) convertView.findViewById(R.id.imv_album);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);

                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }

            holder.tv_title_album.setText(mCategories[position]);
            holder.imv_album.setPadding(5, 5, 5, 5);
            // Type 4 shows a separate icon for each position, and every other type shows the same
            // album icon.
            if (feed_type == 4) {
                holder.imv_album.setImageResource(mCategoriesIcon[position]);
            } else {
                holder.imv_album.setImageResource(R.drawable.ic_album);
            }

            // The listener is replaced on every bind, so a recycled row opens the entry at its
            // current position and not at the one it was first built for.
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentFeed = new Intent(activity, YTFeedContentActivity.class);
                    intentFeed.putExtra("Feed_Name", mCategories[position]);
                    intentFeed.putExtra("Feed_ID", mCategoriesID[position]);
                    intentFeed.putExtra("Feed_Type", feed_type);
                    // folder_id is read from the activity at tap time, not when the view is built.
                    intentFeed.putExtra("Folder_ID", activity.folder_id);
                    activity.startActivityForResult(intentFeed, REQUEST_CODE_FEED);
                }
            });

            return convertView;
        }

        private class ListContent {
            LinearLayout ll_item;
            ImageView imv_album;
            TextView tv_title_album;

        }
    }
}
