/*
 * Shows a scrollable list of YouTube videos, playlists or subscriptions chosen by the intent
 * extras, paging videos in steps of 25. onCreate reads the extras, builds the list with an ad
 * header and a load-more footer, and then calls loadVideoList, first running a WebView sign-in
 * when feed_type is 4 and no access token is stored. loadVideoList picks a YouTubeService request
 * from feed_type and, for the account feeds, from the index of feed_name in a string array. Each
 * result lands in doOnSuccess, doOnPlayListSuccess, doOnSubscriptionSuccess or doOnFailure.
 * video_offset, list_video and the flags isOnPlaylist, isOnSubscription and isOverrideKeyBack are
 * shared by these callbacks, the two inner adapters and the Back handling, which returns from an
 * opened playlist or subscription to its parent list.
 */
package com.garsavo.tubebox.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.callback.PlaylistCallback;
import com.garsavo.tubebox.callback.SubscriptionCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.data.Subcription;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.ListViewAdapterVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

/**
 * JavaScript is enabled on the sign-in WebView in onCreate, and this annotation allows that
 * without a lint warning.
 */
@SuppressLint("SetJavaScriptEnabled")
public class YTFeedContentActivity extends BaseActivity{

    private String feed_name, feed_id;
    /**
     * Chooses the request in loadVideoList: 0 to 3 are single-request feeds keyed by feed_id, and
     * 4 is the signed-in account area. Any other value sends no request. It defaults to 0 when the
     * extra is missing.
     */
    private int feed_type = 0;
    /**
     * Holds -1 when the intent has no Folder_ID. Any other value is looked up in DB for the guide
     * text and is handed to ListViewAdapterVideo.
     */
    private int folder_id;
    /**
     * True while the videos of one playlist or subscription are shown. The adapters' item clicks
     * set it and BackButtonPressed clears it. While it is set, Back returns to the parent list and
     * load-more pages the opened item instead of the parent list.
     */
    private boolean isOverrideKeyBack = false;
    private YouTubeService service;
    /**
     * Holds every video shown so far. doOnSuccess appends each page to it and video_adapter reads
     * the same list, so it is cleared only when Back leaves an opened item.
     */
    private List<Video> list_video;
    private List<Playlist> list_playlist;
    private List<Subcription> list_Subscription;
    private ListViewAdapterVideo video_adapter;
    private ListView lv_feeds;
    /**
     * Adapter over a null list, so its count is 0. It is set while an opened item's first page
     * loads, which blanks the list.
     */
    private PlayListAdapter empty_adapter;
    private PlayListAdapter playlist_adapter;
    private SubscriptionAdapter Subscription_adapter;
    private TextView tv_no_item, tv_load_more,tv_guide;
    /**
     * These two flags record which account list (case 5 or 6 in loadVideoList) is the parent, so
     * BackButtonPressed knows which adapter to restore.
     */
    private boolean isOnPlaylist = false;
    private boolean isOnSubscription =false;
    private WebView wv_webview;
    private RelativeLayout rl_loading, rl_load_more;
    private View footer_load_view;
    private ProgressBar progress_load_more;
    /**
     * 1-based start index of the current page. Load-more adds 25, a failure on a later page
     * subtracts 25, and opening an item or pressing Back resets it to 1. Example: pages start at
     * 1, 26 and 51.
     */
    private int video_offset = 1;
    /**
     * IDs of the opened subscription and playlist, read by loadSubscriptionContent and
     * loadPlaylistContent. The subscription one holds the user name taken from the clicked row.
     */
    private String current_subscriptionID = "";
    private String current_playlistID = "";
    private LinearLayout ll_header;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any exception during setup is shown in an error box with listenerFinish instead of
        // ending the app with a crash.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tb_youtube_feed);

