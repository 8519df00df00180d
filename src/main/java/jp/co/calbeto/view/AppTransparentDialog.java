/*
 * Dialog whose every constructor applies the transparent dialog theme; two overloads also set the
 * given view as content, one of them with explicit layout parameters.
 */
package jp.co.calbeto.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.calbeto.R;

/**
 * 背景透過のダイアログ
 *
 */
public class AppTransparentDialog extends Dialog {

	public AppTransparentDialog(Context context) {
		super(context, R.style.Theme_ThemeTransparentDialog);
	}

	public AppTransparentDialog(Context context,View v) {
		super(context, R.style.Theme_ThemeTransparentDialog);
		setContentView(v);
	}

	public AppTransparentDialog(Context context, View v, ViewGroup.LayoutParams layoutParams) {
		super(context, R.style.Theme_ThemeTransparentDialog);
		setContentView(v, layoutParams);
	}
}
