package com.garsavo.tubebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garsavo.instatubefree.R;

/**
 * Settings and account state. Region, sort order, tokens, expiry and user name live in the
 * default SharedPreferences under the pref_* keys, the first two as SettingActivity writes them;
 * the authorization code and the last ad load time are kept in memory only.
 */
public class Config {

	private Context mContext;
	private SharedPreferences mPrefs;

	private String mCodeToken;
	private int mLastAdmob;

	public Config(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private String key(int resId) {
		return mContext.getString(resId);
	}

	/**
	 * default_id holds region, sort order and quality in that order.
	 */
	private String defaultId(int index) {
		return mContext.getResources().getStringArray(R.array.default_id)[index];
	}

	public String getRegion() {
		return mPrefs.getString(key(R.string.pref_region_id), defaultId(0));
	}

	public String getSortBy() {
		return mPrefs.getString(key(R.string.pref_sort_by_id), defaultId(1));
	}

	public String getAndroidAccessToken() {
		return mPrefs.getString(key(R.string.pref_access_token), null);
	}

	public void setAndroidAccessToken(String token) {
		mPrefs.edit().putString(key(R.string.pref_access_token), token).commit();
	}

	public String getAndroidRefreshToken() {
		return mPrefs.getString(key(R.string.pref_refresh_token), null);
	}

	public void setAndroidRefreshToken(String token) {
		mPrefs.edit().putString(key(R.string.pref_refresh_token), token).commit();
	}

	/**
	 * Epoch milliseconds; 0 until a token is stored, so an absent token counts as expired.
	 */
	public long getExpiredTimeToken() {
		return mPrefs.getLong(key(R.string.pref_access_expire_time), 0);
	}

	public void setExpiredTimeToken(long time) {
		mPrefs.edit().putLong(key(R.string.pref_access_expire_time), time).commit();
	}

	/**
	 * null until a name is set; logout sets "".
	 */
	public String getUsername() {
		return mPrefs.getString(key(R.string.pref_youtube_uid), null);
	}

	public void setUsername(String username) {
		mPrefs.edit().putString(key(R.string.pref_youtube_uid), username).commit();
	}

	public synchronized String getCodeToken() {
		return mCodeToken;
	}

	public synchronized void setCodeToken(String code) {
		mCodeToken = code;
	}

	/**
	 * Seconds since the epoch of the last ad load; 0 before the first.
	 */
	public synchronized int getLastAdmob() {
		return mLastAdmob;
	}

	public synchronized void setLastAdmob(int time) {
		mLastAdmob = time;
	}
}