            feed_name = getIntent().getStringExtra("Feed_Name");
            feed_id = getIntent().getStringExtra("Feed_ID");
            feed_type = getIntent().getIntExtra("Feed_Type", 0);
            folder_id = getIntent().getIntExtra("Folder_ID",-1);
            wv_webview = (WebView) findViewById(R.id.webView);
            TextView tv_feed_title = (TextView) findViewById(R.id.tv_feed_title);
            tv_feed_title.setText(feed_name);
            tv_guide=(TextView)findViewById(R.id.tv_guide);
            String guide_txt;
            // Without a folder the generic guide text is used. With a folder, its title replaces
            // the ~n~ marker, wrapped in CJK corner brackets.
            if(folder_id<0){
                guide_txt=getString(R.string.click_plus_add);

            }else {
                Folder f = DB.getInstance().getAFolderByFolderID(folder_id);
                guide_txt = getString(R.string.click_plus_add_in);
                guide_txt = guide_txt.replace("~n~", "\u300c"+f.getTitle()+"\u300d");
            }
            tv_guide.setText(guide_txt);
            lv_feeds = (ListView) findViewById(R.id.lv_feeds);
            tv_no_item = (TextView) findViewById(R.id.tv_no_items);
            rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
            //use for waiting content
            empty_adapter = new PlayListAdapter(this, null);
            // Only the loading view shows until the first result arrives; the list and the empty
            // message stay hidden.
            lv_feeds.setVisibility(View.GONE);
            //use for empty list
            tv_no_item.setVisibility(View.GONE);
            tv_no_item.setText(getString(R.string.no_item));
            rl_loading.setVisibility(View.VISIBLE);
            //video load more
            footer_load_view = LayoutInflater.from(this).inflate(R.layout.footer_load_more, null);
            rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
            tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
            progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);
            // The label's number matches the page size of 25 that doOnSuccess shows.
            String strLoad = getResources().getString(R.string.load_n_more).replace("~n~", "25");
            tv_load_more.setText(strLoad);
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);
            rl_load_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a page is loading, because the label stays hidden
                    // until doOnSuccess or doOnFailure shows it again. Without this check,
                    // repeated taps would add 25 to the offset several times.
                    if (tv_load_more.getVisibility() == View.VISIBLE) {
                        tv_load_more.setVisibility(View.GONE);
                        progress_load_more.setVisibility(View.VISIBLE);
                        video_offset += 25;
                        // loadVideoList sends the same request as the first page. When
                        // isOverrideKeyBack is set, it sends the opened playlist or subscription
                        // request instead.
                        loadVideoList();

                    }
                }
            });
            ll_header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.header_listview_for_ad, null);
            // The header is added before any adapter is set, as ListView requires on older Android
            // versions.
            lv_feeds.addHeaderView(ll_header);
            AdMob.initAdView(this);
            ll_header.addView(AdMob.getAdView());
            list_video = new ArrayList<Video>();
            // This one service instance serves every request made in this activity.
            service = new YouTubeService();
            String url = "https://accounts.google.com/o/oauth2/auth";
            String postData = String.format("client_id=%s&redirect_uri=%s&scope=https://gdata.youtube.com&response_type=code&access_type=offline", "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com", "urn:ietf:wg:oauth:2.0:oob");
            // The sign-in page is shown only for the account feeds (type 4) when no access token
            // is stored; otherwise the list loads at once.
            if ((App.getInstance().getConfig().getAndroidAccessToken() == null || App.getInstance().getConfig().getAndroidAccessToken().equals(""))
                    && feed_type == 4) {
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                // Clearing the cookies makes the sign-in page start without an earlier session.
                cookieManager.removeAllCookie();
                wv_webview.setVisibility(View.VISIBLE);
                wv_webview.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
                wv_webview.getSettings().setJavaScriptEnabled(true);
                wv_webview.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        String title = view.getTitle();
                        // Every finished page is checked, and only a page whose title contains
                        // Success ends the sign-in and hides the WebView.
                        if (title != null && title.contains("Success"))
                        {
                            wv_webview.setVisibility(View.GONE);
                            // the authorization code is read from the page title after "<word> <key>="
                            String[] a = title.split(" ");
                            String[] b = a[1].split("=");
                            if (b[1] != null)
                            {
                                // The code is stored in the app config before the exchange request
                                // below is sent.
                                App.getInstance().getConfig().setCodeToken(b[1]);
                                // The list is loaded only after the code has been exchanged for an
                                // access token; a failure shows the empty view.
                                service.getAccessToken(new LinkCallback()
                                {
                                    @Override
                                    public void onSuccess(String userName)
                                    {
                                        loadVideoList();
                                    }
                                    @Override
                                    public void onFailure(MBError error){
                                        Log.d("DEBUG",error.getMessage());
                                        doOnFailure();
                                    }

                                });

                            }
                        }
                    }
                });

            }
            else
            {

                // No sign-in is needed when a token is present or when feed_type is 0 to 3.
                wv_webview.setVisibility(View.GONE);
                loadVideoList();
            }
        }
        catch (Exception e)
        {
            MsgBoxErrorWithListener(e.getMessage(), listenerFinish);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // nextInt(100) gives 0 to 99, and 90 of those 100 values start the ads, so about nine
        // starts in ten show them.
        if (new Random().nextInt(100) < 90)
            AdMob.startAdmob();
    }

    /**
     * Sends the request for the current page chosen by feed_type. Each video request asks for 26
     * items from video_offset, and at most 25 are shown. The 26th item only tells doOnSuccess
     * whether another page exists.
     */
    private void loadVideoList()
    {
        switch (feed_type)
        {
            // Cases 0 to 3 differ only in the service method. Each one passes feed_id and routes
            // the result to doOnSuccess or doOnFailure.
            case 0:
                service.feed(feed_id, 26, video_offset, new FeedCallback()
                {

                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;
            case 1:
                service.feedCategory(feed_id, 26, video_offset,
                        new FeedCallback()
                        {
                            @Override
                            public void onSuccess(List<Video> list)
                            {
                                doOnSuccess(list);
                            }

                            @Override
                            public void onFailure(MBError exception)
                            {
                                doOnFailure();
                            }
                        });
                break;
            case 2:
                service.feedRelated(feed_id, 26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;
            case 3:
                service.feedUserUploads(feed_id, 26, video_offset,
                        new FeedCallback()
                        {
                            @Override
                            public void onSuccess(List<Video> list)
                            {
                                doOnSuccess(list);
                            }
                            @Override
                            public void onFailure(MBError exception)
                            {
                                doOnFailure();
                            }
                        });
                break;
            case 4:
                // The token is checked before each account request; a failure is handled like a
                // failed page.
                service.CheckTokenActive(new LinkCallback(){
                    @Override
                    public void onSuccess(){
                        // The account item is found by matching feed_name with the entries of
                        // list_myaccount_name, and its index picks the case below. If no entry
                        // matches, chosenActivity stays -1, no case applies and no request is
                        // sent.
                        String[] categories = getResources().getStringArray(R.array.list_myaccount_name);
                        int chosenActivity=-1;
                        for(int i=0;i<categories.length;i++){
                            if(feed_name.equals(categories[i])){
                               chosenActivity=i;
                               break;
                            }
                        }
                        switch (chosenActivity)
                        {
                            case 0:
                                service.getFavourite(26, video_offset, new FeedCallback()
                                {
                                    @Override
                                    public void onSuccess(List<Video> list)
                                    {
                                        doOnSuccess(list);
                                    }
                                    @Override
                                    public void onFailure(MBError exception)
                                    {
                                        doOnFailure();
                                    }
                                });
                                break;
                            case 1:
                                service.getWatchLater(26, video_offset, new FeedCallback()
                                {
                                    @Override
                                    public void onSuccess(List<Video> list)
                                    {
                                        doOnSuccess(list);
                                    }
                                    @Override
                                    public void onFailure(MBError exception)
                                    {
                                        doOnFailure();
                                    }
                                });
                                break;
                            case 2:
                                service.getWatchedHistory(26, video_offset, new FeedCallback() {
                                    @Override
                                    public void onSuccess(List<Video> list) {
                                        doOnSuccess(list);
                                    }

                                    @Override
                                    public void onFailure(MBError exception) {
                                        doOnFailure();
                                    }
                                });
                                break;
                            case 3:
                                service.getRecommendVideo(26, video_offset, new FeedCallback() {
                                    @Override
                                    public void onSuccess(List<Video> list) {
                                        doOnSuccess(list);
                                    }
                                    @Override
                                    public void onFailure(MBError exception) {
                                        doOnFailure();
                                    }
                                });
                            break;
                            case 4:
                                service.getUploadVideo(26, video_offset, new FeedCallback() {
                                    @Override
                                    public void onSuccess(List<Video> list) {
                                        doOnSuccess(list);
                                    }
                                    @Override
                                    public void onFailure(MBError exception) {
                                        doOnFailure();
                                    }
                                });
                            break;
                            case 5:
                                // Marks the playlist list as the parent for Back. When a playlist
                                // is already open, load-more pages its videos instead of asking
                                // for the playlists again.
                                isOnPlaylist=true;
                                isOnSubscription=false;
                                if(isOverrideKeyBack){
                                  loadPlaylistContent();
                                }else
                                service.getUserPlaylists(new PlaylistCallback() {
                                    @Override
                                    public void onSuccess(List<Playlist> list) {
                                        doOnPlayListSuccess(list);
                                    }
                                    @Override
                                    public void onFailure(MBError exception) {
                                        doOnFailure();
                                    }
                                });
                            break;
                            case 6:
                                // Marks the subscription list as the parent for Back. When a
                                // subscription is already open, load-more pages its videos instead
                                // of reloading the subscriptions.
                                isOnSubscription=true;
                                isOnPlaylist=false;
                                if(isOverrideKeyBack){
                                    loadSubscriptionContent();
                                }else
                                    service.getSubcriptions(new SubscriptionCallback() {
                                        @Override
                                        public void onSuccess(List<Subcription> list) {
                                            doOnSubscriptionSuccess(list);
                                        }
                                        @Override
                                        public void onFailure(MBError exception) {
                                            doOnFailure();
                                        }
                                    });
                            break;
                            case 7:
                                service.getNewSubcriptionsVideo(26, video_offset, new FeedCallback() {
                                    @Override
                                    public void onSuccess(List<Video> list) {
                                        doOnSuccess(list);
                                    }
                                    @Override
                                    public void onFailure(MBError exception) {
                                        doOnFailure();
                                    }
                                });
                            break;
                        }
                    }
                    @Override
                    public void onFailure(MBError error){
                        Log.d("DEBUG",error.getMessage());
                        doOnFailure();
                    }
                });
            break;
        }
    }

    /**
     * Shows one page of videos. An empty result shows the empty view on the first page (offset
     * 1); on later pages it keeps what is already shown and removes the footer, as the last page.
     */
    private void doOnSuccess(List<Video> list)
    {
        rl_loading.setVisibility(View.GONE);
        if (list == null || list.size() == 0)
        {
            if (video_offset == 1)
            {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
                tv_guide.setVisibility(View.GONE);
            }
            else
            {
                lv_feeds.removeFooterView(footer_load_view);
            }
        }
        else
        {
            tv_no_item.setVisibility(View.GONE);
            lv_feeds.setVisibility(View.VISIBLE);
            tv_guide.setVisibility(View.VISIBLE);
            // More than 25 items means the extra 26th came back, so another page exists. Example:
            // 26 items on page 1 add the footer and show 25, while 25 or fewer remove the footer.
            if (list.size() <= 25)
            {
                lv_feeds.removeFooterView(footer_load_view);
            }
            else
            {
                // The footer is added only on the first page, before setAdapter below, so it is
                // added once, in the order ListView accepts. Later pages keep it.
                if (video_offset == 1)
                {
                    lv_feeds.addFooterView(footer_load_view);
                }
            }
            // At most 25 items are appended, so the extra item is never shown from this page.
            for (int i = 0; i < Math.min(25, list.size()); i++)
            {
                if (list_video != null)
                {
                    list_video.add(list.get(i));
                }
            }
            // A first page gets a new adapter over list_video. Later pages only notify the
            // adapter, because the list was appended in place, and they restore the load-more
            // label.
            if (video_offset == 1)
            {
                video_adapter = new ListViewAdapterVideo(this, list_video,folder_id);
                lv_feeds.setAdapter(video_adapter);
            }
            else
            {
                video_adapter.notifyDataSetChanged();
                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Appends the account's playlists to list_playlist, creating the list on first use, and shows
     * them through a new PlayListAdapter. Unlike videos, there is no 25-item cut or footer. An
     * empty result shows the empty view only when video_offset is 1; otherwise it only hides the
     * loading view.
     */
    private void doOnPlayListSuccess(List<Playlist> list) {
        rl_loading.setVisibility(View.GONE);
        tv_guide.setVisibility(View.GONE);//Toi reuse luon, no dang do tren string Click + de bo sung ko phu hop luc nay.
        if(list_playlist==null) list_playlist= new ArrayList<Playlist>();
        if (list == null || list.size() == 0)
        {
            if (video_offset == 1)
            {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
            }
        }
        else
        {
            tv_no_item.setVisibility(View.GONE);
            lv_feeds.setVisibility(View.VISIBLE);
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);
            for(int i=0;i<list.size();i++){
                if(list_playlist!=null){
                    list_playlist.add(list.get(i));
                }
            }
            playlist_adapter = new PlayListAdapter(this, list_playlist);
            lv_feeds.setAdapter(playlist_adapter);
        }
    }

    /**
     * Works like doOnPlayListSuccess for subscriptions: it appends to list_Subscription, created
     * on first use, and shows a new SubscriptionAdapter.
     */
    private void doOnSubscriptionSuccess(List<Subcription> list) {
        rl_loading.setVisibility(View.GONE);
        tv_guide.setVisibility(View.GONE);
        if(list_Subscription==null) list_Subscription= new ArrayList<Subcription>();
        if (list == null || list.size() == 0)
        {
            if (video_offset == 1)
            {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
            }
        }
        else
        {
            tv_no_item.setVisibility(View.GONE);
            lv_feeds.setVisibility(View.VISIBLE);
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);
            for(int i=0;i<list.size();i++){
                if(list_Subscription!=null){
                    list_Subscription.add(list.get(i));
                }
            }
            Subscription_adapter = new SubscriptionAdapter(this, list_Subscription);
            lv_feeds.setAdapter(Subscription_adapter);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back while an opened playlist or subscription is shown returns to the parent list. The
        // key is consumed, so the activity stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isOverrideKeyBack)
        {  Log.i("test keyback","onBackPressed onKeyDown Override");
            BackButtonPressed();
            return true;
        } else{
            // Any other key goes to the default handling; the flags are reset only for Back,
            // because Back here leaves the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                isOnPlaylist = false;//user exit site , so reset value
                isOnSubscription=false;
            }
            Log.i("test keyback", "onKeyDown Override");
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns from an opened item's videos to the parent list. The old playlist or subscription
     * adapter still holds its list, so no request is needed. The offset goes back to 1 and the
     * footer is removed.
     */
    public void BackButtonPressed()
    {
        Log.i("test keyback","onBackPressed Override");
        isOverrideKeyBack = false;
        video_offset = 1;
        tv_no_item.setVisibility(View.GONE);
        lv_feeds.setVisibility(View.VISIBLE);
        tv_guide.setVisibility(View.GONE);
        if(isOnPlaylist){
            lv_feeds.setAdapter(playlist_adapter);
            lv_feeds.removeFooterView(footer_load_view);
            // list_video is cleared because doOnSuccess appends to it. Without this, the next
            // opened item would start with the previous item's videos.
            if (list_video != null)
                list_video.clear();
        }
        else if(isOnSubscription){
            lv_feeds.setAdapter(Subscription_adapter);
            lv_feeds.removeFooterView(footer_load_view);
            if(list_video!=null)
                list_video.clear();
        }
        else if (wv_webview.getVisibility() == View.VISIBLE)
        {
            wv_webview.setVisibility(View.GONE);
        }

    }

    /**
     * A failure on the first page shows the empty message; on later pages it moves the offset back
     * to the failed page and resets the footer so the user can try again.
     */
    private void doOnFailure()
    {
        if (video_offset == 1)
        {
            rl_loading.setVisibility(View.GONE);
            tv_no_item.setVisibility(View.VISIBLE);
            lv_feeds.setVisibility(View.GONE);
        }
        else
        {
            // Moves back one page: from 26 the offset returns to 1, so the next tap on load-more
            // asks for 26 again.
            video_offset -= 25;
        }
        // The label is shown again in both branches, so a later tap passes the visibility check in
        // the footer's click listener.
        tv_load_more.setVisibility(View.VISIBLE);
        progress_load_more.setVisibility(View.GONE);
    }

    /**
     * Lists playlist titles, and a row click opens that playlist's videos in the same ListView. A
     * null list gives a count of 0, which empty_adapter relies on.
     */
    private class PlayListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<Playlist>PlaylistArray;

        public PlayListAdapter(Context context, List<Playlist> list)
        {
            mInflater = LayoutInflater.from(context);
            PlaylistArray = list;
        }
        @Override
        public int getCount()
        {
            return (PlaylistArray != null ? PlaylistArray.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListContent holder;

            // ListView reuses rows. A new view gets its holder stored as the tag and a recycled
            // view reads it back, so the findViewById lookups run once per view.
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

            holder.tv_title_album.setText(PlaylistArray.get(position).getTitle());
            holder.imv_album.setPadding(5, 5, 5, 5);

            // The listener is set on every bind, so it captures the row's current position rather
            // than the position the recycled view had before.
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set and the blank adapter is shown before loading, so Back and
                    // load-more act on the opened playlist. The offset is reset so that
                    // doOnSuccess builds a new adapter for the first page.
                    isOverrideKeyBack = true;
                    lv_feeds.setAdapter(empty_adapter);
                    rl_loading.setVisibility(View.VISIBLE);
                    video_offset = 1;
                    current_playlistID = PlaylistArray.get(position).getId();
                    loadPlaylistContent();
                }
            });
            return convertView;
        }
        private class ListContent
        {
            LinearLayout ll_item;
            TextView tv_title_album;
            ImageView imv_album;
        }
    }

    /**
     * Uses the same row reuse and click handling as PlayListAdapter, for subscriptions. Each row's
     * VideoThumbView is filled from the subscription's link and id.
     */
    private class SubscriptionAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<Subcription>SubscriptionArray;

        public SubscriptionAdapter(Context context, List<Subcription> list)
        {
            mInflater = LayoutInflater.from(context);
            SubscriptionArray = list;
        }
        @Override
        public int getCount()
        {
            return (SubscriptionArray != null ? SubscriptionArray.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListContent holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_subscription_view, null);

                holder = new ListContent();
                holder.videothumview=(VideoThumbView)convertView.findViewById(R.id.imthumb_image);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                // The thumbnail view is made visible once, when the row is created.
                holder.videothumview.setVisibility(View.VISIBLE);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);

                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }

            holder.tv_title_album.setText(SubscriptionArray.get(position).getmUserName());
            holder.tv_title_album.setPadding(15,0,0,0);
            holder.videothumview.load(SubscriptionArray.get(position).getmLink(),SubscriptionArray.get(position).getmId());
            holder.videothumview.setPadding(0,0,0,0);

            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isOverrideKeyBack = true;
                    lv_feeds.setAdapter(empty_adapter);
                    rl_loading.setVisibility(View.VISIBLE);
                    video_offset = 1;
                    // The user name, not getmId, is what loadSubscriptionContent sends as the
                    // subscription key.
                    current_subscriptionID = SubscriptionArray.get(position).getmUserName();
                    loadSubscriptionContent();
                }
            });
            return convertView;
        }
        private class ListContent
        {
            VideoThumbView videothumview;
            LinearLayout ll_item;
            TextView tv_title_album;
        }


    }
    /**
     * Requests 26 videos of current_playlistID from video_offset. The loading view is hidden in
     * both paths because doOnFailure hides it only on the first page.
     */
    private void loadPlaylistContent() {
        service.getSinglePlayListContent(26, video_offset, current_playlistID, new FeedCallback()
        {
            @Override
            public void onSuccess(List<Video> list)
            {
                rl_loading.setVisibility(View.GONE);
                doOnSuccess(list);

            }

            @Override
            public void onFailure(MBError exception)
            {
                rl_loading.setVisibility(View.GONE);
                doOnFailure();
            }
        });
    }
    /**
     * Works like loadPlaylistContent, but requests the videos of current_subscriptionID.
     */
    private void loadSubscriptionContent() {
        service.getSubcriptionsContent(current_subscriptionID, 26, video_offset, new FeedCallback() {
            @Override
            public void onSuccess(List<Video> list) {
                rl_loading.setVisibility(View.GONE);
                doOnSuccess(list);
            }

            @Override
            public void onFailure(MBError exception) {
                rl_loading.setVisibility(View.GONE);
                doOnFailure();
            }
        });
    }


}
