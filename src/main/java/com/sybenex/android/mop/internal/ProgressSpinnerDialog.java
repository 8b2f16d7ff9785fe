/*
 * Shows a borderless, see-through dialog that holds a spinner with an optional caption, and dims
 * the screen behind it. The constructor runs initialize, which sets up the window and places the
 * spinner and a hidden caption in a centered LinearLayout. The setters only change those views, so
 * caption text set before show decides whether show reveals the caption. Whenever the window gains
 * focus while the environment's immersive mode is on, onWindowFocusChanged hides the system bars
 * again.
 */
package com.sybenex.android.mop.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.utils.LogUtils;

public class ProgressSpinnerDialog extends Dialog {
	
	/**
	 * These values are platform theme attributes, not style resources: the chosen one becomes the
	 * default style attribute of ProgressBar's three-argument constructor, so LARGE yields the big
	 * spinner and NORMAL the default size.
	 */
	public static class Style {
		public final static int NORMAL = android.R.attr.progressBarStyle;
		public final static int INVERSE = android.R.attr.progressBarStyleInverse;
		public final static int SMALL = android.R.attr.progressBarStyleSmall;
		public final static int SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse;
		public final static int LARGE =android.R.attr.progressBarStyleLarge;
		public final static int LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse;
	}
	
	private final String TAG = ProgressSpinnerDialog.class.getSimpleName();
	/**
	 * setPadding takes raw pixels, so this gap between spinner and caption is not scaled by screen
	 * density.
	 */
	private final int DEFAULT_PADDING = 10;
	
	private Context mContext;
	private ProgressBar mProgress;
	private TextView mTextView;
	private LinearLayout mLayout;
	
	public ProgressSpinnerDialog(Context context) {
		this(context, ProgressSpinnerDialog.Style.NORMAL);
	}
	
	public ProgressSpinnerDialog(Context context, int style) {
		super(context);
		
		mContext = context;
		initialize(style);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Flags are reapplied on each focus gain because the system can bring the bars back while
		// the dialog is showing.
		if (hasFocus) {
			Window window = getWindow();
			
			boolean isImmersiveMode = NcEnvironment.get().isImmersiveModeEnabled();
			if (isImmersiveMode && window != null) {
				// peekDecorView returns null rather than building the decor, so a window with no
				// content yet is skipped.
				View decorView = window.peekDecorView();
				if (decorView != null) {
					int uiOptions = decorView.getSystemUiVisibility();
					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
					
					// The sticky immersive flag only exists from KitKat on, so older releases get
					// just the hide and fullscreen flags.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					}
					
					decorView.setSystemUiVisibility(uiOptions);
				}
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
	}
	
	/**
	 * requestWindowFeature has to run before addContentView, so the no-title request comes first.
	 * Both the caption and the layout reuse one wrap-content params object.
	 */
	private void initialize(int style) {
		// dialog style
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setDimBehind(true);
		
		// dialog content view
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mProgress = new ProgressBar(mContext, null, style);
		mProgress.setLayoutParams(params);
		
		mTextView = new TextView(mContext);
		// The caption starts hidden; show makes it visible only when text has been set.
		mTextView.setVisibility(View.GONE);
		mTextView.setLayoutParams(params);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
		
		mLayout = new LinearLayout(mContext);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(mProgress);
		mLayout.addView(mTextView);
		
		addContentView(mLayout,	params);
	}
	
	/**
	 * Any IllegalArgumentException from the window flag change is logged, so the caller is never
	 * interrupted.
	 */
	public void setDimBehind(boolean dim) {
		try {
			if (dim) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		} catch (IllegalArgumentException e) {
			LogUtils.w(TAG, "IllegalArgumentException : ", e);
		}
	}
	
	/**
	 * Side by side, the gap goes on the caption's left; in any other orientation it goes on top,
	 * matching initialize.
	 */
	public void setOrientation(int orientation) {
		if (orientation == LinearLayout.HORIZONTAL) {
			mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
		} else {
			mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
		}
		
		mLayout.setOrientation(orientation);
	}
	
	@Override
	public void show() {
		// A null or empty caption stays GONE, so the spinner alone is centered.
		if (!TextUtils.isEmpty(mTextView.getText())) {
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
		}
		
		// Any exception from the platform show is logged, not thrown, so a caller showing the
		// spinner cannot crash here.
		try {
			super.show();
		} catch (Exception e) {
			LogUtils.w(TAG, "Exception : ", e);
		}
	}
	
	public void setText(int resid) {
		mTextView.setText(resid);
	}
	
	public void setText(String text) {
		mTextView.setText(text);
	}
	
	public void setTextColor(int color) {
		mTextView.setTextColor(color);
	}

	public void setTextColor(ColorStateList colors) {
		mTextView.setTextColor(colors);
	}	
	
	public void setTextSize(float size) {
		mTextView.setTextSize(size);
	}
	
	public void setTextSize(int unit, float size) {
		mTextView.setTextSize(unit, size);
	}
	
	public void setProgressDrawable(Drawable d) {
		mProgress.setProgressDrawable(d);
	}
	
	/**
	 * The resource id is resolved through the context given to the constructor.
	 */
	public void setProgressDrawable(int resid) {
		mProgress.setProgressDrawable(mContext.getResources().getDrawable(resid));
	}
}
