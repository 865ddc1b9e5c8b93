/*
 * Builds and controls one themed alert dialog that shows a message and up to two buttons, using
 * the dialog_alert layout set in the constructor. Each setter looks up a view in that layout and
 * returns the builder, so calls can be chained before show, as ScheduleAdapter's delete dialogs
 * do. The button listeners then close the dialog through dismiss or cancel.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialogBuilder {
	private Dialog dialog;

	/**
	 * isTextView only picks the dialog theme; the content layout is the same either way.
	 */
	AlertDialogBuilder(Context context, boolean isTextView) {
		if (isTextView) {
			dialog = new Dialog(context, R.style.ThemeDialog_Text);
		} else {
			dialog = new Dialog(context, R.style.ThemeDialog_Normal);
		}
		dialog.setContentView(R.layout.dialog_alert);
	}

	public AlertDialogBuilder setMessage(int resource) {
		TextView alert = (TextView) dialog.findViewById(R.id.alertMessage);
		alert.setText(resource);
		return this;
	}

	/**
	 * The button is made visible here, so a button that is never set keeps whatever visibility the
	 * layout gives it.
	 */
	public AlertDialogBuilder setOkButton(int resource, View.OnClickListener listener) {
		Button okBtn = (Button) dialog.findViewById(R.id.okButton);
		okBtn.setVisibility(View.VISIBLE);
		okBtn.setText(resource);
		okBtn.setOnClickListener(listener);
		return this;
	}

	public AlertDialogBuilder setMessageText(String message) {
		TextView alert = (TextView) dialog.findViewById(R.id.alertMessage);
		alert.setText(message);
		return this;
	}

	public void show() {
		dialog.show();
	}

	public AlertDialogBuilder setCancelButton(int resource, View.OnClickListener listener) {
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setText(resource);
		cancelBtn.setOnClickListener(listener);
		return this;
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Unlike dismiss, cancel also runs any cancel listener registered on the dialog.
	 */
	public void cancel() {
		dialog.cancel();
	}
}
