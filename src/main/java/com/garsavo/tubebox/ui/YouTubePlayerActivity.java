/*
 * Plays the videos of one folder, taking each from a local .mp4 file when one exists, otherwise
 * from a link stored in the database, otherwise from a link fetched in the background. The user
 * moves through the folder's list with a landscape grid or a paged portrait workspace of three
 * thumbnails per page. onCreate reads the folder and starting video from the intent and builds the
 * views, listeners, progress thread and auto-hide timer. onResume reloads and orders the list,
 * finds the chosen video and starts or resumes playback, and every navigation path sets
 * index_gallery before calling playVideo, which feeds startVideo. onStop hands the list, index,
 * position and loop mode to AudioService and starts it, and onStart stops that service and, when
 * coming back from it, takes the playing id and position from MediaData.
 */
package com.garsavo.tubebox.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.data.SrcGrabber;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.player.AudioService;
import com.garsavo.tubebox.player.MediaData;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.QuickAction;
import com.garsavo.tubebox.util.Utils;
import com.garsavo.tubebox.util.WorkspaceView;
import com.garsavo.tubebox.util.WorkspaceView.OnToScreenListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class YouTubePlayerActivity extends BaseActivity {

    /**
     * Milliseconds the controls stay shown before the countdown timer hides them by switching to
     * fullscreen.
     */
    final static int DISPLAY_TIME = 5000;
    /**
     * Length in milliseconds of each fade in or fade out of the control overlays.
     */
    final static int DURATION_ANIM = 600;

    private Animation anim_alpha_hide;
    private Animation anim_alpha_appear;

    /**
     * Playback position in milliseconds to resume from. It is saved on pause and on rotation, read
     * back from MediaData after the service ran, and reset to 0 by playVideo for a new video.
     * onPrepared seeks to it once the video is ready.
     */
    private int stopPosition;
    private boolean isFullscreen;
    /**
     * 0 stops at the end, 1 repeats the current video, 2 moves to the next video and wraps to the
     * first. It defaults to 2, and the loop button cycles 0, 1, 2, 0.
     */
    private int loop_mode;
    private boolean isShuffle;
    /**
     * Folder videos in play order, shuffled or sorted by getIndex; index_gallery points into this
     * list.
     */
    private List<Video> list_video;
    /**
     * Video ids in the same order as list_video, so an index handed to AudioService names the same
     * video.
     */
    private List<String> list_video_id;

    private String video_id_select;
    private String uploader_id_select;
    private String uploader_name_select;
    private String video_path;
    private int folder_id;
    /**
     * Position of the current video in list_video. Its portrait page is index_gallery / 3 and its
     * slot on that page is index_gallery % 3; for example, 5 gives page 1, slot 2.
     */
    private int index_gallery;

    private ProgressBar loading_icon;
    private TextView curTime;
    private TextView maxTime;
    private GridView gallery_landscape;
    private LinearLayout gallery_portrait;
    private ImageView imv_loop;
    private ImageView imv_shuffle;
    private RelativeLayout rl_control_view;
    private RelativeLayout rl_video_frame;
    private TextView tv_video_name;
    private SeekBar progressBar;
    private VideoView video_view;
    private ImageView imv_pre;
    private ImageAdapter imageAdapter;
    private ImageView imv_next;
    private ImageView imv_play;
    private ImageView imv_back;
    private ImageView imv_menu;
    private QuickAction quickAction;
    private int screenOrientation;
    /**
     * True until onResume has started the first video; after that, onResume seeks or resumes
     * instead of loading.
     */
    private boolean isFirstRun;
    private DB db;
    private GetVideoTask getVideoTask;
    /**
     * Both flags are atomic because the progress thread reads them while the UI thread writes
     * them. isRunning keeps that thread's loop alive, and isPausing stops it from posting updates.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean isPausing = new AtomicBoolean(false);
    private Handler handler;
    private Runnable aRun;
    private Thread progressThread;
    private LinearLayout ll_admob;
    /**
     * Set when onCreate restores rotation data, so the next onResume restarts the hide timer
     * instead of reapplying the current screen mode.
     */
    private boolean isChangeOrientation = false;
    private SharedPreferences prefs;
    private Editor editor;
    /**
     * Rotation data: path, position as a string, and video id, in the order
     * onRetainNonConfigurationInstance writes them.
     */
    private Object[] dataOnChangeOrientation;
    /**
     * Decides whether onStop starts AudioService. It is cleared by a user pause, a ringing call or
     * a playback failure, and set again by startVideo and by onResume's seek path.
     */
    private boolean needStarService = true;
    /**
     * True when playback was handed to AudioService on stop. onStart then takes the id and
     * position from MediaData, and onResume replays from that position.
     */
    private boolean isFromService = false;
    private TelephonyManager telephonyManager;
    private List<GalleryPortraitItemView> listGalleryPortraitView;
    private CountDownTimer timer;
    private WorkspaceView work;
    /**
     * Mirrors the enabled state of the controls; the portrait thumbnail click handler ignores taps
     * while it is false.
     */
    private boolean isEnable = true;

    /**
     * Any negative Folder_ID, including the default -1 used when the extra is absent, closes the
     * activity at once. Exceptions thrown during setup are caught and ignored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            Intent srcIntent = getIntent();
            video_id_select = srcIntent.getStringExtra("Video_ID");
            folder_id = srcIntent.getIntExtra("Folder_ID", -1);
            isFromService = srcIntent.getBooleanExtra("FromService", false);

            if (folder_id < 0) {
                finish();
            } else {
                setContentView(R.layout.tb_youtube_viewer);

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                editor = prefs.edit();
                isShuffle = prefs.getBoolean(getString(R.string.pref_is_shuffle), false);
                // With no saved preference, loop mode starts at 2, which advances through the
                // whole list.
                loop_mode = prefs.getInt(getString(R.string.pref_loop_mode), 2);

                isFullscreen = false;
                stopPosition = 0;
                isFirstRun = true;

                quickAction = new QuickAction(this);

                initView();
                initAnimation();

                db = DB.getInstance();
                index_gallery = 0;

                // The handler is created on the UI thread, so handleMessage runs there and may
                // touch the seek bar and time label, which the progress thread cannot.
                handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        progressBar.setProgress(video_view.getCurrentPosition());
                        setCurrentTime(video_view.getCurrentPosition());

                    }
                };

                // Create runnable for posting
                aRun = new Runnable() {
                    // While paused, this loop keeps sleeping without posting. It stops once
                    // isRunning is cleared, which onDestroy does, or once progress passes max.
                    public void run() {
                        try {
                            while (isRunning.get()) {
                                Thread.sleep(100);
                                if (!isPausing.get()) {
                                    // Posting stops for good once progress exceeds the maximum
                                    // that onPrepared sets to the video duration. Clearing
                                    // isRunning also ends the loop.
                                    if (progressBar.getProgress() <= progressBar.getMax()) {
                                        handler.sendMessage(handler.obtainMessage());
                                    } else {
                                        isRunning.set(false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("PlayVideo", e.getMessage());
                        }
                    }
                };

                // The thread is created once here; onPrepared starts it only if it is not already
                // alive.
                progressThread = new Thread(aRun);
                imageAdapter = new ImageAdapter(this);
                gallery_landscape.setAdapter(imageAdapter);

                // The workspace reports page changes to ot_listener. A touch slop of 50 sets how
                // far a finger must move before the touch counts as a page swipe.
                work = new WorkspaceView(this, null, 0, ot_listener);
                work.setTouchSlop(50);
                // Any touch on the workspace cancels the hide timer and keeps the controls
                // visible. Returning false lets the workspace still handle the touch for paging.
                work.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (timer != null) {
                            isFullscreen = false;
                            timer.cancel();
                        }

                        return false;
                    }
                });
                listGalleryPortraitView = new ArrayList<GalleryPortraitItemView>();
                // The workspace fills the screen width and the screen height minus 90 dp,
                // converted to pixels by Utils.dp2px.
                int heightWorkspace = getWindowManager().getDefaultDisplay().getHeight() - Utils.dp2px(90, this);
                gallery_portrait.addView(work, getWindowManager().getDefaultDisplay().getWidth(), heightWorkspace);

                AdMob.initAdView(this);
                ll_admob.addView(AdMob.getAdView());

                // Started on the first play and after rotation, it sets fullscreen and fades the
                // controls out after DISPLAY_TIME ms. onTick is empty. Each control handler
                // cancels it, so after the first interaction the controls stay until the video
                // frame is tapped.
                timer = new CountDownTimer(DISPLAY_TIME, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        isFullscreen = true;
                        controlScreenMode();
                    }
                };

                // Holds the array returned by onRetainNonConfigurationInstance before a
                // configuration change, or null on a fresh start. Only a three-element array is
                // used.
                dataOnChangeOrientation = (Object[]) getLastNonConfigurationInstance();
                if (dataOnChangeOrientation != null && dataOnChangeOrientation.length == 3) {
                    isChangeOrientation = true;
                    // Clearing isFirstRun makes onResume seek to the restored position instead of
                    // calling startVideo; the URI is set right here instead.
                    isFirstRun = false;
                    video_path = dataOnChangeOrientation[0].toString();
                    stopPosition = Integer.parseInt(dataOnChangeOrientation[1].toString());
                    video_id_select = dataOnChangeOrientation[2].toString();
                    video_view.setVideoURI(Uri.parse(video_path));
                }
                try {
                    // Listening to call state lets a ringing call clear needStarService before the
                    // activity stops.
                    telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Packs the path (empty if none), the current position as a string and the video id, in the
     * order onCreate reads them by index. On an exception it returns null, which onCreate treats
     * as no saved data.
     */
    @Deprecated
    @Override
    public Object onRetainNonConfigurationInstance() {
        try {
            stopPosition = video_view.getCurrentPosition();
            Object[] data = new Object[3];
            data[0] = video_path == null ? "" : video_path;
            data[1] = "" + stopPosition;
            data[2] = video_id_select;
            return data;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Cancels any pending link fetch and pauses while remembering the position. stopPosition then
     * holds where playback stopped, for onStop to pass on and for onResume to seek to.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            CancelGetVideoTask();
            doOnPause(true);
        } catch (Exception e) {
        }
    }

    /**
     * Runs after onPause has saved stopPosition. Unless a pause, call or failure cleared
     * needStarService, it starts AudioService and marks the next start as coming back from the
     * service.
     */
    @Override
    protected void onStop() {

        try {
            if (needStarService) {
                startAudioService();
                isFromService = true;
            } else {
                isFromService = false;
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    /**
     * Clearing isRunning ends the progress thread within about one 100 ms sleep. The call-state
     * listener is also detached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            isRunning.set(false);

            if (timer != null)
                timer.cancel();

            if (telephonyManager != null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ex) {
        }
    }

    /**
     * MediaData receives the current index, position, loop mode and the id list. Because
     * list_video_id follows list_video's order, the index names the same video there.
     */
    private void startAudioService() {
        try {
            AudioService.setFolderID(folder_id);

            App.getInstance().getMediaData()
                    .setMediaData(index_gallery, stopPosition, loop_mode, list_video_id);

            Intent intent = new Intent(this, AudioService.class);
            startService(intent);
        } catch (Exception e) {
        }
    }

    private void stopAudioService() {
        try {
            Intent intent = new Intent(this, AudioService.class);
            stopService(intent);
            AudioService.updateData();
        } catch (Exception ex) {
        }
    }

    /**
     * The service is stopped on every start. When coming back from it, the id and position it
     * reports replace the local ones. index_gallery goes back to 0 so onResume's search scans the
     * list from the start. The orientation read here is what controlScreenMode and rotateScreen
     * use.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {
            stopAudioService();
            if (isFromService) {
                MediaData mdaData = App.getInstance().getMediaData();
                video_id_select = mdaData.getVideoIDPlaying();
                index_gallery = 0;
                stopPosition = mdaData.getCurrentSeek();
            }

            screenOrientation = getResources().getConfiguration().orientation;

            AdMob.startAdmob();
        } catch (Exception ex) {
        }
    }

    /**
     * The folder list is reloaded from the database on every resume and then shuffled or sorted by
     * getIndex, so the order can differ from the last session.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            isPausing.set(false);

            list_video = db.getVideoListByFolderID(folder_id);
            if (isShuffle) {
                Collections.shuffle(list_video);
            } else {
                Collections.sort(list_video, comparatorVideo);
            }

            if (list_video_id == null)
                list_video_id = new ArrayList<String>();
            else
                list_video_id.clear();

            for (int i = 0; i < list_video.size(); i++)
                list_video_id.add(list_video.get(i).getVideoID());

            imageAdapter.notifyDataSetChanged();

            // Searches forward from the current index_gallery for video_id_select. For example,
            // with ids a, b, c, selected b and a start at 0, it stops at 1. If the id is absent,
            // the loop leaves index_gallery equal to the list size.
            while (index_gallery < list_video.size()) {
                Video video = list_video.get(index_gallery);
                if (video.getVideoID().equals(video_id_select)) {
                    tv_video_name.setText(video.getTitle());
                    uploader_id_select = video.getAuthorID();
                    uploader_name_select = video.getAuthorName();
                    break;
                }
                index_gallery++;
            }
            gallery_landscape.setSelection(index_gallery);

            // Rebuilding the portrait pages also recomputes index_gallery from video_id_select.
            setWorkspaceData();

            // There are three paths. A first run loads the video and starts the hide timer. A
            // return from the service reloads the video by index at the saved position. Any other
            // resume just seeks to the saved position and re-arms the service hand-off.
            if (isFirstRun) {
                isFirstRun = false;
                startVideo();
                timer.start();
            } else {
                if (isFromService) {
                    playVideo(stopPosition);

                } else {
                    video_view.seekTo(stopPosition);
                    needStarService = true;
                }

                // After rotation the hide timer starts again; other resumes reapply the current
                // fullscreen state to the overlays.
                if (isChangeOrientation) {

                    isChangeOrientation = false;
                    timer.start();
                } else {
                    controlScreenMode();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits list_video into pages of three. The page count is rounded up, so 7 videos give 7 / 3
     * = 2, plus 1 for the remainder, making 3 pages. It also sets index_gallery to the position of
     * video_id_select.
     */
    private void setWorkspaceData() {
        try {
            work.removeAllViews();
            listGalleryPortraitView.clear();
            int size = list_video.size() / 3;
            if (list_video.size() % 3 != 0) {
                size++;
            }

            // j carries on between pages: after every third item the inner loop moves j past it
            // and breaks. With 7 videos, the pages hold items 0–2, 3–5 and 6, and are given j
            // values 3, 6 and 7.
            for (int i = 0, j = 0; i < size; i++) {
                List<Video> list = new ArrayList<Video>();
                for (; j < list_video.size(); j++) {
                    list.add(list_video.get(j));
                    if (video_id_select.equals(list_video.get(j).getVideoID())) {
                        index_gallery = j;
                    }

                    if ((j + 1) % 3 == 0) {
                        j++;
                        break;
                    }
                }

                if (list.size() > 0) {
                    GalleryPortraitItemView gallery = new GalleryPortraitItemView(this, list,
                            onClickListener, j);
                    listGalleryPortraitView.add(gallery);
                    work.addView(gallery.getView());
                }
            }

            // The scroll to the current page, index_gallery / 3, is posted 200 ms later rather
            // than done at once. For example, index 4 scrolls to page 1.
            work.postDelayed(new Runnable() {

                @Override
                public void run() {
                    work.scrollToScreen(index_gallery / 3);

                }
            }, 200);
        } catch (Exception ex) {
        }
    }

    /**
     * On every page change, every page's frame is reset, and only the page holding the current
     * video marks its slot. For example, index 7 selects slot 1 on page 2.
     */
    private OnToScreenListener ot_listener = new OnToScreenListener() {

        @Override
        public void ToScreenEvent(int CurrScreen) {
            try {
                for (int i = 0; i < listGalleryPortraitView.size(); i++) {
                    GalleryPortraitItemView gallery = listGalleryPortraitView.get(i);
                    gallery.resetFrame();
                    if (index_gallery / 3 == i) {
                        gallery.setSelection(index_gallery % 3);
                    }
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Binds the layout's views and wires every control. Most handlers first cancel the hide timer
     * and clear isFullscreen, so touching a control keeps the overlay visible.
     */
    private void initView() {
        ll_admob = (LinearLayout) findViewById(R.id.ll_admob);
        gallery_landscape = (GridView) findViewById(R.id.gallery_landscape);
        gallery_portrait = (LinearLayout) findViewById(R.id.gallery_portrait);
        rl_video_frame = (RelativeLayout) findViewById(R.id.rl_video_frame);
        video_view = (VideoView) findViewById(R.id.video);
        loading_icon = (ProgressBar) findViewById(R.id.loading_icon);
        rl_control_view = (RelativeLayout) findViewById(R.id.rl_control_view);
        progressBar = (SeekBar) findViewById(R.id.progress_bar);
        curTime = (TextView) findViewById(R.id.tv_progressbar_curtime);
        maxTime = (TextView) findViewById(R.id.tv_progressbar_durationtime);
        imv_loop = (ImageView) findViewById(R.id.btn_loop);
        tv_video_name = (TextView) findViewById(R.id.tv_video_name);
        imv_shuffle = (ImageView) findViewById(R.id.btn_shuffle);
        imv_back = (ImageView) findViewById(R.id.imv_back);
        imv_pre = (ImageView) findViewById(R.id.imv_pre);
        imv_play = (ImageView) findViewById(R.id.imv_play);
        imv_next = (ImageView) findViewById(R.id.imv_next);
        imv_menu = (ImageView) findViewById(R.id.imv_menu);

        loading_icon.setVisibility(View.GONE);
        progressBar.setProgress(0);
        // Maps the touch x to a time as x / width * duration. For example, x 250 on a 500 px bar
        // with a 200000 ms video seeks to 100000 ms, and the bar shows 99999. Returning true
        // consumes the event, so the SeekBar's own drag handling does not run.
        progressBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getX();
                        progressBar.setProgress((int) (x / progressBar.getWidth() * video_view
                                .getDuration() - 1));
                        video_view.seekTo((int) (x / progressBar.getWidth() * video_view
                                .getDuration()));
                        setCurrentTime(progressBar.getProgress());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xMove = event.getX();
                        progressBar.setProgress((int) (xMove / progressBar.getWidth() * video_view
                                .getDuration() - 1));
                        video_view.seekTo((int) (xMove / progressBar.getWidth() * video_view
                                .getDuration()));
                        setCurrentTime(progressBar.getProgress());
                        break;
                }

                return true;
            }
        });
        // The icon reflects the loop mode read from preferences; a value outside 0–2 leaves the
        // layout's drawable.
        switch (loop_mode) {
            case 0:
                imv_loop.setImageResource(R.drawable.audio_repeat_off);
                break;
            case 1:
                imv_loop.setImageResource(R.drawable.audio_repeat_track);
                break;
            case 2:
                imv_loop.setImageResource(R.drawable.audio_repeat_all);
                break;
        }
        imv_loop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                // Advances the loop mode in the cycle 0, 1, 2, 0 and commits it to preferences at
                // once.
                switch (loop_mode) {
                    case 0:
                        loop_mode = 1;
                        imv_loop.setImageResource(R.drawable.audio_repeat_track);
                        break;
                    case 1:
                        loop_mode = 2;
                        imv_loop.setImageResource(R.drawable.audio_repeat_all);
                        break;
                    case 2:
                        loop_mode = 0;
                        imv_loop.setImageResource(R.drawable.audio_repeat_off);
                        break;
                }

                editor.putInt(getString(R.string.pref_loop_mode), loop_mode);
                editor.commit();
            }
        });
        imv_shuffle
                .setImageResource(isShuffle ? R.drawable.audio_shuffle_on
                        : R.drawable.audio_shuffle_off);
        imv_shuffle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                // Reorders list_video in place. The current video keeps playing, and
                // setWorkspaceData finds its new position from video_id_select.
                isShuffle = !isShuffle;
                imv_shuffle.setImageResource(isShuffle ? R.drawable.audio_shuffle_on
                        : R.drawable.audio_shuffle_off);
                if (isShuffle) {
                    Collections.shuffle(list_video);
                } else {
                    Collections.sort(list_video, comparatorVideo);
                }
                // The ids handed to AudioService follow the new order, as index_gallery does.
                list_video_id.clear();
                for (Video video : list_video) list_video_id.add(video.getVideoID());

                imageAdapter.notifyDataSetChanged();
                gallery_landscape.setSelection(index_gallery);
                setWorkspaceData();

                editor.putBoolean(getString(R.string.pref_is_shuffle), isShuffle);
                editor.commit();
            }
        });
        // Tapping the video area cancels the timer and toggles between showing and hiding the
        // controls.
        rl_video_frame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timer != null)
                    timer.cancel();

                isFullscreen = !isFullscreen;
                controlScreenMode();
            }
        });
        video_view.setKeepScreenOn(true);
        // Runs each time a new URI finishes preparing. The duration label is built in whole
        // seconds; for example, 125000 ms is 125 s, which shows as "02:05". The seek bar maximum
        // becomes the duration in milliseconds. The progress thread is started only the first
        // time, and playback starts and then seeks to stopPosition.
        video_view.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    loading_icon.setVisibility(View.GONE);
                    imv_play.setEnabled(true);
                    int duration = video_view.getDuration() / 1000;
                    int max_minute = duration / 60;
                    int max_second = duration % 60;
                    maxTime.setText(String.format("%02d", max_minute) + ":" + String.format("%02d", max_second));
                    imv_play.setImageResource(R.drawable.btn_control_pause);
                    progressBar.setMax(video_view.getDuration());
                    isRunning.set(true);
                    isPausing.set(false);
                    if (!progressThread.isAlive())
                        progressThread.start();
                    video_view.start();
                    video_view.seekTo(stopPosition);

                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
        video_view.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                imv_play.setImageResource(R.drawable.btn_control_play);

                // Mode 0 leaves the play icon showing, mode 1 restarts the same video, and mode 2
                // advances to the next video, wrapping from the last index to 0, from the start.
                switch (loop_mode) {
                    case 0:
                        // Do nothing
                        break;
                    case 1:
                        imv_play.setImageResource(R.drawable.btn_control_pause);
                        video_view.start();
                        break;
                    case 2:
                        if (index_gallery < list_video.size() - 1) {
                            index_gallery++;
                        } else {
                            index_gallery = 0;
                        }
                        playVideo(0);

                        break;
                }
            }
        });
        // Returning true marks the error as handled, so VideoView does not go on to call the
        // completion listener.
        video_view.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                doWhenPlayVideoFail();
                return true;
            }
        });
        imv_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CancelGetVideoTask();
                finish();

            }
        });
        // Steps back only while not on the first video; there is no wrap to the end.
        imv_pre.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }
                if (index_gallery > 0) {
                    index_gallery--;
                    CancelGetVideoTask();
                    playVideo(0);
                }

            }
        });
        // A pause made with this button clears needStarService, so leaving the activity afterwards
        // does not start AudioService.
        imv_play.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                if (!video_view.isPlaying()) {
                    doOnPlay();
                } else {
                    doOnPause(true);
                    needStarService = false;
                }

            }
        });
        // Steps forward only while not on the last video; unlike completion in mode 2, this does
        // not wrap.
        imv_next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                if (index_gallery < list_video.size() - 1) {
                    index_gallery++;
                    CancelGetVideoTask();
                    playVideo(0);
                }
            }
        });
        // Opens the quick-action menu for the current video, anchored to the menu button, with the
        // folder id and current path.
        imv_menu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                quickAction.show(list_video.get(index_gallery), imv_menu, folder_id, video_path);
            }
        });
        gallery_landscape.setOnItemClickListener(onItemGalleryClick);
        tv_video_name.requestFocus();
    }

    /**
     * Grid positions equal indexes in list_video because the adapter is positional; tapping the
     * video already playing does nothing.
     */
    private OnItemClickListener onItemGalleryClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (timer != null) {
                isFullscreen = false;
                timer.cancel();
            }
            if (index_gallery != position) {
                index_gallery = position;
                CancelGetVideoTask();
                playVideo(0);
            }
        }
    };

    /**
     * The clicked thumbnail's tag holds its index in list_video. Clicks are ignored while the
     * controls are disabled in fullscreen.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isEnable) {

                if (timer != null) {
                    isFullscreen = false;
                    timer.cancel();
                }

                int index = Integer.parseInt(v.getTag().toString());
                if (index_gallery != index) {
                    index_gallery = index;
                    CancelGetVideoTask();
                    playVideo(0);
                }
            }
        }
    };

    /**
     * Orders videos by getIndex ascending; Integer.compare avoids the overflow a subtraction could
     * give.
     */
    private Comparator<Video> comparatorVideo = new Comparator<Video>() {
        @Override
        public int compare(Video video1, Video video2) {
            return Integer.compare(video1.getIndex(), video2.getIndex());
        }
    };

    /**
     * setFillAfter keeps the final alpha after each fade, so hidden overlays stay invisible
     * instead of snapping back.
     */
    private void initAnimation() {
        anim_alpha_appear = new AlphaAnimation(0, 1);
        anim_alpha_appear.setDuration(DURATION_ANIM);
        anim_alpha_appear.setFillAfter(true);

        anim_alpha_hide = new AlphaAnimation(1, 0);
        anim_alpha_hide.setDuration(DURATION_ANIM);
        anim_alpha_hide.setFillAfter(true);

    }

    /**
     * In landscape it fades the controls and the grid by isFullscreen, and always fades the ad
     * out. In portrait it fades the controls and the ad. Controls are disabled while hidden, so
     * invisible views do not react to taps.
     */
    private void controlScreenMode() {

        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            rl_control_view.startAnimation(isFullscreen ? anim_alpha_hide : anim_alpha_appear);
            gallery_landscape.startAnimation(isFullscreen ? anim_alpha_hide : anim_alpha_appear);
            ll_admob.startAnimation(anim_alpha_hide);
        } else {
            rl_control_view.startAnimation(isFullscreen ? anim_alpha_hide : anim_alpha_appear);
            ll_admob.startAnimation(isFullscreen ? anim_alpha_hide : anim_alpha_appear);
        }

        setControlButtonStatus(!isFullscreen);
    }

    /**
     * Expects index_gallery to already be a valid index. It syncs the grid, page, title and
     * selected ids to that video, then loads it from _stopPosition.
     */
    private void playVideo(int _stopPosition) {
        gallery_landscape.setSelection(index_gallery);
        work.scrollToScreen(index_gallery / 3);
        imageAdapter.notifyDataSetChanged();
        tv_video_name.setText(list_video.get(index_gallery).getTitle());
        video_id_select = list_video.get(index_gallery).getVideoID();
        uploader_id_select = list_video.get(index_gallery).getAuthorID();
        uploader_name_select = list_video.get(index_gallery).getAuthorName();

        stopPosition = _stopPosition;
        startVideo();
    }

    /**
     * Looks for a path in this order: a local file named by the id plus .mp4 in Utils.getVideoDir,
     * then the stored database link, then a background fetch. If the video directory throws
     * IOException, vid_file stays null and the database link is used.
     */
    private void startVideo() {
        loading_icon.setVisibility(View.VISIBLE);
        String strPath = "";
        File vid_file = null;
        try {
            vid_file = new File(Utils.getVideoDir(), video_id_select + ".mp4");
        } catch (IOException e) {
        }

        if (vid_file != null && vid_file.exists()) {
            strPath = vid_file.getAbsolutePath();
        } else {
            strPath = db.getVideoLink(video_id_select);
        }

        // While fetching, playback pauses without saving the old video's position, so the target
        // position set by playVideo survives. The play button stays disabled until the result
        // arrives.
        if (strPath == null || strPath.length() == 0) {
            doOnPause(false);
            imv_play.setEnabled(false);
            getVideoTask = new GetVideoTask();
            getVideoTask.execute();
        } else {
            video_path = strPath;
            // Setting the URI starts preparation, which ends in onPrepared starting playback.
            video_view.setVideoURI(Uri.parse(video_path));
        }

        needStarService = true;
    }

    /**
     * Acts only once a fetch task has been created. cancel(true) may interrupt the fetch thread;
     * the loading spinner is hidden and the play button restored.
     */
    private void CancelGetVideoTask() {
        if (getVideoTask != null) {
            getVideoTask.cancel(true);
            loading_icon.setVisibility(View.GONE);
            imv_play.setEnabled(true);
            imv_play.setImageResource(R.drawable.btn_control_pause);
        }
    }

    /**
     * Back while the loading spinner shows cancels the fetch first; the normal back handling then
     * still runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (hasWindowFocus() && (keyCode == KeyEvent.KEYCODE_BACK) && (loading_icon != null)
                && (loading_icon.getVisibility() == View.VISIBLE)) {
            CancelGetVideoTask();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests the orientation opposite to the one recorded in onStart.
     */
    public void rotateScreen() {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Positional adapter over list_video for the landscape grid. getView outlines the selected
     * video in green and, as a side effect, sets index_gallery to that video's position whenever
     * it is drawn.
     */
    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return list_video == null ? 0 : list_video.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ListContent holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_video_thumb_view_vertical, null);
                holder = new ListContent();
                holder.frame_thumb_view = (LinearLayout) convertView
                        .findViewById(R.id.frame_thumb_view);
                holder.imv_thumb_view = (VideoThumbView) convertView
                        .findViewById(R.id.imv_thumb_view);
                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }
            Video video = list_video.get(position);
            if (video_id_select.equals(video.getVideoID())) {
                holder.frame_thumb_view.setBackgroundResource(R.drawable.shape_green);
                index_gallery = position;
            } else {
                holder.frame_thumb_view.setBackgroundResource(R.drawable.shape_white);
            }
            holder.imv_thumb_view.load(video.getThumbURL(), video.getVideoID());
            return convertView;
        }
    }

    /**
     * View holder cached in each grid cell's tag so convertView reuse skips findViewById.
     */
    private class ListContent {
        LinearLayout frame_thumb_view;
        VideoThumbView imv_thumb_view;
    }

    private class GetVideoTask extends AsyncTask<Boolean, Integer, String> {

        /**
         * The video the task was started for, so the link is stored under it even if another
         * video has been chosen since.
         */
        private final String videoID = video_id_select;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the watch page through SrcGrabber and takes the link from it with
         * Utils.getYouTubeLink. A non-null link is stored under videoID for later starts. Any
         * exception returns "".
         */
        @Override
        protected String doInBackground(Boolean... params) {
            String strPath = "";
            try {
                SrcGrabber srb = new SrcGrabber();
                String code = srb.grabSource("http://www.youtube.com/watch?v=" + videoID);
                strPath = Utils.getYouTubeLink(code);
                if (strPath != null) {
                    DB.getInstance().updateVideoLink(videoID, strPath);
                }
            } catch (Exception e) {
                strPath = "";
            }
            return strPath;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread. A non-empty link is loaded, while null or empty goes to the
         * failure path.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null && result.length() > 0) {
                video_path = result;
                video_view.setVideoURI(Uri.parse(video_path));
            } else {
                doWhenPlayVideoFail();
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss; for example, 61500 ms is 61 s, which shows as "01:01".
     */
    private void setCurrentTime(int time) {
        int duration = time / 1000;
        int min = duration / 60;
        int sec = duration % 60;
        curTime.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
    }

    /**
     * A ringing call clears needStarService, so the onStop that follows does not start
     * AudioService.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    needStarService = false;
                }
                super.onCallStateChanged(state, incomingNumber);
            } catch (Exception e) {
            }
        }
    };

    /**
     * The parameter shadows the isEnable field, which is updated through this so the portrait
     * click handler sees the new state.
     */
    private void setControlButtonStatus(boolean isEnable) {
        ll_admob.setEnabled(isEnable);
        progressBar.setEnabled(isEnable);
        imv_loop.setEnabled(isEnable);
        imv_shuffle.setEnabled(isEnable);
        imv_back.setEnabled(isEnable);
        imv_pre.setEnabled(isEnable);
        imv_play.setEnabled(isEnable);
        imv_next.setEnabled(isEnable);
        imv_menu.setEnabled(isEnable);
        gallery_landscape.setEnabled(isEnable);
        this.isEnable = isEnable;
    }

    /**
     * Clearing isPausing lets the progress thread resume posting seek bar updates.
     */
    private void doOnPlay() {
        if (video_view != null) {
            video_view.start();
            progressBar.setProgress(video_view.getCurrentPosition());
        }
        imv_play.setImageResource(R.drawable.btn_control_pause);
        isPausing.set(false);
    }

    /**
     * With isRemember false, stopPosition keeps the value set before the call. startVideo uses
     * this so a new video's target position is not overwritten by the old video's position.
     */
    private void doOnPause(boolean isRemember) {
        if (video_view != null) {
            video_view.pause();
            if (isRemember) {
                stopPosition = video_view.getCurrentPosition();
            }
            progressBar.setProgress(stopPosition);
        }
        imv_play.setImageResource(R.drawable.btn_control_play);
        isPausing.set(true);
    }

    /**
     * Removes the stored link for the current video, so the next start of it looks for a local
     * file or fetches again. The failure also clears needStarService.
     */
    private void doWhenPlayVideoFail() {
        db.removeVideoLink(video_id_select);
        loading_icon.setVisibility(View.GONE);
        imv_play.setEnabled(true);
        Toast.makeText(YouTubePlayerActivity.this, getString(R.string.cannot_play_video),
                Toast.LENGTH_SHORT).show();
        needStarService = false;
    }

}
