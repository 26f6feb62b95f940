package com.garsavo.tubebox.ui;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.StandInTestRunner;
import com.garsavo.tubebox.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;

import static com.garsavo.tubebox.ui.YouTubeFeedsTest.chooseInDialog;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.follow;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.loadMore;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.page;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.rows;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.texts;
import static com.garsavo.tubebox.ui.YouTubeFeedsTest.youTubeFromDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The search tab with paging, and the sort setting in its query. "and" is a word of 26 of
 * the stand-in's 32 videos, so its results take two pages.
 */
@RunWith(StandInTestRunner.class)
public class SearchTest {

	@Before
	public void server() {
		StandInServer.start();
	}

	/** Types the words into the search tab's box and presses the keyboard's search key. */
	private static ListView search(YouTubeActivity yt, String words) {
		View tab = page(yt, 2);
		EditText box = (EditText) tab.findViewById(R.id.et_search);
		box.setText(words);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View loading = tab.findViewById(R.id.rl_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		Waits.until(() -> loading.getVisibility() != View.VISIBLE);
		return (ListView) tab.findViewById(R.id.lv_display);
	}

	private static int[] views(ListView lv) {
		List<String> texts = texts(lv, R.id.tv_num_view);
		int[] out = new int[texts.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = Integer.parseInt(texts.get(i).split(" ")[0]);
		}
		return out;
	}

	/** A swipe on the workspace moves the tab bar; the search box's icon clears what was typed. */
	@Test
	public void tabsFollowASwipeAndTheClearIconEmptiesTheBox() {
		YouTubeActivity yt = youTubeFromDashboard();
		View work = (View) page(yt, 0).getParent();
		TextView middle = (TextView) yt.findViewById(R.id.tv_tab_middle_title);
		int selected = yt.getResources().getColor(R.color.paper_yellow);
		assertNotEquals(selected, middle.getCurrentTextColor());
		long t = SystemClock.uptimeMillis();
		work.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		work.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 305, 0));
		work.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 305, 0));
		assertEquals(selected, middle.getCurrentTextColor());

		EditText box = (EditText) page(yt, 2).findViewById(R.id.et_search);
		box.setText("guitar");
		assertTrue(box.getCompoundDrawables()[2] != null);
		float x = box.getWidth() - box.getPaddingRight() - 1;
		box.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		box.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals("", box.getText().toString());
		assertEquals(null, box.getCompoundDrawables()[2]);
	}

	@Test
	public void searchTabPagesThroughResults() {
		YouTubeActivity yt = youTubeFromDashboard();
		yt.findViewById(R.id.rl_tab_right).performClick();
		ListView lv = search(yt, "and");
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals("Results for 「and」", ((TextView) lv.findViewById(R.id.tv_text_header)).getText().toString());
		assertEquals(25, rows(lv));
		assertEquals(1, lv.getFooterViewsCount());
		loadMore(lv);
		assertEquals(26, rows(lv));
		assertEquals(0, lv.getFooterViewsCount());

		// a new search starts again from the first page
		lv = search(yt, "guitar");
		assertEquals(Arrays.asList("Midnight Rain - acoustic guitar session", "Summer festival live set (full band)",
				"My first video: hello from TubeBox"),
				texts(lv, R.id.tv_video_name));
	}

	@Test
	public void sortChosenInSettingsOrdersTheResults() {
		int[] relevance = views(search(youTubeFromDashboard(), "and"));

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.ll_sort_by).performClick();
		chooseInDialog(Arrays.asList(settings.getResources().getStringArray(R.array.tb_arrange_video_by)).indexOf("viewCount"));

		int[] byViews = views(search(youTubeFromDashboard(), "and"));
		assertEquals(25, byViews.length);
		for (int i = 1; i < byViews.length; i++) {
			assertTrue(byViews[i - 1] >= byViews[i]);
		}
		assertNotEquals(Arrays.toString(relevance), Arrays.toString(byViews));
	}

	@Test
	public void failedSearchReachesTheFailurePath() {
		YouTubeActivity yt = youTubeFromDashboard();
		ListView lv = search(yt, "and");
		View label = lv.findViewById(R.id.tv_load_more);
		StandInServer.stop();
		try {
			// a later page fails: what is shown stays, the footer is ready again
			loadMore(lv);
			assertEquals(View.VISIBLE, label.getVisibility());
			assertEquals(View.GONE, lv.findViewById(R.id.progressBarLoadingSmall).getVisibility());
			assertEquals(25, rows(lv));
			assertEquals(1, lv.getFooterViewsCount());
			// a first page fails: the list is hidden
			search(yt, "cats");
			assertEquals(View.GONE, lv.getVisibility());
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void newSearchReplacesWhatIsShownAndWhatIsPending() {
		YouTubeActivity yt = youTubeFromDashboard();
		ListView lv = search(yt, "guitar");
		assertEquals(3, rows(lv));
		// no results: the old rows go, and a swipe on the list finds nothing stale
		lv = search(yt, "xylophone");
		assertEquals(1, lv.getChildCount()); // the header
		lv.scrollListBy(300);

		// a new search sent while a further page loads: only the new results, and the footer ready
		search(yt, "and");
		lv.findViewById(R.id.rl_load_more).performClick();
		search(yt, "and");
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Waits.until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		assertEquals(25, rows(lv));
		assertEquals(View.VISIBLE, lv.findViewById(R.id.tv_load_more).getVisibility());
		loadMore(lv);
		assertEquals(26, rows(lv));
	}
}
