package jp.co.calbeto.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.calbeto.R;

/**
 * Alert with an OK button for the "message" argument. When the "callback" argument is true, OK
 * calls the hosting activity's onDialogPositiveClick; otherwise OK only closes the dialog.
 */
public class ScaleAlertDialog extends DialogFragment {

	public interface ScaleAlertListener {
		public void onDialogPositiveClick(long dialogId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final boolean callback = args.getBoolean("callback");
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setMessage(args.getString("message"))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback) {
							((ScaleAlertListener) getActivity()).onDialogPositiveClick(which);
						}
					}
				}).create();
	}
}
