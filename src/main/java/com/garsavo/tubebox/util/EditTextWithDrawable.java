package com.garsavo.tubebox.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.garsavo.instatubefree.R;

/**
 * EditText with a clear icon on its right. The icon starts hidden; setDrawableRightVisible shows
 * it, and a tap on it empties the text and hides it again. It also hides whenever the text becomes
 * empty.
 */
public class EditTextWithDrawable extends EditText {

	private Drawable mClearIcon;
	
	public EditTextWithDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// A drawableRight given in the layout is used as the icon; otherwise the clear icon.
		Drawable[] drawables = getCompoundDrawables();
		mClearIcon = drawables[2];
		if (mClearIcon == null) {
			mClearIcon = context.getDrawable(R.drawable.clear_icon_selector);
		}
		mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
		setDrawableRight(null);
		
		addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					setDrawableRight(null);
				}
			}
		});
	}
	
	public void setDrawableRightVisible() {
		setDrawableRight(mClearIcon);
	}
	
	private void setDrawableRight(Drawable right) {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
	}
	
	/**
	 * A touch whose x falls in the icon's strip at the right edge, inside the right padding, is
	 * taken by the icon: on release it clears the text. Other touches go to the EditText.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable right = getCompoundDrawables()[2];
		if (right != null) {
			int iconLeft = getWidth() - getPaddingRight() - right.getBounds().width();
			if (event.getX() >= iconLeft) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText("");
					setDrawableRight(null);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
