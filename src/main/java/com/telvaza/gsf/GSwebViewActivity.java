/*
 * Hosts the full-screen web page that GSwebView.activateOnUiThread launches: onCreate builds the
 * view through the shared instance's makeView, optionally adds a close button, and registers
 * finish() as the shared close task. Back keys go through checkBackAction. The finished flag marks
 * closes that went through finish(), so onDestroy reports onClose only when the activity ends some
 * other way, and the close button's report is not repeated.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

public class GSwebViewActivity extends Activity {

	private boolean useCloseButton = false;
	private boolean finished;
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
		finished = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Intent intent = getIntent();
		// Put into the intent by activateOnUiThread from the parameter's useCloseButton.
		useCloseButton = intent.getBooleanExtra("useCloseButton", false);
		
		// Must come before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final FrameLayout layout = new FrameLayout(this);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		WebView view = GSwebView.getInstance().makeView(this);
		layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (useCloseButton) {
			Button closeButton = new Button(this);
			closeButton.setText("Close");
			closeButton.setTextColor(Color.argb(255, 255, 255, 255));
			
			layout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
			
			StateListDrawable stateListDrawable = new StateListDrawable();
			{
				GradientDrawable g0 = new GradientDrawable();
				g0.setStroke(2, Color.argb(255, 0, 0, 0));
				g0.setCornerRadius(3);
				g0.setColor(Color.argb(102, 0, 0, 0));
				// A negative attribute matches when the state is absent: the dark fill shows when
				// idle and the white-tinted one while pressed.
				stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, g0);
			}
			{
				GradientDrawable g0 = new GradientDrawable();
				g0.setStroke(2, Color.argb(255, 255, 255, 255));
				g0.setCornerRadius(3);
				g0.setColor(Color.argb(102, 255, 255, 255));
				stateListDrawable.addState(new int[] {  android.R.attr.state_pressed }, g0);
			}
			
			closeButton.setBackgroundDrawable(stateListDrawable);
			
			final GSwebViewActivity activity = this;
			
			// 終了ボタン押された場合の通知を
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GSwebView.getInstance().notifyClose();
					activity.finish();
				}
			});
		}
		
		final Activity activity = this;
		// Lets deactivateOnUiThread and back events close this activity by finishing it.
		GSwebView.getInstance().setDeactivation(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
		
		finished = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs only when the activity ends without finish(), so the delegate hears onClose once.
		if (!finished) {
			GSwebView.getInstance().notifyClose();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A false from checkBackAction consumes the key and keeps the activity open, while true
		// falls through to the default back handling. The lock taken here is the same one
		// emitBackActionEvent holds.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			GSwebView instance = GSwebView.getInstance();
			synchronized (instance) {
				if (instance.checkBackAction() == false) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
