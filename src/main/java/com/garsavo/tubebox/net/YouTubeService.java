/*
 * Wraps the YouTube GData feeds in callback methods: each public method builds a feed URL and
 * query, launches an asynchronous request, parses the XML answer into Video, Playlist, Subcription
 * or Comment lists through XMLDataParser, and passes the list or an MBError to the caller's
 * callback. Public feeds go through YouTubeRequest with an argument list and a cache time of 3600,
 * while the signed-in account feeds go through HtmlRequest with isOath set and a cache time of
 * 600. Sort order, region and the OAuth tokens with their expiry all live in the shared App
 * configuration. getAccessToken exchanges a stored authorization code and then fetches the
 * username, while CheckTokenActive refreshes the access token only after the stored expiry has
 * passed.
 */
package com.garsavo.tubebox.net;

import android.os.AsyncTask;
import android.util.Log;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.callback.CommentCallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.callback.PlaylistCallback;
import com.garsavo.tubebox.callback.SubscriptionCallback;
import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.data.Subcription;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.data.XMLDataParser;
import com.garsavo.tubebox.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no per-instance state, so one instance can serve every caller; all results come back
 * asynchronously through the callbacks, never as return values.
 */
public class YouTubeService {
    static final String TAG = "YouTubeService";

    /**
     * Searches public videos for keyword, returning one page of maxResult entries starting at
     * position start through cb.onSuccess, or an MBError through cb.onFailure.
     */
    public void search(String keyword, int maxResult, int start, final FeedCallback cb) {

        OrderedArgList args = new OrderedArgList();

        args.put("start-index", start);
        args.put("max-results", maxResult);
        args.put("safeSearch", "none");
        args.put("q", keyword);
        args.put("v", "2");

        // A sort setting of "relevance" adds no orderby argument. Any other value, including null
        // (which is not equal to "relevance"), is sent as orderby.
        String sortBy = App.getInstance().getConfig().getSortBy();
        if (!"relevance".equals(sortBy)) {
            args.put("orderby", sortBy);
        }

        // YouTubeRequest hands onSuccess an already parsed Document, so unlike the HtmlRequest
        // methods below there is no getDomElement step here.
        YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                // The base class's failure handling runs before the error is forwarded, and a null
                // cb simply drops the result.
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("http://gdata.youtube.com/feeds/api/videos");
        req.setCacheEnabled(true);
        // Public search results share the 3600 cache time with the other public feeds, against 600
        // for the signed-in account feeds.
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Lists the signed-in account's playlists; the page is fixed rather than taken from arguments.
     */
    public void getUserPlaylists(final PlaylistCallback pcb) {
        try {


            // HtmlRequest returns the raw response text, so each of these handlers builds the DOM
            // itself before calling the matching XMLDataParser method.
            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    // Writes the whole response body to the log under the tag "test"; the same
                    // happens in every HtmlRequest handler below except findLink.
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Playlist> parseList = XMLDataParser.parsePlayList(doc);

                    if (pcb != null) {
                            pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            // isOath marks the request as one made for the signed-in account, which every
            // users/default feed in this class needs.
            req.isOath = true;
            // Always asks for start-index 1 and max-results 50, so at most the first 50 playlists
            // arrive in one call and there is no way to page further.
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/playlists?v=2&start-index=%d&max-results=%d", 1, 50);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            // An exception raised while building or launching the request is printed and swallowed
            // here; it is not passed to pcb.
            e.printStackTrace();

        }
    }


    /**
     * Lists the videos of one playlist, paged by start and maxResult; the same video parser as the
     * other feeds turns the entries into Video objects.
     */
    public void getSinglePlayListContent(int maxResult, int start, String playListID, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            // Format arguments go in the order playListID, start, maxResult. For example, ID
            // "PL1", start 26 and maxResult 25 give the path playlists/PL1 with start-index=26 and
            // max-results=25. The ID is inserted as given, without escaping.
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/playlists/%s?v=2&start-index=%d&max-results=%d", playListID, start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches the signed-in account's watch-later list, one page per call.
     */
    public void getWatchLater(int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            // Note the argument order: start fills start-index first and maxResult fills
            // max-results second, which is the reverse of the method's parameter order.
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/watch_later?v=2&start-index=%d&max-results=%d", start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches the signed-in account's watch history, paged the same way as the watch-later list.
     */
    public void getWatchedHistory(int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/watch_history?v=2&start-index=%d&max-results=%d", start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches the recommendations for the signed-in account, one page per call.
     */
    public void getRecommendVideo(int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            // The cache time of 600 applies here as well, so repeat calls within that window can
            // be answered from cache.
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/recommendations?v=2&start-index=%d&max-results=%d", start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Lists the channels the signed-in account subscribes to, parsed with parseSubcription rather
     * than the video parser.
     */
    public void getSubcriptions(final SubscriptionCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Subcription> parseList = XMLDataParser.parseSubcription(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            // Like the playlist call, this is pinned to the first 50 entries, starting at index 1.
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/subscriptions?v=2&start-index=%d&max-results=%d", 1, 50);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches uploads from the given user for browsing a subscription, sent with isOath even
     * though the user is named explicitly.
     */
    public void getSubcriptionsContent(String user, int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            // user is placed in the path as given, without escaping, ahead of start and maxResult.
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/%s/uploads?v=2&start-index=%d&max-results=%d", user, start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches the combined feed of new videos from the signed-in account's subscriptions.
     */
    public void getNewSubcriptionsVideo(int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/newsubscriptionvideos?v=2&start-index=%d&max-results=%d", start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches the signed-in account's favorites, one page per call.
     */
    public void getFavourite(int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/favorites?v=2&start-index=%d&max-results=%d", start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Fetches the signed-in account's own uploads. feedUserUploads below reads the same kind of
     * list for a named user through the public request path with a longer cache time.
     */
    public void getUploadVideo(int maxResult, int start, final FeedCallback pcb) {
        try {


            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);


                    Document doc = XMLDataParser.getDomElement(xml); // getting DOM element
                    List<Video> parseList = XMLDataParser.parseVideoList(doc);

                    if (pcb != null) {
                        pcb.onSuccess(parseList);
                    }
                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (pcb != null) {
                        pcb.onFailure(error);
                    }
                }
            };
            req.isOath = true;
            String youtubeFeedURL = String.format("https://gdata.youtube.com/feeds/api/users/default/uploads?v=2&start-index=%d&max-results=%d", start, maxResult);
            req.setURL(youtubeFeedURL);
            req.setCacheEnabled(true);
            req.setCacheTime(600);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Makes sure the stored access token is usable before callback runs. While it is still valid
     * the callback is called at once on the calling thread; otherwise it is called later from
     * RefreshToken.onPostExecute.
     */
    public void CheckTokenActive(LinkCallback callback) {
        long exptime = App.getInstance().getConfig().getExpiredTimeToken();
        long nowTime = System.currentTimeMillis();
        Log.d("Now", "" + nowTime);
        Log.d("Expired", "" + exptime);

        // Both values are epoch milliseconds. For example, an expiry of 1000 with a current time
        // of 1001 triggers a refresh, while a time equal to the expiry still counts as valid.
        if (nowTime > exptime) {
            RefreshToken asyncRefreshToken = new RefreshToken();
            // Runs on the AsyncTask executor; the callback receives onSuccess() or MBError(1) once
            // the refresh finishes.
            asyncRefreshToken.execute(callback);
        } else {
            // The no-argument onSuccess is the same signal RefreshToken sends after a successful
            // refresh, so callers cannot tell the two paths apart.
            callback.onSuccess();
        }
    }

    /**
     * Fetches a named standard feed such as a chart, scoped to the configured region when there is
     * one.
     */
    public void feed(String feed, int maxResult, int start, final FeedCallback cb) {

        OrderedArgList args = new OrderedArgList();

        args.put("start-index", start);
        args.put("max-results", maxResult);
        args.put("v", "2");
        String url = "";
        String region = App.getInstance().getConfig().getRegion();
        // A null, empty or "www" region means no regional scope; both of the first two branches
        // build the same URL.
        if (region == null || region.length() <= 0) {
            url = String.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s", feed);
        } else if ("www".equals(region)) {
            url = String.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s", feed);
        } else {
            // The region becomes a path segment before the feed name. For example, region "GB"
            // with feed "x" gives standardfeeds/GB/x.
            url = String.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s/%s", region, feed);

        }

        YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL(url);
        req.setCacheEnabled(true);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Lists public videos in one category, applying the same sort rule as search plus an optional
     * region argument.
     */
    public void feedCategory(String category, int maxResult, int start, final FeedCallback cb) {

        OrderedArgList args = new OrderedArgList();

        args.put("start-index", start);
        args.put("max-results", maxResult);
        args.put("category", category);
        args.put("v", "2");

        String sortBy = App.getInstance().getConfig().getSortBy();
        if (!"relevance".equals(sortBy)) {
            args.put("orderby", sortBy);
        }

        String region = App.getInstance().getConfig().getRegion();
        // Here the region is a query argument rather than a path segment as in feed; it is sent
        // only when it is non-empty and not "www".
        if (region != null && region.length() > 0) {
            if (!"www".equals(region)) {
                args.put("region", region);
            }
        }

        YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        // Unlike search, this request uses https while querying the same videos endpoint.
        req.setURL("https://gdata.youtube.com/feeds/api/videos");
        req.setCacheEnabled(true);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Fetches videos related to the video with the given id; no sort or region setting is applied.
     */
    public void feedRelated(String id, int maxResult, int start, final FeedCallback cb) {

        OrderedArgList args = new OrderedArgList();

        args.put("start-index", start);
        args.put("max-results", maxResult);
        args.put("v", "2");

        YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        // id is concatenated into the path as given, so it must already be safe for use in a URL.
        req.setURL("https://gdata.youtube.com/feeds/api/videos/" + id + "/related");
        req.setCacheEnabled(true);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Reads a named user's public uploads without OAuth, caching the result for 3600.
     */
    public void feedUserUploads(String userName, int maxResult, int start, final FeedCallback cb) {

        OrderedArgList args = new OrderedArgList();

        args.put("start-index", start);
        args.put("max-results", maxResult);
        args.put("v", "2");

        YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/users/" + userName + "/uploads");
        req.setCacheEnabled(true);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Fetches one page of comments for the video id and parses them with parseCommentList into
     * Comment objects.
     */
    public void feedComments(String id, int maxResult, int start, final CommentCallback cb) {

        OrderedArgList args = new OrderedArgList();

        args.put("start-index", start);
        args.put("max-results", maxResult);
        args.put("v", "2");

        YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Comment> list = XMLDataParser.parseCommentList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/videos/" + id + "/comments");
        req.setCacheEnabled(true);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Downloads the watch page for the video id and extracts a playable link from its HTML through
     * Utils.getYouTubeLink.
     */
    public void findLink(String id, final LinkCallback cb) {

        HtmlRequest req = new HtmlRequest() {
            @Override
            public void onSuccess(String html) {

                // A null link, meaning nothing was found in the page, becomes MBError(1). The
                // success branch calls cb without checking it for null, unlike onFailure.
                String link = Utils.getYouTubeLink(html);
                if (link != null) {
                    cb.onSuccess(link);
                } else {
                    cb.onFailure(new MBError(1));
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("http://www.youtube.com/watch?v=" + id);
        // Caching is disabled, so every call fetches the page again.
        req.setCacheEnabled(false);
        req.launch();
    }

    /**
     * Exchanges the authorization code saved in the configuration for access and refresh tokens on
     * a background thread, then chains getUsername on the main thread. The LinkCallback passed to
     * execute receives the username, or MBError(1) on any failure.
     */
    private class GetAccessToken extends AsyncTask<LinkCallback, String, String> {
        private LinkCallback lc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(LinkCallback... params) {
            // kept for onPostExecute on both the success and the failure path
            lc = params[0];

            try {
                HttpClient client = new DefaultHttpClient();
                String postURL = "https://accounts.google.com/o/oauth2/token";
                HttpPost post = new HttpPost(postURL);
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                // A null stored code makes trim throw; the exception is caught below and the
                // caller gets MBError(1).
                parameters.add(new BasicNameValuePair("code", App.getInstance().getConfig().getCodeToken().trim()));
                parameters.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com"));
                // In OAuth 2.0 the redirect_uri sent in the token exchange must match the one used
                // when the code was issued; this value is the out-of-band form.
                parameters.add(new BasicNameValuePair("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"));

                parameters.add(new BasicNameValuePair("grant_type", "authorization_code"));

                // The parameters go out as a UTF-8 form-encoded body, as the OAuth token endpoint
                // expects.
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parameters, "UTF-8");
                post.setEntity(ent);
                HttpResponse responsePOST = client.execute(post);
                HttpEntity resEntity = responsePOST.getEntity();
                // A response with no entity falls through to return null, which is reported as a
                // failure.
                if (resEntity != null) {
                    String output = EntityUtils.toString(resEntity);
                    // The JSON reply is split by position, not parsed: field 0 must hold the
                    // access token, field 2 the lifetime and field 3 the refresh token. A reply
                    // with fewer than four comma-separated parts throws
                    // ArrayIndexOutOfBoundsException, which the catch turns into failure.
                    String[] fields = output.split(",");
                    // Each field is split on ':' and part 1 is kept. For example,
                    // "access_token":"abc" splits into the key and "abc", and removing the quotes
                    // leaves abc.
                    String[] accessField = fields[0].split(":");
                    String[] refreshField = fields[3].split(":");
                    String[] lifetimeField = fields[2].split(":");
                    String access_token = accessField[1].replace("\"", "");
                    // Being the last field, the refresh token part may carry a newline and closing
                    // brace; only the text before the first newline is kept.
                    String refresh_token = refreshField[1].replace("\"", "").split("\\n")[0];
                    String expireIn_token = lifetimeField[1].replace("\"", "");
                    // The lifetime is in seconds. For example, "3600" adds 3,600,000 ms to the
                    // current time. The multiplication is done in int before widening to long, so
                    // only lifetimes up to 2,147,483 seconds keep their value.
                    long expiredTime = (System.currentTimeMillis() + Integer.parseInt(expireIn_token.trim()) * 1000);
                    // The refresh token, access token and expiry are all written together. If
                    // parsing throws earlier, none of the three are changed.
                    App.getInstance().getConfig().setAndroidRefreshToken(refresh_token);
                    App.getInstance().getConfig().setAndroidAccessToken(access_token);
                    App.getInstance().getConfig().setExpiredTimeToken(expiredTime);

                    // An empty string is the success marker; null, from any path that reaches the
                    // end, means failure.
                    return "";
                }

            } catch (Exception e) {
                // Any failure ends here and returns null, which onPostExecute reports to the
                // caller as MBError(1).
                Log.d("DEBUG", e.getMessage());
            }

            return null;
        }


        /**
         * Runs on the main thread after doInBackground, so the username request is launched only
         * after the new tokens are stored.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // A successful token exchange is reported to lc only after the username is also
                // known; a username failure is passed on as the token step's failure.
                getUsername(new LinkCallback() {
                    @Override
                    public void onSuccess(String username) {
                        // The username is saved in the configuration before lc sees it, so the
                        // callback can already read it from there.
                        App.getInstance().getConfig().setUsername(username);
                        lc.onSuccess(username);
                    }

                    @Override
                    public void onFailure(MBError e) {
                        Log.d("DEBUG", e.getMessage());
                        lc.onFailure(e);
                    }
                });
            } else {
                lc.onFailure(new MBError(1));
            }

        }

    }

    /**
     * Trades the stored refresh token for a new access token and expiry on a background thread; lc
     * learns the outcome in onPostExecute.
     */
    private class RefreshToken extends AsyncTask<LinkCallback, String, String> {
        private LinkCallback lc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(LinkCallback... params) {
            // kept for onPostExecute on both the success and the failure path
            lc = params[0];

            try {
                HttpClient client = new DefaultHttpClient();
                String postURL = "https://accounts.google.com/o/oauth2/token";
                HttpPost post = new HttpPost(postURL);
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();

                parameters.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com"));
                // A null stored refresh token makes trim throw; that is caught below and reported
                // as MBError(1).
                String refreshToken = App.getInstance().getConfig().getAndroidRefreshToken();
                parameters.add(new BasicNameValuePair("refresh_token", refreshToken.trim()));

                parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parameters, "UTF-8");
                post.setEntity(ent);
                HttpResponse responsePOST = client.execute(post);
                HttpEntity resEntity = responsePOST.getEntity();
                if (resEntity != null) {
                    String output = EntityUtils.toString(resEntity);
                    // This reply is expected to hold the access token in field 0 and the lifetime
                    // in field 2, with no refresh token, so fields 3 and beyond are not read.
                    String[] fields = output.split(",");
                    String[] accessField = fields[0].split(":");
                    String[] lifetimeField = fields[2].split(":");
                    String access_token = accessField[1].replace("\"", "");
                    // The lifetime may be followed by a newline and closing brace, so it is cut at
                    // the first newline and trimmed. For example, "3600\n}" becomes 3600.
                    int expiredTime_token = Integer.parseInt(lifetimeField[1].split("\\n")[0].trim());
                    long expiredTime = (System.currentTimeMillis() + expiredTime_token * 1000);
                    // Only the access token and expiry are replaced; the stored refresh token is
                    // kept for the next refresh.
                    App.getInstance().getConfig().setAndroidAccessToken(access_token);
                    App.getInstance().getConfig().setExpiredTimeToken(expiredTime);

                    return "";
                }

            } catch (Exception e) {
                Log.d("DEBUG", e.getMessage());
            }

            return null;
        }


        /**
         * As in GetAccessToken, both outcomes reach lc here: onSuccess() with no argument after a
         * refresh, or MBError(1) after any failure.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                lc.onSuccess();
            } else {
                lc.onFailure(new MBError(1));
            }

        }


    }

    /**
     * Starts the authorization-code exchange; callback later receives the account's username or
     * MBError(1).
     */
    public void getAccessToken(LinkCallback callback) {
        GetAccessToken asyncgetAccessToken = new GetAccessToken();
        asyncgetAccessToken.execute(callback);
    }

    /**
     * Reads the signed-in account's profile feed and passes its username to lc. Caching is off, so
     * a token or account change is seen at once.
     */
    public void getUsername(final LinkCallback lc) {
        try {

            HtmlRequest req = new HtmlRequest() {
                @Override
                public void onSuccess(String xml) {
                    Log.i("test", xml);
                    String username = null;
                    Document doc = XMLDataParser.getDomElement(xml);
                    // getElementsByTagName searches the whole document; the username is then
                    // looked up inside each entry element found.
                    NodeList userNodeList = doc.getElementsByTagName("entry");
                    if (userNodeList != null) {
                        int nodeLength = userNodeList.getLength();
                        // Every entry that has a yt:username child overwrites the previous value,
                        // so with several entries the last one wins.
                        for (int i = 0; i < nodeLength; i++) {
                            Element element = (Element) userNodeList.item(i);
                            NodeList childnodes = element.getElementsByTagName("yt:username");
                            if (childnodes != null) {
                                if (childnodes.getLength() > 0) {
                                    Element sub = (Element) childnodes.item(0);
                                    username = sub.getTextContent();
                                }
                            }


                        }
                    }
                    // A missing or empty username is treated as failure.
                    if (username != null && username.length() > 0) {
                        lc.onSuccess(username);
                    } else {
                        MBError error = new MBError(1);
                        // The raw response text goes into the error message, so the failure
                        // callback can see what the server actually returned.
                        error.setMessage(xml);
                        lc.onFailure(error);
                    }


                }

                @Override
                public void onFailure(MBError error) {
                    super.onFailure(error);
                    if (lc != null) {
                        lc.onFailure(error);
                    }
                }


            };
            req.isOath = true;
            req.setURL("https://gdata.youtube.com/feeds/api/users/default");
            req.setCacheEnabled(false);
            req.launch();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
