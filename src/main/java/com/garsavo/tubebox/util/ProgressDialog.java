package com.garsavo.tubebox.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garsavo.instatubefree.R;

/**
 * Waiting dialog: a spinner and one line of text from layout progress_dialog, shown in place of the
 * AlertDialog's own message so that screens can keep it in an AlertDialog field.
 */
public class ProgressDialog extends AlertDialog {

	private TextView custom_message;
	
	public ProgressDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
		custom_message = (TextView) view.findViewById(R.id.custom_message);
		// No spacing around the custom view, so the layout's frame_dialog is the dialog's edge.
		setView(view, 0, 0, 0, 0);
	}
	
	/**
	 * Goes to the layout's text view, not to AlertDialog's message area, which stays empty so
	 * that the text is not shown twice. Callable before and after show().
	 */
	@Override
	public void setMessage(CharSequence message) {
		if (custom_message != null) {
			custom_message.setText(message);
		}
	}
}
