/*
 * Custom title bar that inflates the app_title layout into itself. It exposes a title text setter
 * and a right image button that can be shown with a given image or hidden.
 */
package com.galmetix.tpms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetix.tpms.R;

public class AppTitleLayout extends RelativeLayout {

	private TextView mTextView;
	private ImageButton mImgBtnRight;

	public AppTitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with a null root drops the inflated root's own layout params, which is why
		// match-parent params are set on it before it is added.
		View v = LayoutInflater.from(this.getContext()).inflate(R.layout.app_title, null, false);
		// In the layout editor the view is added without these params, and the title text view and
		// the right button are not looked up.
		if (!v.isInEditMode()) {
			LayoutParams vMainParams =
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			v.setLayoutParams(vMainParams);
			mTextView = v.findViewById(R.id.textView_app_title);
			mImgBtnRight = v.findViewById(R.id.imageBtn_user_settings);

		}
		this.addView(v);
	}

	public final ImageButton getRightBtn() {
		return mImgBtnRight;
	}

	/**
	 * The title setters use mTextView, which is found only outside edit mode.
	 */
	public final void setTitleText(int resID) {
		mTextView.setText(resID);
	}
	public final void setTitleText(String s) {
		mTextView.setText(s);
	}

	/**
	 * INVISIBLE hides the button but keeps its space in the layout.
	 */
	public final void hideRightImgBtn() {
		mImgBtnRight.setVisibility(View.INVISIBLE);
	}
	public final void setRightImgBtn(int ResID) {
		mImgBtnRight.setImageResource(ResID);
		mImgBtnRight.setVisibility(View.VISIBLE);
	}
}
