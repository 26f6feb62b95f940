package com.garsavo.tubebox.dragdroplistview;

import android.view.View;
import android.widget.ListView;

/**
 * Told about a row being dragged in a drag-and-drop list: where it is, and when the drag starts
 * and stops on a row view.
 */
public interface DragListener {
	
	/**
	 * x and y are the touch position inside the list while the row is dragged.
	 */
	void onDrag(int x, int y, ListView listView);
	
	void onStartDrag(View itemView);
	
	void onStopDrag(View itemView);
}
