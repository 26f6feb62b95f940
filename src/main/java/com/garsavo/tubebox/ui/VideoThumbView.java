/*
 * Shows a video thumbnail, reading it first from "<videoID>.png" in the thumb directory. When that
 * file is absent, it downloads the image in a background task and writes the bitmap back to the
 * file for next time. Each call to load cancels any pending download for this view. The "nothumb"
 * placeholder stays visible until a bitmap arrives.
 */
package com.garsavo.tubebox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class VideoThumbView extends ImageView {

    private String mThumbURL;
    private String mVideoID;
	private DownloadImageTask mDownloadTask;

    public VideoThumbView(final Context context) {
        super(context);
        init();
    }

    public VideoThumbView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoThumbView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all constructors: no video set yet, image cropped to fill, with the placeholder as
     * background.
     */
    private void init() {
        mThumbURL = null;
        mVideoID = null;
        
        setScaleType(ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundResource(R.drawable.nothumb);
    }

    /**
     * Returns null when the file is missing or cannot be read or decoded; every exception is
     * swallowed.
     */
    private Bitmap loadFromCache() {
        Bitmap result = null;
        try {
            File f = new File(Utils.getThumbDir(), mVideoID + ".png");
            if (f.exists()) {
                try (FileInputStream input = new FileInputStream(f)) {
                    result = BitmapFactory.decodeStream(input);
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }
    
    
    private void onReceiveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    public void load(final String link, final String videoID) {
    	mThumbURL = link;
        mVideoID = videoID;
        Bitmap bitmap = loadFromCache();
        if (bitmap != null) {
            // A cache hit cancels any earlier download, so its result is not delivered through
            // onPostExecute and cannot overwrite this image.
            if (mDownloadTask != null) mDownloadTask.cancel(true);
            setImageBitmap(bitmap);
        } else {
            setImageResource(R.drawable.nothumb);
            try {            	
            	// The previous task is cancelled because its result would otherwise land on this
            	// view after it was reused for another video.
            	if (mDownloadTask != null) {
            		mDownloadTask.cancel(true);
            		mDownloadTask = null;
            	}
            	mDownloadTask = new DownloadImageTask(mVideoID);
            	mDownloadTask.execute(mThumbURL);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens the URL's content as a stream and decodes it; on any failure it logs the URL and
     * returns null.
     */
    private Bitmap loadImageFromNetwork(final String url) {
        Bitmap bitmap = null;
        try (InputStream input = (InputStream) new URL(url).getContent()) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception ex) {
            Log.e("", "Failed to load image " + url);
        }
        return bitmap;
    }
    
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	
    	/**
    	 * The task keeps its own copy of the video id, so the cache file is named for the video it
    	 * was started for even if the view has since loaded another.
    	 */
    	String mVideoID = null;
    	
    	public DownloadImageTask(String videoID) {
    		mVideoID = videoID;
    	}
    	
		@Override
		protected Bitmap doInBackground(String... urls) {
		    return loadImageFromNetwork(urls[0]);
		}
    	
		@Override
		protected void onPostExecute(Bitmap result) {
		    onReceiveBitmap(result);
		    
		    // Only downloads that succeeded and were not cancelled are cached, as PNG; the quality
		    // value 90 has no effect for the lossless PNG format.
		    if (result != null && !isCancelled()) {
		        try (FileOutputStream fos = new FileOutputStream(new File(Utils.getThumbDir(), mVideoID + ".png"))) {
		            result.compress(Bitmap.CompressFormat.PNG, 90, fos);
		        } catch (Exception e) {
		        }
		    }		    
		}
    }
}
