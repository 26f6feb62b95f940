package com.garsavo.tubebox.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.data.SrcGrabber;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.YouTubePlayerActivity;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the sound of the player's list in the background while YouTubePlayerActivity is stopped.
 * The list, the index of the current video, the seek position and the loop mode come from App's
 * MediaData, set by the player just before it starts this service; the folder from setFolderID.
 * The video and position it was at are kept in statics when the player takes over again, and
 * updateData hands them back through MediaData.
 */
public class AudioService extends Service {

	private static final String TAG = "AudioService";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "tubebox_playing";
	
	private static int sFolderID = -1;
	
	/**
	 * The running service, or null. updateData asks it for its position, because stopService
	 * destroys it only later.
	 */
	private static AudioService sInstance;
	
	/**
	 * Where playback was when the service was left: index in the handed list and position in ms.
	 * sHasState is cleared by each new start and by updateData, so they are handed back once.
	 */
	private static boolean sHasState = false;
	private static int sIndex;
	private static int sSeek;
	
	private Handler mHandler;
	private MediaPlayer mPlayer;
	private boolean mPrepared;
	private List<String> mVideoIDs = new ArrayList<String>();
	private int mIndex;
	/**
	 * Position to start the current video from, in ms; after a failure or the end of the list it is
	 * the position kept.
	 */
	private int mSeek;
	private int mLoopMode;
	/**
	 * Raised each time a video is chosen; a source found for an older choice is dropped.
	 */
	private int mGeneration;
	private boolean mDestroyed;
	/**
	 * Set once updateData has taken the position, so onDestroy does not hand it back again.
	 */
	private boolean mStateTaken;
	
	public static void setFolderID(int folder_id) {
		sFolderID = folder_id;
	}
	
	/**
	 * Puts the video and position the service was at into App's MediaData. Without a service run
	 * since the last call, MediaData keeps what the player handed.
	 */
	public static void updateData() {
		AudioService service = sInstance;
		if (service != null && !service.mStateTaken) {
			service.saveState();
			service.mStateTaken = true;
		}
		if (sHasState) {
			sHasState = false;
			App.getInstance().getMediaData().setPlaying(sIndex, sSeek);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		sInstance = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start replaces whatever was playing with the list the player handed now.
		sHasState = false;
		mStateTaken = false;
		MediaData data = App.getInstance().getMediaData();
		mVideoIDs = new ArrayList<String>(data.getVideoIDs());
		mIndex = data.getIndex();
		mSeek = data.getCurrentSeek();
		mLoopMode = data.getLoopMode();
		
		if (mIndex >= 0 && mIndex < mVideoIDs.size()) {
			playCurrent();
		} else {
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		mDestroyed = true;
		mGeneration++;
		mHandler.removeCallbacksAndMessages(null);
		if (!mStateTaken) {
			saveState();
		}
		releasePlayer();
		removeNotification();
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
	
	private void saveState() {
		sIndex = mIndex;
		sSeek = mSeek;
		if (mPlayer != null && mPrepared) {
			try {
				sSeek = mPlayer.getCurrentPosition();
			} catch (Exception e) {
			}
		}
		sHasState = true;
	}
	
	/**
	 * Finds the current video's source off the main thread, as the player does, then plays it from
	 * mSeek.
	 */
	private void playCurrent() {
		releasePlayer();
		final int generation = ++mGeneration;
		final String videoID = mVideoIDs.get(mIndex);
		showNotification(videoID);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = findSource(videoID);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDestroyed && generation == mGeneration) {
							startPlayer(videoID, path);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * A downloaded <id>.mp4 in the video directory, else the stored link, else a link from the
	 * watch page, which is stored for later plays. Null when there is none.
	 */
	private static String findSource(String videoID) {
		try {
			File file = new File(Utils.getVideoDir(), videoID + ".mp4");
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
		}
		
		String link = DB.getInstance().getVideoLink(videoID);
		if (link != null && link.length() > 0) {
			return link;
		}
		
		try {
			String code = new SrcGrabber().grabSource("http://www.youtube.com/watch?v=" + videoID);
			link = Utils.getYouTubeLink(code);
			if (link != null && link.length() > 0) {
				DB.getInstance().updateVideoLink(videoID, link);
				return link;
			}
		} catch (Exception e) {
			Log.d(TAG, "No source for " + videoID + ": " + e.getMessage());
		}
		return null;
	}
	
	private void startPlayer(final String videoID, String path) {
		if (path == null || path.length() == 0) {
			onPlayFailed(videoID);
			return;
		}
		try {
			mPrepared = false;
			mPlayer = new MediaPlayer();
			mPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mPrepared = true;
					if (mSeek > 0) {
						mp.seekTo(mSeek);
					}
					mp.start();
				}
			});
			mPlayer.setOnCompletionListener(onCompletion);
			mPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					onPlayFailed(videoID);
					return true;
				}
			});
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.d(TAG, "Cannot play " + videoID + ": " + e.getMessage());
			onPlayFailed(videoID);
		}
	}
	
	/**
	 * Mode 0 stops at the end of the video, 1 plays it again, 2 goes to the next one, wrapping from
	 * the last to the first.
	 */
	private OnCompletionListener onCompletion = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			switch (mLoopMode) {
			case 1:
				mSeek = 0;
				mp.seekTo(0);
				mp.start();
				break;
			case 2:
				mIndex = (mIndex < mVideoIDs.size() - 1 ? mIndex + 1 : 0);
				mSeek = 0;
				playCurrent();
				break;
			default:
				// The player comes back at the start of this video.
				releasePlayer();
				mSeek = 0;
				stopSelf();
				break;
			}
		}
	};
	
	/**
	 * Like the player, drops the stored link so that the next play fetches a new one, and stops;
	 * the kept position stays the one playback started from.
	 */
	private void onPlayFailed(String videoID) {
		DB.getInstance().removeVideoLink(videoID);
		releasePlayer();
		stopSelf();
	}
	
	private void releasePlayer() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (Exception e) {
			}
			mPlayer = null;
		}
		mPrepared = false;
	}
	
	/**
	 * Ongoing notification naming the video; a tap opens the player on this folder at the video
	 * being played, as coming back from the service.
	 */
	private void showNotification(String videoID) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(this, YouTubePlayerActivity.class);
		intent.putExtra("Video_ID", videoID);
		intent.putExtra("Folder_ID", sFolderID);
		intent.putExtra("FromService", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String text = null;
		try {
			Video video = DB.getInstance().getAVideoById(videoID);
			if (video != null) {
				text = video.getTitle();
			}
		} catch (Exception e) {
		}
		
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.tubebox_playing), NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder
				.setSmallIcon(R.drawable.push_icon)
				.setContentTitle(getString(R.string.tubebox_playing))
				.setContentText(text)
				.setContentIntent(pending)
				.setOngoing(true)
				.build();
		
		nm.notify(NOTIFICATION_ID, notification);
	}
	
	private void removeNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
}
