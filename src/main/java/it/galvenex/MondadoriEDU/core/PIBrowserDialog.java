/*
 * Plugin that, on the show-browser-dialog signal, builds and shows a dialog holding a WebView that
 * loads the given URL. Fullscreen mode stretches the window to the parent and shows back, refresh
 * and forward buttons that drive the WebView and show a spinner until the page finishes. When the
 * intent flag is set, links to non-HTML files go to an external app chooser instead. Dismissing
 * the dialog signals the viewer to become visible again. The WebView is kept in a field that the
 * listeners share, so it always refers to the most recently opened dialog.
 */
package it.galvenex.MondadoriEDU.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import it.galvenex.MondadoriEDU.R;

public class PIBrowserDialog extends PIBasePlugin {
	/**
	 * Set by each openBrowserDialog call; the listener callbacks read this field rather than a
	 * local, so they act on the latest dialog's WebView.
	 */
	private WebView mWebView = null;

	public PIBrowserDialog() {}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_SHOW_BROWSER_DIALOG) {
			// Expects three elements: String url, Boolean fullscreen and Boolean
			// openUrlWithIntent; a null flag throws NullPointerException when it is unboxed.
			Object[] params = (Object[]) message.getData();
			String url = (String) params[0];
			Boolean fullscreen = (Boolean) params[1];
			Boolean openUrlWithIntent = (Boolean) params[2];
			openBrowserDialog(url, fullscreen, openUrlWithIntent);
		}
		return null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void openBrowserDialog(String url,
			Boolean fullscreen, final boolean openUrlWithIntent) {

		final Dialog browserDialog =
				new Dialog(MondadoriHelpers.getContext(), R.style.FullHeightDialog);

		browserDialog.setContentView(R.layout.mini_browser_webview);
		// Cancelable, so the back key or a touch outside closes the dialog and runs the dismiss
		// listener below.
		browserDialog.setCancelable(true);

		/***
		 * Now set the button behavior
		 */
		ImageButton buttonDismiss = (ImageButton) browserDialog.findViewById(R.id.browserCancel);
		buttonDismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss() also runs the dismiss listener, which sends the same visible signal,
				// so on this path the viewer receives it twice.
				browserDialog.dismiss();
				//make the viewer visible again
				SignalCenter.getInstance().sendSignal(null,
						new Signal(R.string.SIGNAL_VIEWER_SET_VISIBLE,"true"));
			}
		});
		/***
		 * If user click the "hw" back button or touches outside the dialog, destroy dialog and obj
		 */
		browserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				// Loading empty HTML replaces the current page, so its content can be released.
				if (mWebView != null)
					mWebView.loadData("", "text/html", null); // get rid of memory usage
				SignalCenter.getInstance().sendSignal(null,
						new Signal(R.string.SIGNAL_VIEWER_SET_VISIBLE,"true"));
			}
		});

		/***
		 * If fullscreen, we'll also need to handle the computer-like-navigation buttons
		 */
		if (fullscreen) {
			ImageButton buttonBack = (ImageButton) browserDialog.findViewById(R.id.btnBrowserBack);
			buttonBack.setVisibility(View.VISIBLE);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The spinner is shown only when navigation will really happen; onPageFinished
					// hides it again.
					if (mWebView.canGoBack()) {
						browserDialog.findViewById(R.id.miniBrowserSpinner).setVisibility(View.VISIBLE);
						mWebView.goBack();
					}
				}
			});

			ImageButton buttonRefresh = (ImageButton) browserDialog.findViewById(R.id.btnBrowserRefresh);
			buttonRefresh.setVisibility(View.VISIBLE);
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					browserDialog.findViewById(R.id.miniBrowserSpinner).setVisibility(View.VISIBLE);
					mWebView.reload();
				}
			});

			ImageButton buttonForward = (ImageButton) browserDialog.findViewById(R.id.btnBrowserForward);
			buttonForward.setVisibility(View.VISIBLE);
			buttonForward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mWebView.canGoForward()) {
						browserDialog.findViewById(R.id.miniBrowserSpinner).setVisibility(View.VISIBLE);
						mWebView.goForward();
					}
				}
			});
		}


		if (fullscreen) {
			WindowManager.LayoutParams lp = browserDialog.getWindow().getAttributes();
			// FILL_PARENT on both axes makes the dialog window cover the screen instead of
			// wrapping its content.
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
			browserDialog.getWindow().setAttributes(lp);
		}

		mWebView = (WebView) browserDialog.findViewById(R.id.minibroswerWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport lays pages out at desktop width and scales
		// them to fit the dialog.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

		// show JS confirm() requests as native alert dialogs
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Returning true tells the WebView that this client handles the confirm, and the
				// page waits until result.confirm or result.cancel is called. OK, Cancel and the
				// back key each call one of them.
				new AlertDialog.Builder(MondadoriHelpers.getContext())
				.setTitle(MondadoriHelpers.getString(R.string.app_name))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.create()
				.show();
				return true;
			}
		});

		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Each load and reload fetches from the network because the HTTP cache is skipped; DOM
		// storage and the database stay enabled for pages that use them.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		mWebView.loadUrl(url);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// hide the spinner
				View spinner = browserDialog.findViewById(R.id.miniBrowserSpinner);
				// Runs after every finished page, including pages reached with back, refresh and
				// forward.
				if (spinner != null)
					spinner.setVisibility(View.GONE);
			}

			/***
			 * If the URL points to a non-HTML file, open it with ActionView and
			 * Intent.Chooser instead of the internal browser
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// false lets the WebView load the URL itself; true means the URL was handed to
				// another app.
				boolean bOverride = false;
				if (openUrlWithIntent) {
					// Example: for a URL ending in doc.pdf the extension is pdf and the type is
					// application/pdf, so a chooser opens. A page ending in .html maps to
					// text/html, and a URL with no extension gives "", so the WebView keeps both.
					String extension = MimeTypeMap.getFileExtensionFromUrl(url);
					String mimeType =
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					Log.d("MEBOOK", extension + " mime type guess: " + mimeType);

					if (!"".equals(extension) && !"text/html".equals(mimeType)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// NEW_TASK lets the chooser start from a context that is not an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Unknown extensions give a null mime type, so the intent then carries
						// only the URI.
						if (mimeType != null) {
							intent.setDataAndType(Uri.parse(url), mimeType);
						} else {
							intent.setData(Uri.parse(url));
						}
						String intentTitle = "Visualizza " + getFilenameFromPath(url) + " con:";
						MondadoriHelpers.getContext().startActivity(Intent.createChooser(intent,
								intentTitle));
						bOverride = true;
					}

				}
				return bOverride;
			}
		});
		browserDialog.show();
	}

	private String getFilenameFromPath(String url) {
		if (url.contains("#")) {
			url = url.substring(0, url.lastIndexOf("#"));
		}
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
