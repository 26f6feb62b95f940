/*
 * Builds the search tab's view: a search box, a list of video results with an ad header and a
 * load-more footer, and a loading overlay. Pressing the keyboard's search action stores the
 * keyword, clears the shared result list and restarts paging at offset 1. A tap on the footer
 * advances the offset by one page. Both paths go through doSearchVideo, whose callback appends
 * results and decides whether the footer stays. The handlers share list_video, video_offset and
 * keyword, so a new search must reset them before its request is sent.
 */
package com.garsavo.tubebox.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.EditTextWithDrawable;
import com.garsavo.tubebox.util.ListViewAdapterVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class YTSearchView
{
	/**
	 * Page size. Each request asks for one more than this, so a surplus result signals a further
	 * page. The footer label hard-codes the same 25.
	 */
	final static int VIDEO_PER_LOAD = 25;

	private View view;
	private YouTubeActivity activity;
	private RelativeLayout rl_loading;
	private EditTextWithDrawable et_search;
	private Button btn_cancel;
	private ListView lv_display;
	private List<Video> list_video;

	private YouTubeService service;
	private ListViewAdapterVideo video_adapter;
	/**
	 * 1-based start index of the current page: 1 for the first page, then 26, 51 and so on as
	 * load-more adds VIDEO_PER_LOAD.
	 */
	private int video_offset = 1;
	private String keyword = "";
	/**
	 * Counts the requests sent. A reply to any but the latest, such as a load-more page overtaken
	 * by a new search, is dropped.
	 */
	private int request_no = 0;

	private View footer_load_view;
	private RelativeLayout rl_load_more;
	private TextView tv_load_more;
	private ProgressBar progress_load_more;
	private TextView header_list_view;
	private LinearLayout ll_ad;

	public YTSearchView(YouTubeActivity main)
	{
		try
		{
			activity = main;
			service = new YouTubeService();
			list_video = new ArrayList<Video>();
			view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.yt_search_view,
					null, false);
			view.setClickable(true);

			et_search = (EditTextWithDrawable) view.findViewById(R.id.et_search);
			btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			lv_display = (ListView) view.findViewById(R.id.lv_display);
			rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
			TextView tv_guide = (TextView) view.findViewById(R.id.tv_guide);

			String str;

			// A negative folder_id, which the activity uses when no folder was passed, selects the
			// generic guide text. Otherwise the folder's title, in corner brackets, replaces the
			// ~n~ placeholder.
			if (activity.folder_id < 0)
			{
				str = activity.getString(R.string.click_plus_add);
			}
			else
			{
				Folder f = DB.getInstance().getAFolderByFolderID(activity.folder_id);
				str = activity.getString(R.string.click_plus_add_in);
				str = str.replace("~n~", "「" + f.getTitle() + "」");
			}

			tv_guide.setText(str);
			btn_cancel.setVisibility(View.GONE);
			rl_loading.setVisibility(View.GONE);
			et_search.addTextChangedListener(initTextWatcher());
			et_search.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						btn_cancel.setVisibility(View.VISIBLE);
				}
			});

			et_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Any editor action hides the cancel button, drops focus and hides the
					// keyboard, not only the search action.
					resetSearchBoxStatus();

					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						rl_loading.setVisibility(View.VISIBLE);
						keyword = v.getText().toString().trim();
						String str = activity.getResources().getString(R.string.search_result_for);
						str = str.replace("~n~", "「" + keyword + "」");
						header_list_view.setText(str);
						// Clearing the list and resetting the offset before the request makes the
						// callback treat the reply as a first page. It then builds a fresh adapter
						// and adds the footer again if needed.
						list_video.clear();
						if (video_adapter != null)
							video_adapter.notifyDataSetChanged();
						video_offset = 1;
						lv_display.removeFooterView(footer_load_view);
						tv_load_more.setVisibility(View.VISIBLE);
						progress_load_more.setVisibility(View.GONE);
						doSearchVideo();
					}
					// Returning false lets the default editor-action handling run as well.
					return false;
				}
			});

			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					resetSearchBoxStatus();
				}
			});

			footer_load_view = LayoutInflater.from(activity).inflate(R.layout.footer_load_more, null);
			rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
			tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
			progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);

			String strLoad = activity.getResources().getString(R.string.load_n_more).replace("~n~", String.valueOf(VIDEO_PER_LOAD));
			tv_load_more.setText(strLoad);
			tv_load_more.setVisibility(View.VISIBLE);
			lv_display.setVisibility(View.GONE);
			progress_load_more.setVisibility(View.GONE);

			rl_load_more.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The visible label doubles as a busy flag. It is hidden while a page loads,
					// so repeated taps during a request are ignored.
					if (tv_load_more.getVisibility() == View.VISIBLE)
					{
						tv_load_more.setVisibility(View.GONE);
						progress_load_more.setVisibility(View.VISIBLE);
						video_offset += VIDEO_PER_LOAD;
						doSearchVideo();
					}
				}
			});

			View view_header = LayoutInflater.from(activity).inflate(R.layout.header_listview, null);
			header_list_view = (TextView) view_header.findViewById(R.id.tv_text_header);
			ll_ad = (LinearLayout) view_header.findViewById(R.id.ll_admob);
			// The header is added before any adapter is set, which older ListView versions
			// require.
			lv_display.addHeaderView(view_header);

			AdMob.initAdView(activity);
			ll_ad.addView(AdMob.getAdView());

		}
		catch (Exception e)
		{
			// A failure here only shows the exception message, and fields after the failing step
			// stay null.
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadAdMob()
	{
		// nextInt(100) yields 0..99, and values 0..89 start the ad, so about nine calls in ten.
		if (new Random().nextInt(100) < 90)
		{
			AdMob.startAdmob();
		}
	}

	public View getView()
	{
		return view;
	}

	private void resetSearchBoxStatus()
	{
		btn_cancel.setVisibility(View.GONE);
		et_search.clearFocus();
		activity.HideSoftKeyboard();
	}

	private TextWatcher initTextWatcher()
	{
		return new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				String str = s.toString().trim();
				if (str.length() > 0)
				{
					et_search.setDrawableRightVisible();
				}
			}
		};
	}

	private void doSearchVideo()
	{
		final int request = ++request_no;
		// One extra result is requested to tell whether a further page exists
		service.search(keyword, VIDEO_PER_LOAD + 1, video_offset, new FeedCallback()
		{
			@Override
			public void onSuccess(List<Video> list)
			{
				if (request != request_no)
					return;
				rl_loading.setVisibility(View.GONE);
				lv_display.setVisibility(View.VISIBLE);

				// A null or empty reply only hides the overlay and shows the list. Existing
				// results and the footer are left as they were.
				if (list != null && list.size() > 0)
				{
					// Example: page one asks for 26. If 26 arrive, the footer is added and 25 are
					// kept. A later page from offset 26 that returns 10 removes the footer and
					// appends all 10.
					if (list.size() <= VIDEO_PER_LOAD)
						lv_display.removeFooterView(footer_load_view);
					else
					{
						if (video_offset == 1)
							lv_display.addFooterView(footer_load_view);
					}

					for (int i = 0; i < Math.min(VIDEO_PER_LOAD, list.size()); i++)
					{
						if (list_video != null)
							list_video.add(list.get(i));
					}

					// The first page gets a new adapter over list_video. Later pages are appended
					// to the same list and only need a refresh, after which the footer label
					// replaces the spinner.
					if (video_offset == 1)
					{
						video_adapter = new ListViewAdapterVideo(activity, list_video, activity.folder_id);
						lv_display.setAdapter(video_adapter);
					}
					else
					{
						video_adapter.notifyDataSetChanged();
						tv_load_more.setVisibility(View.VISIBLE);
						progress_load_more.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onFailure(MBError exception)
			{
				// A failed first page hides both the overlay and the list. A failed later page
				// keeps the results and resets the footer so the user can tap again.
				if (request != request_no)
					return;
				if (video_offset == 1)
				{
					rl_loading.setVisibility(View.GONE);
					lv_display.setVisibility(View.GONE);
				}
				tv_load_more.setVisibility(View.VISIBLE);
				progress_load_more.setVisibility(View.GONE);
			}
		});
	}
}
