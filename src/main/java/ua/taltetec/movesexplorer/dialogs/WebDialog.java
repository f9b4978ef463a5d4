/*
 * A full-screen input dialog that shows a web page in an embedded web view, with an address field,
 * back and forward buttons, a refresh/stop button and zoom buttons. The constructor stores the
 * start URL and lock flag and then calls init, which finds and wires every view; doShow loads the
 * start URL. Web client callbacks keep the address field in step with the page and call
 * showProgress and hideProgress, which toggle the loading overlay and swap the refresh and stop
 * icons. hideProgress also re-runs checkSupportZoom, which shows or hides the zoom buttons. The
 * Menu key or a context-menu request builds a ContextMenuDialog whose entries depend on the
 * loading state and on whether the field matches the page URL.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.Locale;

import ua.taltetec.common.ExHelper;
import ua.taltetec.helpers.Helpers;
import ua.taltetec.helpers.TimerImageButton;
import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.movesexplorer.controls.MyWebView;
import ua.taltetec.movesexplorer.misc.ProgressLayout;
import ua.taltetec.openfiledialog.BaseDialog;
import ua.taltetec.openfiledialog.BaseInputDialog;
import ua.taltetec.openfiledialog.BaseItemsDialog;
import ua.taltetec.openfiledialog.BasicHelpDialog;
import ua.taltetec.openfiledialog.ContextMenuDialog;
import ua.taltetec.openfiledialog.controls.OfdImageButton;
import ua.taltetec.openfiledialog.misc.ItemText;
import ua.taltetec.openfiledialog.misc.NotEditableTextWatcher;

public class WebDialog extends BaseInputDialog {

	/**
	 * Base width unit in dp; every bottom button is set to this times 7, that is 7 * 7 = 49 dp,
	 * before conversion to pixels.
	 */
	private final float mBottomButtonsWidth = 7.F;
	private MyWebView mWebView = null;
	/**
	 * Never null after construction, because the constructor passes the argument through
	 * Helpers.notNullString.
	 */
	private String mInitialUrl = "";
	protected EditText mUrlEdit = null;
	private ProgressLayout mProgressLayout = null;
	/**
	 * A scale of 0 means not yet known; onScaleChanged fills it in from the first reported scale
	 * when getScale gave 0.
	 */
	private float mInitialScale = 0.F;
	private float mCurrentScale = 0.F;
	/**
	 * When set, init attaches a NotEditableTextWatcher built with the start URL to the address
	 * field.
	 */
	private boolean mLockedUrlFlag = false;
	private OfdImageButton mUrlRefreshButton = null;
	private TimerImageButton mZoomDecreaseButton = null;
	private TimerImageButton mZoomIncreaseButton = null;
	/**
	 * Non-null only while a menu is open; its onClosed callback resets it, so
	 * showContextMenuDialog cannot stack a second menu.
	 */
	protected ContextMenuDialog mContextMenuDialog = null;
	
	/**
	 * The URL and lock flag must be stored before init runs, because init reads both to configure
	 * the address field.
	 */
	public WebDialog(Context context, String url, boolean lockedUrl, final BaseDialog.DialogListener listener) {
		super(context, context.getString(R.string.select_link_dialog_title_text), R.drawable.btn_web_light, PreferencesActivity.getData().getDialogColors(), R.style.ofd_input_dialog_animation, AppHelper.CreateDrawablesListener, listener, null, R.style.ofd_full_screen_dialog_theme);
		mInitialUrl = Helpers.notNullString(url);
		mLockedUrlFlag = lockedUrl;
		setOnHelpListener(mOnHelpListener);
		init(R.layout.web_dialog_layout);
	}

	/**
	 * Fills the help dialog with one row per toolbar icon, in toolbar order; the cancel and OK
	 * rows get the dialog's no/yes button colours.
	 */
	private BasicHelpDialog.OnHelpListener mOnHelpListener = new BasicHelpDialog.OnHelpListener() {
		@Override
		public void onHelp(BasicHelpDialog dlg) {
			if (dlg != null) {
				dlg.addTitleItem(R.string.ofd_help_buttons_title);
				dlg.addItem(R.drawable.btn_refresh_light, R.string.web_refresh_page_text);
				dlg.addItem(R.drawable.btn_stop_hand_light, R.string.web_stop_loading_page_text);
				dlg.addItem(R.drawable.btn_zoom_decrease_light_1, R.string.btn_decrease_zoom_text);
				dlg.addItem(R.drawable.btn_zoom_increase_light_1, R.string.btn_increase_zoom_text);
				dlg.addItem(R.drawable.btn_arrow_left_light, R.string.web_prev_page_text);
				dlg.addItem(R.drawable.btn_arrow_right_light, R.string.web_next_page_text);
				dlg.addItem(R.drawable.btn_cancel_light, R.string.ofd_cancel_dialog_text, dlg.getNoButtonsColors());
				dlg.addItem(R.drawable.btn_ok_light, R.string.ofd_btn_ok_text, dlg.getYesButtonsColors());
			}
		}
	};	
	
	@Override
	protected void init(int resourceId) {
		super.init(resourceId);
		
		mUrlEdit = (EditText) findViewById(R.id.url_edit);
		// Without the lock flag no watcher is passed, so the field stays editable and refresh
		// loads whatever the user typed.
		initEditText(mUrlEdit, mLockedUrlFlag ? new NotEditableTextWatcher(mUrlEdit, mInitialUrl) : null);
		mUrlEdit.setBackgroundDrawable(null);
		
		View input_layout = (View) findViewById(R.id.url_input_layout);
		input_layout.setBackgroundDrawable(createBackgroundDrawable());

		if (mNegativeButton != null) {
			mNegativeButton.setVisibility(View.VISIBLE);
			// 7 * 7 = 49 dp wide; the back and forward buttons below use the same width so the
			// bottom row has four equal buttons.
			mNegativeButton.getLayoutParams().width = convertDpToPixels(mBottomButtonsWidth * 7);
			mNegativeButton.setBorderDrawable(null);
		}
		
		if (mPositiveButton != null) {
			mPositiveButton.setVisibility(View.VISIBLE);
			mPositiveButton.getLayoutParams().width = convertDpToPixels(mBottomButtonsWidth * 7);
			mPositiveButton.setBorderDrawable(null);
		}
		
		OfdImageButton url_prev_button = (OfdImageButton) findViewById(R.id.left_button);
		url_prev_button.setFaceColor(getButtonsFaceColor());
		url_prev_button.setPatternId(getColor("PatternId", 0));
		url_prev_button.setVisibility(View.VISIBLE);
		url_prev_button.getLayoutParams().width = convertDpToPixels(mBottomButtonsWidth * 7);
		url_prev_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});		
		
		OfdImageButton url_next_button = (OfdImageButton) findViewById(R.id.right_button);
		url_next_button.setFaceColor(getButtonsFaceColor());
		url_next_button.setPatternId(getColor("PatternId", 0));
		url_next_button.setVisibility(View.VISIBLE);
		url_next_button.getLayoutParams().width = convertDpToPixels(mBottomButtonsWidth * 7);
		url_next_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		});

		mUrlRefreshButton = (OfdImageButton) findViewById(R.id.url_refresh_button);
		mUrlRefreshButton.setFaceColor(getButtonsFaceColor());
		mUrlRefreshButton.setPatternId(getColor("PatternId", 0));
		mUrlRefreshButton.setVisibility(View.VISIBLE);
		// One button with two roles: while the loading overlay is visible it stops the load,
		// otherwise refresh reloads the address typed in the field.
		mUrlRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mProgressLayout != null) && mProgressLayout.isVisible()) {
					stopLoading();
				} else {
					refresh();
				}
			}
		});
		
		mZoomDecreaseButton = (TimerImageButton) findViewById(R.id.zoom_decrease_button);
		if (mZoomDecreaseButton != null) {
			mZoomDecreaseButton.setActive(true);
			mZoomDecreaseButton.setClickable(true);
			// Both the timer ticks and a plain click call decreaseZoom. The button starts GONE,
			// and checkSupportZoom reveals it only once the web view reports zoom support.
			mZoomDecreaseButton.setDelay(250);
			mZoomDecreaseButton.setFaceColor(getButtonsFaceColor());
			mZoomDecreaseButton.setPatternDrawable(getColor("PatternId", 0));
			mZoomDecreaseButton.setVisibility(View.GONE);
			mZoomDecreaseButton.setTicksEventListener(new TimerImageButton.ITicksEventListener() {
				@Override
				public void onStop(TimerImageButton iButton) {
				}

				@Override
				public void onStart(TimerImageButton iButton) {
				}

				@Override
				public void onTick(TimerImageButton iButton) {
					decreaseZoom();
				}

				@Override
				public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				}
			});
			mZoomDecreaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					decreaseZoom();
				}
			});
		}
		
		mZoomIncreaseButton = (TimerImageButton) findViewById(R.id.zoom_increase_button);
		if (mZoomIncreaseButton != null) {
			mZoomIncreaseButton.setActive(true);
			mZoomIncreaseButton.setClickable(true);
			// Mirrors the decrease button; ticks and clicks both call increaseZoom.
			mZoomIncreaseButton.setDelay(250);
			mZoomIncreaseButton.setFaceColor(getButtonsFaceColor());
			mZoomIncreaseButton.setPatternDrawable(getColor("PatternId", 0));
			mZoomIncreaseButton.setVisibility(View.GONE);
			mZoomIncreaseButton.setTicksEventListener(new TimerImageButton.ITicksEventListener() {
				@Override
				public void onStop(TimerImageButton iButton) {
				}

				@Override
				public void onStart(TimerImageButton iButton) {
				}

				@Override
				public void onTick(TimerImageButton button) {
					increaseZoom();
				}

				@Override
				public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				}
			});
			mZoomIncreaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					increaseZoom();
				}
			});
		}

		
		mWebView = (MyWebView) findViewById(R.id.web_view);
		if (mWebView != null) {
			// enable zooming, JavaScript and plugins in the web view
			if (mWebView.getSettings() != null) {
				// JavaScript and plugins are turned on through a setter looked up by name. Any
				// Throwable is swallowed so the dialog still opens where a setter is not
				// available.
				try {
					mWebView.getSettings().setSupportZoom(true);
					AppHelper.callSetBooleanMethod(mWebView.getSettings(), "setJavaScriptEnabled", true);
					AppHelper.callSetBooleanMethod(mWebView.getSettings(), "setPluginsEnabled", true);
				} catch (Throwable e) {
				}
			}

			// Tapping the page outside the address field while it has focus drops that focus,
			// hides the soft keyboard and hands focus to the page. Returning false lets the web
			// view still handle the touch.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					if ((v != null) && (mUrlEdit != null) && (v != mUrlEdit)) {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							if (mUrlEdit.isFocused()) {
								Rect outRect = new Rect();
								mUrlEdit.getGlobalVisibleRect(outRect);
								if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
									mUrlEdit.clearFocus();
									InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									v.requestFocusFromTouch();
								}						
							}
						}
					}
					return result;
				}
			});

			// Seeds both scale fields; if this reads 0, the scale callback below supplies the real
			// starting value.
			mInitialScale = mWebView.getScale();
			mCurrentScale = mInitialScale;
			// The field is rewritten only when it already matches the page URL, ignoring case.
			// Text the user is typing into the field is therefore not overwritten.
			mWebView.setOnCheckUrlListener(new MyWebView.OnCheckUrlListener() {
				@Override
				public void onCheckUrl(MyWebView wv, String url) {
					if (isActualUrl()) {
						setDisplayedUrl(getUrl());
					}
				}
			});
			
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					// don't report JavaScript errors
					return true;
				}
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Each event below 100 posts another showProgress. Reaching 100 syncs the
					// field to the final URL, which may differ from the requested one after
					// redirects, and then hides the overlay.
					if (newProgress >= 100) {
						if (view != null) {
							String url = view.getUrl();
							setDisplayedUrl(url);
						}
						hideProgress();
					} else {
						showProgress();
					}
				}
				
                @Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					if (view != null) {
						String url = view.getUrl();
						setDisplayedUrl(url);
					}
                }
				
			});

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					setDisplayedUrl(url);
				}
				@Override
				public void onScaleChanged(WebView wv, float oldScale, float newScale) {
					super.onScaleChanged(wv, oldScale, newScale);
					// Only the first reported scale is kept as the initial one; later calls update
					// only the current scale. Differences under 0.00001 are treated as equal.
					if (Math.abs(mInitialScale) <= 0.00001) {
						mInitialScale = newScale;
					}
					if (Math.abs(mCurrentScale - newScale) > 0.00001) {
						mCurrentScale = newScale;
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link is loaded in this same view and true is returned, so the system
					// never handles the navigation itself. An empty URL only clears the field and
					// hides progress.
					super.shouldOverrideUrlLoading(view, url);
					if ((view != null) && !Helpers.isEmpty(url)) {
						setDisplayedUrl(url);
						view.loadUrl(url);
					} else {
						clearView();
					}
					return true;
				}
				
			});
		}

		ViewGroup main_layout = (ViewGroup) findViewById(R.id.main_layout);
		if (main_layout != null) {
			// The loading indicator is a 70 by 70 dp overlay placed inside the main layout.
			mProgressLayout = new ProgressLayout(main_layout, 
					Helpers.convertDpToPixels(70, getContext()), 
					Helpers.convertDpToPixels(70, getContext()));
		}
		
		setSeparatorColors(R.id.top_separator);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key is consumed unless super is called. Menu opens the dialog menu, and Back first
		// steps back through page history. Only when there is no history does Back reach the base
		// dialog's handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showContextMenuDialog();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!goBack()) {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public void loadUrl(String url) {
		try {
			// Both views are required; an empty URL or a missing view clears the field instead.
			// Progress is shown before loading starts so the stop icon appears at once.
			if ((mWebView != null) && (mUrlEdit != null) && !Helpers.isEmpty(url)) {
				showProgress();
				setDisplayedUrl(url);
				mWebView.loadUrl(url);
			} else {
				clearView();
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
	}
	
	public void clearView() {
		setDisplayedUrl("");
		hideProgress();
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * Posted so the overlay and icon change on the UI thread whichever callback thread calls it.
	 * The stop icon also signals that the refresh button now stops loading.
	 */
	private void showProgress() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mProgressLayout != null) {
					mProgressLayout.show(ProgressLayout.ProgressMode.PM_LOADING);				
				}
				if (mUrlRefreshButton != null) {
					mUrlRefreshButton.setDrawable(getContext().getResources().getDrawable(R.drawable.btn_stop_hand_light));
				}
			}
		});
	}
	
	/**
	 * Besides restoring the refresh icon, re-checks zoom support, since a finished page can change
	 * whether zooming is possible.
	 */
	private void hideProgress() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mProgressLayout != null) {
					mProgressLayout.hide();
				}
				if (mUrlRefreshButton != null) {
					mUrlRefreshButton.setDrawable(getContext().getResources().getDrawable(R.drawable.btn_refresh_light));
				}
				checkSupportZoom();
			}
		});
	}
	
	@Override
	public void doShow() {
		// initialize page
		loadUrl(mInitialUrl);
		
		super.doShow();
		// Full width, with height fitting the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Returns true only when there was a previous page to go to; onKeyDown relies on this to
	 * decide whether Back should reach the base dialog.
	 */
	public boolean goBack() {
		boolean result = false;
		if (mWebView != null) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				result = true;
			}
		}
		return result;
	}
	
	public boolean goForward() {
		boolean result = false;
		if (mWebView != null) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns true whenever a web view exists, whether or not anything was loading.
	 */
	public boolean stopLoading() {
		boolean result = false;
		if (mWebView != null) {
			mWebView.stopLoading();
			result = true;
		}
		return result;
	}
	
	public boolean decreaseZoom() {
		boolean result = false;
		// The zoom runs later on the UI thread through a method called by name, so true means a
		// step was queued, not done. checkSupportZoom runs now and again after the step, so the
		// enabled state reflects the new zoom limit.
		if ((mWebView != null) && canZoomOut()) {
			post(new Runnable() {
				@Override
				public void run() {
					mWebView.callVoidMethod("zoomOut");
					checkSupportZoom();
				}
			});
			result = true;
		}
		checkSupportZoom();
		return result;
	}
	
	public boolean increaseZoom() {
		boolean result = false;
		// Same pattern as decreaseZoom, for zooming in.
		if ((mWebView != null) && canZoomIn()) {
			post(new Runnable() {
				@Override
				public void run() {
					mWebView.callVoidMethod("zoomIn");
					checkSupportZoom();
				}
			});
			result = true;
		}
		checkSupportZoom();
		return result;
	}
	
	public boolean canZoomIn() {
		// False when there is no web view or the looked-up query returns false; checkSupportZoom
		// uses this to enable the button.
		boolean result = (mWebView != null) && mWebView.callGetBooleanVoidMethod("canZoomIn");
		return result;
	}
	
	public boolean canZoomOut() {
		boolean result = (mWebView != null) && mWebView.callGetBooleanVoidMethod("canZoomOut");
		return result;
	}
	
	/**
	 * Never returns null: a missing view, an exception or a null URL all give "".
	 */
	public String getUrl() {
		String result = "";
		try {
			if (mWebView != null) {
				result = mWebView.getUrl();
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Returns the field's current text, typed or synced, never null.
	 */
	public String getDisplayedUrl() {
		String result = "";
		try {
			if (mUrlEdit != null) {
				Editable e = mUrlEdit.getText();
				if (e != null) {
					result = e.toString();
				}
			}
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

	public void setDisplayedUrl(String url) {
		if (mUrlEdit != null) {
			mUrlEdit.setText(url == null ? "" : url);
			// Puts the caret after the last character and drops focus, so later calls to
			// isActualUrl compare against settled text.
			mUrlEdit.setSelection(mUrlEdit.getText().toString().length());
			mUrlEdit.clearFocus();
		}
	}
	
	public String getPageTitle() {
		String result = "";
		if (mWebView != null) {
			result = mWebView.getTitle();
		}
		return result;
	}
	
	public boolean checkSupportZoom() {
		// Both buttons share visibility based on zoom support, but each is enabled separately. For
		// example, at the maximum zoom "minus" stays enabled while "plus" is disabled.
		boolean result = (mWebView != null) && mWebView.isSupportZoom();
		if (mZoomDecreaseButton != null) {
			mZoomDecreaseButton.setVisibility(result ? View.VISIBLE : View.GONE);
			mZoomDecreaseButton.setEnabled(canZoomOut());
		}
		if (mZoomIncreaseButton != null) {
			mZoomIncreaseButton.setVisibility(result ? View.VISIBLE : View.GONE);
			mZoomIncreaseButton.setEnabled(canZoomIn());
		}
		return result;
	}

	/**
	 * Hook for subclasses; called before the built-in entries are added, so its items appear first
	 * in the menu.
	 */
	protected void initContextMenuItems(ContextMenuDialog dlg, float itemTextSize, int[] textColors, int[] buttonsColors) {
	}
	
	/**
	 * Does nothing while a menu is already open. Entries are built fresh each time, so they
	 * reflect the current loading state and URL.
	 */
	public void showContextMenuDialog() {
		if (mContextMenuDialog == null) {
			mContextMenuDialog = new ContextMenuDialog(getContext(), getTitle(), R.drawable.ofd_btn_context_menu_light, -1, 
					getContextMenuColors(), false,
					new ContextMenuDialog.OnCloseMenuListener() {
				@Override
				public void onClosed(ContextMenuDialog dlg) {
					mContextMenuDialog = null;
				}
				@Override
				public void onCancelled(ContextMenuDialog dlg) {
				}
			});
			final int[] text_colors = new int[] { getTextColor(), getTextShadowColor() };
			// Two face colours for the menu buttons: the plain face colour and the same colour
			// scaled by 0.7.
			final int[] buttons_colors = new int[] { getMenuButtonsFaceColor(), OfdImageButton.scaleColor(0.7F, getMenuButtonsFaceColor()) };
			final float text_size = 20.F;
			initContextMenuItems(mContextMenuDialog, text_size, text_colors, buttons_colors);
			
			// Offers either Stop or Refresh, chosen from the overlay's visibility at the moment
			// the menu is built.
			if ((mProgressLayout != null) && mProgressLayout.isVisible()) {
				mContextMenuDialog.addItem(
						mContextMenuDialog.createEntry(R.drawable.btn_stop_hand_light, buttons_colors, 
							new ItemText(R.string.web_stop_loading_page_text, text_size, text_colors, false, false, 
									new BaseItemsDialog.OnItemClickListener<ItemText>() {
										@Override
										public void onClick(BaseItemsDialog<?> dlg, ItemText it, int selected) {
											stopLoading();
										}
									})));					
			} else {
				mContextMenuDialog.addItem(
						mContextMenuDialog.createEntry(R.drawable.btn_refresh_light, 
								buttons_colors, 
								new ItemText(R.string.web_refresh_page_text, text_size, text_colors, false, false, 
										new BaseItemsDialog.OnItemClickListener<ItemText>() {
											@Override
											public void onClick(BaseItemsDialog<?> dlg, ItemText it, int selected) {
												refresh();
											}
										})));
			}		
			
			// Shown only when the field differs from the page URL, so the user can still see the
			// address actually loaded.
			if (!isActualUrl()) {
				mContextMenuDialog.addItem(
						mContextMenuDialog.createEntry(R.drawable.btn_info_light, 
								buttons_colors, 
								new ItemText(R.string.show_url_text, text_size, text_colors, false, false, 
										new BaseItemsDialog.OnItemClickListener<ItemText>() {
											@Override
											public void onClick(BaseItemsDialog<?> dlg, ItemText it, int selected) {
												AppHelper.showMessage(getContext(), getString(R.string.active_url_text), R.drawable.btn_info_light, getUrl());
											}
										})));
			}
			
			mContextMenuDialog.addItem(
					mContextMenuDialog.createEntry(R.drawable.btn_ok_light, buttons_colors, 
							new ItemText(R.string.ofd_apply_and_close_dialog_text, text_size, text_colors, false, false, 
									new BaseItemsDialog.OnItemClickListener<ItemText>() {
										@Override
										public void onClick(BaseItemsDialog<?> dlg, ItemText it, int selected) {
											positiveClick();
										}
									})));
			
			mContextMenuDialog.addItem(
					mContextMenuDialog.createEntry(R.drawable.btn_cancel_light, buttons_colors, 
							new ItemText(R.string.ofd_cancel_dialog_text, text_size, text_colors, false, false, 
									new BaseItemsDialog.OnItemClickListener<ItemText>() {
										@Override
										public void onClick(BaseItemsDialog<?> dlg, ItemText it, int selected) {
											negativeClick();
										}
									})));
			
			mContextMenuDialog.addItem(
					mContextMenuDialog.createEntry(R.drawable.ofd_btn_help_light, buttons_colors,
							new ItemText(R.string.ofd_help_item, text_size, text_colors, false, false, 
									new BaseItemsDialog.OnItemClickListener<ItemText>() {
										@Override
										public void onClick(BaseItemsDialog<?> dlg, ItemText it, int selected) {
											helpClick();
										}
									})));
			
			mContextMenuDialog.show(R.style.ofd_menu_dialog_animation);
		}
	}
	
	public boolean isActualUrl() {
		boolean result = false;
		try {
			String actual_url = getUrl().toLowerCase(Locale.getDefault());
			String displayed_url = getDisplayedUrl().toLowerCase(Locale.getDefault());
			result = (actual_url.compareToIgnoreCase(displayed_url) == 0);
		} catch (Throwable e) {
			ExHelper.processException(e);
		}
		return result;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Any context-menu request is routed to the custom menu dialog as well.
		super.onCreateContextMenu(menu, v, menuInfo);
		showContextMenuDialog();
	}
	
	public void refresh() {
		if ((mWebView != null) && (mUrlEdit != null)) {
			// Loads the field text after AppHelper.correctUrl rather than reloading the web view.
			// An edited address is therefore what gets loaded.
			String url = AppHelper.correctUrl(mUrlEdit.getText().toString());
			loadUrl(url);
		}
	}
	
}
