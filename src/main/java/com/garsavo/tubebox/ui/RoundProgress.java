package com.garsavo.tubebox.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsavo.instatubefree.R;

/**
 * Round progress bar from layout round_progress: a track image with the progress drawable, a clip
 * drawable, over it. The drawable's level shows progress out of max, 0 to 10000.
 */
public class RoundProgress extends RelativeLayout {

	/**
	 * Full level of a clip drawable.
	 */
	private static final int MAX_LEVEL = 10000;
	
	private ImageView mProgressView;
	private int mMax;
	private int mProgress;
	
	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.round_progress, this, true);
		ImageView trackView = (ImageView) findViewById(R.id.track_image_view);
		mProgressView = (ImageView) findViewById(R.id.progress_drawable_image_view);
		
		// Drawables given in the attributes replace those of the layout; without them the
		// layout's own images stay.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);
		try {
			Drawable track = a.getDrawable(R.styleable.RoundProgress_track);
			if (track != null) {
				trackView.setImageDrawable(track);
			}
			Drawable progressDrawable = a.getDrawable(R.styleable.RoundProgress_progressDrawable);
			if (progressDrawable != null) {
				mProgressView.setImageDrawable(progressDrawable);
			}
			mMax = a.getInt(R.styleable.RoundProgress_max, 0);
			mProgress = a.getInt(R.styleable.RoundProgress_progress, 0);
		} finally {
			a.recycle();
		}
		updateLevel();
	}
	
	public void setMax(int max) {
		mMax = max;
		updateLevel();
	}
	
	public void setProgress(int progress) {
		mProgress = progress;
		updateLevel();
	}
	
	/**
	 * Progress and max are byte counts in download rows, so the product is taken in long: 1 MB of
	 * 10 MB gives level 1000. A max of 0 (size unknown) gives 0, and the level stays in 0..10000.
	 */
	private void updateLevel() {
		int level = 0;
		if (mMax > 0) {
			long l = (long) mProgress * MAX_LEVEL / mMax;
			level = (int) Math.max(0, Math.min(MAX_LEVEL, l));
		}
		mProgressView.setImageLevel(level);
	}
}
