/*
 * Base activity that gives subclasses shared helpers: a connectivity check, info and error
 * dialogs, date formatting, soft keyboard control and launching the video player. The keyboard
 * helpers act on whatever view has focus. ShowSoftKeyboard is also used by dialogs that adapters
 * open on this activity.
 */
package com.garsavo.tubebox.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.ui.YouTubePlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseActivity extends Activity{
	
	/**
	 * Used as a dialog button listener so that tapping the button closes the activity.
	 */
	public DialogInterface.OnClickListener listenerFinish = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	
	/**
	 * Returns true only when mobile or Wi-Fi reports connected or connecting and the active
	 * network is also available and connected. A device with no mobile or no Wi-Fi network info
	 * counts that one as off; any exception yields false.
	 */
	public boolean isInternetOn(){
		boolean b = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			
			boolean is3g = false;
			boolean isWifi = false;
			if(cm != null){
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				is3g = mobile != null && mobile.isConnectedOrConnecting();
				isWifi = wifi != null && wifi.isConnectedOrConnecting();
			}
			
			if(is3g || isWifi){
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) 
					b = true;
			}
		} catch (Exception e) {}
			
		return b;
	}
	
	public void MsgBox(String aTitle, String aMsg){
		new AlertDialog.Builder(this)
			.setTitle(aTitle)
			.setMessage(aMsg)
			.setPositiveButton(getResources().getString(R.string.close), null)
			.show();
	}
	
	public void MsgBoxError(String aMsg){
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.error))
			.setMessage(aMsg)
			.setPositiveButton(getResources().getString(R.string.close), null)
			.show();
	}
	
	public void MsgBoxErrorWithListener(String aMsg, DialogInterface.OnClickListener listener){
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.error))
			.setMessage(aMsg)
			.setPositiveButton(getResources().getString(R.string.close), listener)
			.show();
	}
	
	/**
	 * Any formatting failure, such as an invalid pattern, is rethrown as a plain Exception that
	 * carries only the message, so the caller must handle it.
	 */
	public static String FormatDateTime(String pattern, long milliseconds) throws Exception{
		try {
			Date d = new Date(milliseconds);
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.format(d);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Unlike the overload above, this one swallows failures and returns an empty string when the
	 * pattern is invalid or formatting fails.
	 */
	public static String FormatDateTime(String pattern, Date date){
		String strDate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			strDate = sdf.format(date);
		} catch (Exception e) {}

		return strDate;		
	}
	
	public void HideSoftKeyboard(){
		// With no focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		if(getCurrentFocus() != null){
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 	
		}
	}
	
	public void ShowSoftKeyboard(final EditText et){
		et.requestFocus();
		// The keyboard request waits 200 ms after focus is requested, so it runs after a dialog
		// that was just shown has been laid out.
		et.postDelayed(new Runnable() {
		    @Override public void run() {
		        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(et, 0);
		    }
		}, 200);
	}
	
	/**
	 * Each call starts a new player screen, and the two ids are sent as intent extras.
	 */
	public void displayVideo(String video_id, int folder_id){
		Intent intentPlayer = new Intent(BaseActivity.this, YouTubePlayerActivity.class);
		intentPlayer.putExtra("Video_ID", video_id);
		intentPlayer.putExtra("Folder_ID", folder_id);
		startActivity(intentPlayer);
	}
}
