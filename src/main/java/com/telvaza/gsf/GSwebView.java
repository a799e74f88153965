/*
 * Shows a web page either full screen in GSwebViewActivity or in a popup window over the calling
 * activity, set up from an ActivationParameter, and forwards page events to native PageDelegate
 * callbacks. One shared instance holds the current parameter, the live WebView and a deactivation
 * task that closes whatever was opened. activateOnUiThread must store the parameter before
 * makeView, checkBackAction, proceedBackKey or notifyClose read it, since none of them checks it
 * for null. Back presses are counted from any thread and drained on the UI thread, and
 * deactivateOnUiThread runs the close task on the main thread and drops the view.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class GSwebView implements Serializable {
	
	GSwebView() {
	}
	
	// WebViewの動作設定
	public static class ActivationParameter implements Serializable {
		public boolean fullScreenMode = false;			// フルスクリーンモード設定
		public int locationX;							// フルスクリーンモード無効の場合の、画面左上を基準としたWebViewの位置
		public int locationY;
		public int locationWidth;						// WebViewの横幅
		public int locationHeight;						// WebViewの縦幅
		
		/**
		 * May be null: every callback site checks it, and without a delegate all non-file URLs
		 * load and a back-key close proceeds without asking.
		 */
		public PageDelegate pageDelegate = null;
		
		public boolean useCloseButton = false;	// 終了ボタンの有無
		
		public String cookieDomain = null;								// クッキードメイン。httpsのFQDNぽい感じで指定する
		/**
		 * Raw list; makeView casts each element to CookieValue, so anything other than addCookie
		 * entries throws ClassCastException there.
		 */
		public ArrayList cookies = new ArrayList<CookieValue>();		// cookieの名前&値
		
		/**
		 * checkBackAction reads 1 as going back in page history and closing when none is left, 2
		 * as always closing, and any other value as ignoring the key.
		 */
		public int backAction = 0;			// バックキーを受け取った際の動作
		
		public static class CookieValue {
			public String name;
			public String value;
			
			CookieValue(String n, String v) {
				name = n;
				value = v;
			}
		}
		
		public void addCookie(String key, String data) {
			cookies.add(new CookieValue(key, data));
		}
		
		/**
		 * loadByUrl defaults to false, so a request set without the two methods below is loaded as
		 * HTML.
		 */
		public String request;				// リクエストの内容、URLかHTMLを指定する
		/**
		 * Chooses between loadUrl and loadDataWithBaseURL in makeView.
		 */
		boolean loadByUrl;
		public void requestWithHTMLContent(String content) {
			loadByUrl = false;
			request = content;
		}
		
		public void requestWithURL(String url) {
			loadByUrl = true;
			request = url;
		}
	};
	
	// ページ上でのイベントに対する応答デリゲート
	public static class PageDelegate implements Serializable  {
		// C++側に保持
		public long webViewPtr;
		
		/*
		 * 一般的な動作指定群
		*/
		// ページがロードを開始しようとしたタイミング
		// WebView内で読み込む場合は true を返す、読み込まない場合は false を返す
		native public boolean allowURLLoading(String url);
		
		/**
		 * Its return decides in proceedBackKey whether a back key closes the view; onClose follows
		 * only when it returns true.
		 */
		native public boolean onRequestClose();				// でバックキーが押された場合
		native public void onClose();						// ユーザ操作でwebviewが閉じられた
		native public void onLoadError(String url);			// ロードエラーが発生した時
		native public void onBeginLoading();				// コンテンツの表示開始した時
		native public void onEndLoading(String url);		// コンテンツの表示が終わった時
	}
	
	// 単一インスタンス共有
	static GSwebView sharedInstance = new GSwebView();
	public static GSwebView getInstance() {
		return sharedInstance;
	}
	
	/**
	 * Set by makeView and cleared by deactivateOnUiThread; checkBackAction and reloadPage treat
	 * null as no view being open.
	 */
	WebView webView;
	ActivationParameter activationParameter;
	/**
	 * Close task registered by the popup path or by GSwebViewActivity; run by back events and by
	 * deactivateOnUiThread.
	 */
	Runnable deactivation = null;
	
	
	/**
	 * loadMode 0 loads contents as a URL and any other value as HTML; the work is posted to the
	 * main thread and skipped when no view exists.
	 */
	public static void reloadPage(final int loadMode, final String contents) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (sharedInstance.webView != null) {
					if (loadMode == 0) {
						sharedInstance.webView.loadUrl(contents);
					} else {
						sharedInstance.webView.loadDataWithBaseURL(null, contents, "text/html", "utf-8", null);
					}
				}
			}
		});
	}
	
	// WebViewに対するバックキーイベントを直接通知する場合に実行
	public static void emitBackActionEvent(final Activity activity) {
		// Counting under the lock lets presses arrive from any thread; the first runnable to run
		// drains them all, so after two quick presses it handles both and the second runnable
		// finds zero and stops.
		synchronized (sharedInstance) {
			sharedInstance.pendingBackActions++;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (sharedInstance) {
					for (;;) {
						boolean has = false;
						if (sharedInstance.pendingBackActions > 0) {
							sharedInstance.pendingBackActions--;
							has = true;
						}
						if (has == false) {
							break;
						}
						
						if (sharedInstance.checkBackAction()) {
							if (sharedInstance.deactivation != null) {
								sharedInstance.deactivation.run();
							}
						}
					}
				}
			}
		});
	}
	
	// UIスレッド内でWebViewを開く
	public synchronized void activateOnUiThread(final Activity activity, ActivationParameter param) {
		activationParameter = param;
		final GSwebView self = this;
		// Back presses still counted for an earlier view are dropped.
		pendingBackActions = 0;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActivationParameter a;
				synchronized (self) {
					a = activationParameter;
				}
				
				if (activationParameter.fullScreenMode) {
					// フルスクリーンモード
					{
						// The activity's onCreate builds the view and registers its own close
						// task.
						Intent intent = new Intent(activity, GSwebViewActivity.class);
						intent.putExtra("useCloseButton", a.useCloseButton);
						activity.startActivity(intent);
						activity.overridePendingTransition(0, 0); // アプリ起動時のアニメーション抑止
					}
				}
				else {
					// 非フルスクリーンモード
					final LinearLayout parent = new LinearLayout(activity);
					// The calling activity's content is replaced by an empty layout that only
					// anchors the popup; the close task later removes it from its parent.
					activity.setContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					
					final PopupWindow window = new PopupWindow(activity, null, android.R.style.Theme_Black);
					window.setWindowLayoutMode(a.locationWidth, a.locationHeight);
					window.setWidth(a.locationWidth);
					window.setHeight(a.locationHeight);
					window.setClippingEnabled(true);
					
					LinearLayout layout0 = new LinearLayout(activity);
					layout0.setOrientation(LinearLayout.VERTICAL);
					ViewGroup.LayoutParams lp0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					layout0.setLayoutParams(lp0);
					window.setContentView(layout0);
					
					WebView webView = makeView(activity);
					webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					webView.clearCache(true);
					layout0.addView(webView);
					
					window.showAtLocation(parent, Gravity.NO_GRAVITY, a.locationX, a.locationY);
					window.update();
					
					setDeactivation(new Runnable() {
						@Override
						public void run() {
							window.dismiss();
							((ViewGroup)parent.getParent()).removeView(parent);
						}
					});
				}
			}
		});
	}
	
	// UIスレッドでWebViewを破棄、実行後のアクティビティ破棄もUIスレッド化すること
	public synchronized void deactivateOnUiThread(final Activity activity) {
		// Off the main thread this blocks until the close task has run there. The wait lets go of
		// this instance's lock, so runnables queued before the task can take it.
		if (deactivation != null) {
			Looper mainLooper = Looper.getMainLooper();
			// On the main thread the task runs directly, because posting it and then waiting would
			// block the very thread that has to run it.
			if (Thread.currentThread().equals(mainLooper.getThread())) {
				// UIスレッドで直接
				deactivation.run();
				deactivation = null;
			} else {
				// 呼び出されたスレッドの完了待ち
				final Runnable task = deactivation;
				// Cleared before the wait, so a back event that runs meanwhile doesn't close it
				// twice, and a view activated meanwhile keeps its own close task.
				deactivation = null;
				Handler handler = new Handler(mainLooper);
				final Object lock = this;
				// One-element array so the posted runnable can set the flag; the while loop below
				// rechecks it after each wake-up.
				final boolean[] done = { false };
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						task.run();
						synchronized (lock) {
							done[0] = true;
							lock.notify();
						}
					}
				});
				
				try {
					synchronized (lock) {
						while (!done[0]) {
							lock.wait();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait early; the close task may still run later, and
					// webView is cleared anyway.
					e.printStackTrace();
				}
			}
		}
		webView = null;
	}
	
	public synchronized void setDeactivation(Runnable run) {
		deactivation = run;
	}
	
	/**
	 * Guarded by this instance's lock; incremented by emitBackActionEvent and reset by
	 * activateOnUiThread.
	 */
	int pendingBackActions = 0;
	
	// バックキー入力時の動作を行い、WebViewを閉じる場合は true を返す
	public boolean checkBackAction() {
		boolean backDetected = sharedInstance.webView != null;
		if (backDetected == false) {
			return false;
		}
		
		boolean cancellable = false;
		// Example with 1: a page with history goes back and the method returns false, keeping the
		// view; with no history the close is offered to proceedBackKey.
		switch (activationParameter.backAction) {
			case 1:											// WebView内戻る
				if (webView.canGoBack()) {
					webView.goBack();
					break;
				}
				cancellable = true;
				break;
			case 2: cancellable = true; break;				// 常に終了
			default: break;									// 無視
		}
		
		if (cancellable) {
			// 閉じるか？
			return proceedBackKey();
		}
		
		return false;
	}
	
	/**
	 * Injects cookies, starts loading the request, installs the event clients and stores the view;
	 * called by the popup path and by GSwebViewActivity.onCreate, both after the parameter has
	 * been set.
	 */
	public synchronized WebView makeView(Context context) {
		final WebView webView = new WebView(context);
		
		// Cookieの注入
		if (activationParameter.cookieDomain != null && activationParameter.cookies.size() > 0) {
			// Domain example.com becomes .example.com, and each cookie is set as a name=value
			// string.
			String url = "." + activationParameter.cookieDomain;
			CookieManager manager = CookieManager.getInstance();
			for (Iterator i = activationParameter.cookies.iterator(); i.hasNext();) {
				ActivationParameter.CookieValue e = (ActivationParameter.CookieValue)i.next();
				manager.setCookie(url, e.name + "=" + e.value);
				CookieSyncManager.getInstance().sync();
			}
		}
		
		final PageDelegate pageDelegate = activationParameter.pageDelegate;
		
		webView.getSettings().setJavaScriptEnabled(true);
		if (activationParameter.loadByUrl) {
			webView.loadUrl(activationParameter.request);
		}
		else {
			webView.loadDataWithBaseURL(null, activationParameter.request, "text/html", "utf-8", null);
		}
		webView.requestFocus(View.FOCUS_DOWN);
		
		// クライアント設定、ページに対するイベントをデリゲートで受ける
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the URL and true cancels it: file: URLs
				// are always cancelled, and other URLs load when no delegate is set or
				// allowURLLoading agrees.
				if (url.startsWith("file:") == false) {
					view.getHitTestResult();
					if (pageDelegate != null) {
						if (pageDelegate.allowURLLoading(url)) {
							return false;
						}
					} else {
						return false;
					}
					return true;
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (pageDelegate != null)
					pageDelegate.onLoadError(failingUrl);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				view.getHitTestResult();
				if (pageDelegate != null)
					pageDelegate.onBeginLoading();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pageDelegate != null)
					pageDelegate.onEndLoading(url);
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient());
		
		// ロングタップを許可しない
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		// Stored so that checkBackAction, reloadPage and the deactivation path act on this view.
		this.webView = webView;
		
		return webView;
	}
	
	// バックキーが押された場合の処理、WebViewによる処理実行後の後処理となる
	// trueならwebviewを閉じていいので閉じる（通常戻る場合はWebViewが捌くので残り）
	public boolean proceedBackKey() {
		// Without a delegate the close proceeds; with one, onRequestClose decides and onClose
		// fires only when it agrees.
		boolean cancellable = true;
		
		if(activationParameter.pageDelegate != null) {
			cancellable = activationParameter.pageDelegate.onRequestClose();
			if(cancellable)
				activationParameter.pageDelegate.onClose();
		}
		
		return cancellable;
	}
	
	// WebViewのアクティビティを閉じた場合の通知をデリゲートへ行う（ただしアクティビティを閉じているだけの場合は不要）
	public void notifyClose() {
		if(activationParameter.pageDelegate != null) {
			activationParameter.pageDelegate.onClose();
		}
	}
};
