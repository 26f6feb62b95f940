/*
 * Shows the comments of one feed 25 at a time, with a tappable footer that loads the next page.
 * onCreate reads Feed_Name and Feed_ID, shows only the loading state, builds the footer and
 * requests the first page. Each request asks YouTubeService.feedComments for 26 comments starting
 * at video_offset. The result goes to doOnSuccess, which appends up to 25 comments to list_comment
 * and keeps the footer only while more than 25 came back, or to doOnFailure, which restores the
 * screen. video_offset, list_comment and the footer's text-or-progress state are shared by the
 * click handler and both result paths. The text-or-progress state also keeps a second page request
 * from starting while one is pending.
 */
package com.garsavo.tubebox.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.callback.CommentCallback;
import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class YTFeedCommentActivity extends BaseActivity {

    private String feed_name, feed_id;
    private TextView tv_no_item;
    private RelativeLayout rl_loading;
    private ListView lv_feeds;
    /**
     * Every comment shown so far, in arrival order; the adapter reads it directly, and it only
     * grows, through doOnSuccess.
     */
    private List<Comment> list_comment;
    private ListViewAdapterComment comment_adapter;
    private YouTubeService service;
    /**
     * 1-based index of the first comment of the page last requested; the value 1 marks the first
     * page, and several branches test for it.
     */
    private int video_offset = 1;
    private View footer_load_view;
    private RelativeLayout rl_load_more;
    private TextView tv_load_more;
    private ProgressBar progress_load_more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tb_youtube_feed);

            feed_name = getIntent().getStringExtra("Feed_Name");
            feed_id = getIntent().getStringExtra("Feed_ID");

            TextView tv_feed_title = (TextView) findViewById(R.id.tv_feed_title);
            tv_feed_title.setText(feed_name);

            TextView tv_guide = (TextView) findViewById(R.id.tv_guide);
            tv_guide.setVisibility(View.GONE);

            lv_feeds = (ListView) findViewById(R.id.lv_feeds);
            tv_no_item = (TextView) findViewById(R.id.tv_no_items);
            rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
            // The list and the empty message stay hidden until the first reply arrives.
            lv_feeds.setVisibility(View.GONE);
            tv_no_item.setVisibility(View.GONE);
            rl_loading.setVisibility(View.VISIBLE);

            /** init footer load more */
            LayoutInflater inflater = LayoutInflater.from(YTFeedCommentActivity.this);
            footer_load_view = inflater.inflate(R.layout.footer_load_more, null);
            rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
            tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
            progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);

            // The placeholder is filled with 25, which is the page size that doOnSuccess shows.
            String strLoad = getResources().getString(R.string.load_n_more).replace("~n~", "25");
            tv_load_more.setText(strLoad);
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);

            rl_load_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is visible only while no next-page request is pending, so taps made
                    // during a load do nothing.
                    if(tv_load_more.getVisibility() == View.VISIBLE){
                        tv_load_more.setVisibility(View.GONE);
                        progress_load_more.setVisibility(View.VISIBLE);

                        // Pages go 1, 26, 51 and so on; if that page fails, doOnFailure moves the
                        // offset back, so the next tap asks for it again.
                        video_offset = video_offset + 25;
                        loadCommentList();
                    }
                }
            });

            // Created before the first request so the first reply has a list to append to.
            list_comment = new ArrayList<Comment>();
            service = new YouTubeService();
            loadCommentList();

        } catch (Exception e) {
            // Any setup error is shown in a message box together with listenerFinish.
            MsgBoxErrorWithListener(e.getMessage(), listenerFinish);
        }
    }

    private void loadCommentList() {
        // one extra item tells whether another page exists
        service.feedComments(feed_id, 26, video_offset, new CommentCallback() {
            @Override
            public void onSuccess(List<Comment> comments) {
                doOnSuccess(comments);
            }

            @Override
            public void onFailure(MBError exception) {
                doOnFailure();
            }
        });
    }

    private void doOnSuccess(List<Comment> comments) {
        rl_loading.setVisibility(View.GONE);
        // A null reply is handled the same way as an empty one.
        if (comments == null || comments.size() == 0) {
            // An empty reply after the first page keeps what is shown and, as the last page, takes
            // the footer away.
            if (video_offset == 1) {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
            } else {
                lv_feeds.removeFooterView(footer_load_view);
            }
        }else {
            tv_no_item.setVisibility(View.GONE);
            lv_feeds.setVisibility(View.VISIBLE);

            // For example, 26 returned means another page exists and the footer stays, while 20
            // returned means this is the last page and the footer goes. The footer is added only
            // on the first page, and before setAdapter below, the order that older Android
            // ListView footers require.
            if(comments.size() <= 25){
                lv_feeds.removeFooterView(footer_load_view);
            }else{
                if(video_offset == 1)
                    lv_feeds.addFooterView(footer_load_view);
            }

            // The 26th comment only signals that another page exists and is never shown, so a
            // reply of 26 appends 25.
            for(int i=0; i < Math.min(25, comments.size()); i++){
                if (list_comment != null) {
                    list_comment.add(comments.get(i));
                }
            }

            // The first page creates and attaches the adapter. Later pages refresh it and turn the
            // footer back to its text, which allows the next tap.
            if (video_offset == 1) {
                comment_adapter = new ListViewAdapterComment(this);
                lv_feeds.setAdapter(comment_adapter);
            }else{
                comment_adapter.notifyDataSetChanged();
                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);
            }
        }
    }

    private void doOnFailure() {
        // A failure on a later page keeps the comments already shown, moves the offset back to
        // that page and makes the load-more text active again.
        if (video_offset == 1) {
            rl_loading.setVisibility(View.GONE);
            tv_no_item.setVisibility(View.VISIBLE);
            lv_feeds.setVisibility(View.GONE);
        } else {
            // For example, a tap that moved the offset from 26 to 51 and then failed puts it back
            // at 26.
            video_offset -= 25;
        }
        // Both branches bring back the footer text so that loading can be tried again.
        tv_load_more.setVisibility(View.VISIBLE);
        progress_load_more.setVisibility(View.GONE);
    }

    public class ListViewAdapterComment extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListViewAdapterComment(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_comment == null ? 0 : list_comment.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewAdapterComment.ListContent holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_comment, null);
                holder = new ListViewAdapterComment.ListContent();
                holder.tv_author_name = (TextView) convertView.findViewById(R.id.tv_author_name);
                holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
                convertView.setTag(holder);
            } else {
                holder = (ListViewAdapterComment.ListContent) convertView.getTag();
            }

            Comment comment = list_comment.get(position);
            // Author name and content are trimmed, so each comment must have both set, or binding
            // the row throws.
            holder.tv_author_name.setText(comment.getAuthorName().trim());
            try {
                // A date that cannot be formatted as "MMM dd, yyyy" leaves the date blank and the
                // rest of the row is still shown.
                holder.tv_date.setText(BaseActivity.FormatDateTime("MMM dd, yyyy", comment.getCreatedAt()));
            } catch (Exception e) {
                holder.tv_date.setText("");
            }
            holder.tv_comment.setText(comment.getContent().trim());

            return convertView;
        }

        private class ListContent {
            TextView tv_author_name;
            TextView tv_date;
            TextView tv_comment;
        }
    }
}
