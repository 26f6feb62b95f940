/*
 * Starts StandInServer, builds the launcher activity under Robolectric and drains the main looper,
 * so that work posted during setup has run. It then prints the title and walks the decor view,
 * printing each visible view's class, resource name and text, indented two spaces per level.
 */
package com.garsavo.tubebox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavo.tubebox.ui.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start (README): plays Android's part, the host, with Robolectric. It starts the stand-in
 * server, launches the launcher activity and prints what its screen shows.
 */
@RunWith(StandInTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped with its whole subtree, so its children are never
		// printed.
		if (view.getVisibility() != View.VISIBLE) return;
		String name = view.getClass().getSimpleName();
		// Only a positive id is looked up by name; a view without an id prints none.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + name + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
