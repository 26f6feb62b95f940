package com.garsavo.tubebox.dragdroplistview;

/**
 * Told when a dragged row is dropped: it moves from position "from" to position "to".
 */
public interface DropListener {
	
	void onDrop(int from, int to);
}
