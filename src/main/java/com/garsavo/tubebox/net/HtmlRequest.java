package com.garsavo.tubebox.net;

import android.os.AsyncTask;
import android.util.Log;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.data.SrcGrabber;
import com.garsavo.tubebox.db.DB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * One GET, run off the main thread; exactly one of onSuccess and onFailure is then called on the
 * main thread. Status 200 gives the body; any other status gives MBError(status), no answer at
 * all MBError(1).
 *
 * With caching enabled, a body fetched for the same URL less than the cache time ago is read from
 * a file in the app's cache dir instead; DB's caches table holds the fetch time (seconds) under
 * the URL. Failures are never cached.
 */
public class HtmlRequest {
    static final String TAG = "HtmlRequest";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final String CACHE_DIR = "requests";

    /**
     * Sends the signed-in account's access token as "Authorization: Bearer ...".
     */
    public boolean isOath = false;

    private String mURL;
    private boolean mCacheEnabled = false;
    private int mCacheTime = 0;

    public void setURL(String url) {
        mURL = url;
    }

    public void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
    }

    /**
     * In seconds.
     */
    public void setCacheTime(int seconds) {
        mCacheTime = seconds;
    }

    /**
     * On a pool thread rather than AsyncTask's serial queue, so a request never waits behind a
     * running download.
     */
    public void launch() {
        String token = null;
        if (isOath && App.getInstance() != null) {
            token = App.getInstance().getConfig().getAndroidAccessToken();
        }
        new RequestTask(getRequestURL(), token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onSuccess(String body) {
    }

    public void onFailure(MBError error) {
        Log.d(TAG, error.getMessage());
    }

    /**
     * The address fetched, which is also the cache key.
     */
    protected String getRequestURL() {
        return mURL;
    }

    /**
     * Runs in the background on each body; null marks it unusable, which fails the request and
     * keeps the body out of the cache.
     */
    protected Object parse(String body) {
        return body;
    }

    /**
     * Runs on the main thread with what parse returned.
     */
    protected void deliver(Object result) {
        onSuccess((String) result);
    }

    private class RequestTask extends AsyncTask<Void, Void, Object> {
        private final String mRequestURL;
        private final String mToken;
        private MBError mError;

        RequestTask(String url, String token) {
            mRequestURL = url;
            mToken = token;
        }

        @Override
        protected Object doInBackground(Void... params) {
            if (mCacheEnabled && mCacheTime > 0) {
                String cached = readCache(mRequestURL, mCacheTime);
                if (cached != null) {
                    Object result = parse(cached);
                    if (result != null) {
                        return result;
                    }
                }
            }

            String body = fetch();
            if (body == null) {
                return null;
            }

            Object result = parse(body);
            if (result == null) {
                mError = new MBError(1);
                mError.setMessage("Unreadable answer from " + mRequestURL);
                return null;
            }

            if (mCacheEnabled) {
                writeCache(mRequestURL, body);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (mError != null) {
                onFailure(mError);
            } else {
                deliver(result);
            }
        }

        /**
         * The body on 200; otherwise null with mError set.
         */
        private String fetch() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mRequestURL).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                if (isOath) {
                    conn.setRequestProperty("Authorization", "Bearer " + (mToken != null ? mToken.trim() : ""));
                }

                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    mError = new MBError(status > 0 ? status : 1);
                    mError.setMessage("HTTP " + status
                            + (conn.getResponseMessage() != null ? " " + conn.getResponseMessage() : "")
                            + " from " + mRequestURL);
                    return null;
                }

                return SrcGrabber.readText(conn.getInputStream(), conn.getContentType());
            } catch (Exception e) {
                mError = new MBError(1);
                mError.setMessage("No answer from " + mRequestURL + ": " + e);
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    private static String readCache(String url, int cacheTime) {
        try {
            long last = DB.getInstance().getLastUpdated(url);
            long now = System.currentTimeMillis() / 1000;
            if (last <= 0 || now - last >= cacheTime) {
                return null;
            }
            File f = cacheFile(url);
            if (!f.exists()) {
                return null;
            }
            return SrcGrabber.readText(new FileInputStream(f), null);
        } catch (Exception e) {
            Log.d(TAG, "Cache read failed: " + e);
            return null;
        }
    }

    /**
     * The file is written before the time, so a recorded time always has its whole file.
     */
    private static void writeCache(String url, String body) {
        try {
            File f = cacheFile(url);
            File tmp = new File(f.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) {
                    throw new IOException("Cannot write " + f);
                }
            }
            DB.getInstance().setLastUpdated(url, System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            Log.d(TAG, "Cache write failed: " + e);
        }
    }

    private static File cacheFile(String url) throws Exception {
        File dir = new File(App.getInstance().getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(url.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        for (byte b : digest) {
            name.append(String.format("%02x", b & 0xff));
        }
        return new File(dir, name.toString());
    }
}
