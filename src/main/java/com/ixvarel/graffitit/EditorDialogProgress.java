/*
 * Shows one text message in a dialog that cannot be cancelled, so the back key cannot close it;
 * the caller sets the text and dismisses it.
 */
package com.ixvarel.graffitit;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Diálogo de progreso
 * 
 */
public class EditorDialogProgress extends Dialog {
	
	private TextView mMessage;

	public EditorDialogProgress(Context context) {
		super(context, R.style.Theme_Dialog);
		
		setCancelable(false);
		
		setContentView(R.layout.editor_dialog_progress);
		mMessage = (TextView) findViewById(R.id.editor_dialog_progress_message);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

}
