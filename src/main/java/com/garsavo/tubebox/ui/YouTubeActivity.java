/*
 * Hosts the YouTube screen: three swipeable pages in a WorkspaceView, with a three-tab bar above
 * them that mirrors the current page. Tab_Position is the shared state. A tab tap sets it and
 * scrolls the workspace, and a swipe reports the new screen through ot_listener. Either path then
 * calls ControlTopMenuBar to repaint the tabs. folder_id comes from the launching intent, and
 * YTSearchView reads it while it is being constructed.
 */
package com.garsavo.tubebox.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;
import com.garsavo.tubebox.util.WorkspaceView;

public class YouTubeActivity extends BaseActivity
{
	private YTFeaturedCategoriesView featuredView;
	private YTFeaturedCategoriesView categoryView;
	private YTFeaturedCategoriesView myAccountView;
	private YTSearchView searchView;

	private WorkspaceView work;

	private RelativeLayout rl_tab_feed;
	private RelativeLayout rl_tab_category;
	private RelativeLayout rl_tab_search;

	private ImageView imv_tab_feed;
	private ImageView imv_tab_category;
	private ImageView imv_tab_search;

	private TextView tv_tab_feed;
	private TextView tv_tab_category;
	private TextView tv_tab_search;

	/**
	 * Index of the selected tab, equal to the workspace screen index. It stays -1 until onCreate
	 * sets it to 0.
	 */
	private int Tab_Position = -1;
	private LinearLayout ll_Workspace;

	/**
	 * Target folder from the intent's Folder_ID extra, or -1 when the extra is absent.
	 * YTSearchView treats negative values as no folder.
	 */
	public int folder_id;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must be read before the views below are built, because YTSearchView's constructor
		// uses it.
		folder_id = getIntent().getIntExtra("Folder_ID", -1);

		setContentView(R.layout.tb_youtube_view);

		featuredView = new YTFeaturedCategoriesView(this, 0);
		categoryView = new YTFeaturedCategoriesView(this, 1);
		myAccountView = new YTFeaturedCategoriesView(this, 4);
		searchView = new YTSearchView(this);

		rl_tab_feed = (RelativeLayout) findViewById(R.id.rl_tab_left);
		rl_tab_category = (RelativeLayout) findViewById(R.id.rl_tab_middle);
		rl_tab_search = (RelativeLayout) findViewById(R.id.rl_tab_right);

		imv_tab_feed = (ImageView) findViewById(R.id.imv_tab_left);
		imv_tab_category = (ImageView) findViewById(R.id.imv_tab_middle);
		imv_tab_search = (ImageView) findViewById(R.id.imv_tab_right);

		tv_tab_feed = (TextView) findViewById(R.id.tv_tab_left_title);
		tv_tab_category = (TextView) findViewById(R.id.tv_tab_middle_title);
		tv_tab_search = (TextView) findViewById(R.id.tv_tab_right_title);

		// Tags 0, 1 and 2 are the workspace screen indices that menuOnClick scrolls to, so they
		// must match the order of the addView calls below.
		rl_tab_feed.setTag(0);
		rl_tab_category.setTag(1);
		rl_tab_search.setTag(2);

		rl_tab_feed.setOnClickListener(menuOnClick);
		rl_tab_category.setOnClickListener(menuOnClick);
		rl_tab_search.setOnClickListener(menuOnClick);

		ll_Workspace = (LinearLayout) findViewById(R.id.ll_workspace);
		Tab_Position = 0;

		work = new WorkspaceView(this, null, Tab_Position, ot_listener);
		work.setTouchSlop(50);
		// Screen order is 0 featuredView, 1 myAccountView, 2 searchView, so the middle tab shows
		// myAccountView.
		work.addView(featuredView.getView());
		work.addView(myAccountView.getView());
		work.addView(searchView.getView());

		// The workspace fills the display width and the display height minus 90dp.
		int heightWorkspace = getWindowManager().getDefaultDisplay().getHeight() - Utils.dp2px(90f, this);
		ll_Workspace.addView(work, getWindowManager().getDefaultDisplay().getWidth(), heightWorkspace);

		ControlTopMenuBar();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// This runs on every start, so each return to the activity may call AdMob.startAdmob again
		// through loadAdMob's random check.
		searchView.loadAdMob();
	}

	/**
	 * Field initialisers run before onCreate, so this listener already exists when it is passed to
	 * the WorkspaceView. It receives the screen the workspace lands on and keeps the tab bar in
	 * step with swipes.
	 */
	private WorkspaceView.OnToScreenListener ot_listener = new WorkspaceView.OnToScreenListener()
	{
		@Override
		public void ToScreenEvent(int CurrScreen)
		{
			Tab_Position = CurrScreen;
			ControlTopMenuBar();
		}
	};

	private View.OnClickListener menuOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				int newTab = (Integer) v.getTag();

				// A tap on the tab that is already selected does nothing. Otherwise the bar is
				// repainted first and then the workspace scrolls.
				if (Tab_Position != newTab)
				{
					Tab_Position = newTab;
					ControlTopMenuBar();
					work.scrollToScreen(Tab_Position);
				}
			}
			catch (Exception e)
			{
				// Reached if a tag is not an Integer, and only the message is shown.
				Toast.makeText(YouTubeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Resets all three tabs to the normal icon, grey text and no shadow, then highlights the one
	 * at Tab_Position. Any other value, such as -1, leaves all three normal.
	 */
	private void ControlTopMenuBar()
	{
		tv_tab_feed.setTextColor(getResources().getColor(R.color.gray_tab_text));
		tv_tab_category.setTextColor(getResources().getColor(R.color.gray_tab_text));
		tv_tab_search.setTextColor(getResources().getColor(R.color.gray_tab_text));
		tv_tab_feed.setShadowLayer(0f, 0f, 0f, 0);
		tv_tab_category.setShadowLayer(0f, 0f, 0f, 0);
		tv_tab_search.setShadowLayer(0f, 0f, 0f, 0);
		imv_tab_feed.setImageResource(R.drawable.ic_tab_feature_normal);
		imv_tab_category.setImageResource(R.drawable.ic_tab_category_normal);
		imv_tab_search.setImageResource(R.drawable.ic_tab_search_normal);

		switch (Tab_Position)
		{
		case 0:
			imv_tab_feed.setImageResource(R.drawable.ic_tab_feature_select);
			tv_tab_feed.setTextAppearance(getApplicationContext(), R.style.Tab_Title_Text);
			// The colour is set after setTextAppearance so that a colour in the style cannot
			// override it.
			tv_tab_feed.setTextColor(getResources().getColor(R.color.paper_yellow));
			break;
		case 1:
			imv_tab_category.setImageResource(R.drawable.ic_tab_category_select);
			tv_tab_category.setTextAppearance(getApplicationContext(), R.style.Tab_Title_Text);
			tv_tab_category.setTextColor(getResources().getColor(R.color.paper_yellow));
			break;
		case 2:
			imv_tab_search.setImageResource(R.drawable.ic_tab_search_select);
			tv_tab_search.setTextAppearance(getApplicationContext(), R.style.Tab_Title_Text);
			tv_tab_search.setTextColor(getResources().getColor(R.color.paper_yellow));
			break;
		}
	}
}
