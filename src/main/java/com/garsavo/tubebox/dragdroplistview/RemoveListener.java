package com.garsavo.tubebox.dragdroplistview;

/**
 * Told when the row at position "which" is removed from a drag-and-drop list.
 */
public interface RemoveListener {
	
	void onRemove(int which);
}
