/*
 * Holds an Activity and uses it to place plain text on the system clipboard, doing the clipboard
 * call on the UI thread through runOnUiThread.
 */
package com.telvaza.app.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

public class Clipboard {

	private Activity activity;
	public Clipboard(Activity activity)
	{
		this.activity = activity;
	}
	
	public void Copy(final String text)
	{
		final Clipboard clipboard = this;
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				((ClipboardManager)clipboard.activity.getSystemService(Activity.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("newdenpa", text));
			}});
	}
}
