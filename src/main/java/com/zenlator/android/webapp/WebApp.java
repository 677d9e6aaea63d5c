/*
 * Hosts the whole app in one activity. onCreate shows a splash image, restores or starts
 * cloud-messaging registration, fixes a persistent device uid and starts LoadTask. LoadTask runs
 * initApp off the UI thread to load the remote configuration and cache every resource. initApp
 * then signals uiHandler, which on the UI thread builds a top bar, a tab container and a button
 * bar sized to the screen, and selects tab 0. Failures reach errorHandler or messageHandler, which
 * show a dialog with a message kept in a field. After that, selectTab, the back button and the
 * back key move between tabs and through each tab's history.
 */
package com.zenlator.android.webapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenlator.android.webapp.cache.ResourceCache;
import com.zenlator.android.webapp.config.Tab;
import com.zenlator.android.webapp.config.WebAppConfig;
import com.zenlator.android.webapp.config.WebAppImages;
import com.zenlator.android.webapp.url.DensityUtils;
import com.zenlator.android.webapp.url.UrlHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class WebApp extends Activity {
	
	// L'URL potentiellement globale du fichier de configuration à charger dynamiquement
	private static String configUrl = "https://apps.vendor.example/webinapp-shopapp2013/config.jsp";
	
	/*
	 * Configuration GCM
	 */
	
	public static String appId = "android.shopapp";
	
	/**
	 * Set first in onCreate; GcmRegisterTask uses it to get the GCM instance and to store the
	 * registration ID.
	 */
	Context appContext;
	
	/**
	 * Created in onCreate when Play services are available; GcmRegisterTask creates it itself if
	 * it is still null.
	 */
	GoogleCloudMessaging gcmRegistrar;
    String  senderId = "YOUR_GCM_SENDER_ID"; 
    /**
     * Empty means not registered: onCreate fills it from preferences, GcmRegisterTask replaces it,
     * and BackendRegisterTask sends it.
     */
    String  registrationId = "";
    AtomicInteger requestCounter = new AtomicInteger();
    
    /**
     * Cette variable servira a savoir si l'UI est construite
     */
    private boolean uiReady = false;
    
    /*
	 * Handler permettant de déclencher l'affichage de messages d'une dialog
	 */
	private Handler messageHandler = new Handler() {
		// Runs on the thread that created the activity, so a background thread sets dialogMessage
		// first and then sends an empty message to raise the dialog.
		@Override
		public final void handleMessage(Message msg) {
			showDialogMessage(dialogMessage);
		}
	};
	
	public CachedWebView[] tabs;

	private SwitchableImageView[] tabButtons;
    public String uid;
    
	/**
	 * The initial state separates the time between the application activation and the loading of initial parameters and so on
	 */
	private int initialState = 0;
	
	/**
	 * State values: initialState 0 while the splash is up, contentState 1 once the main layout is
	 * shown, and tabsState 2, from which the back key returns to the main layout; state starts at
	 * -1.
	 */
	int contentState   = 1;
	int tabsState      = 2;
	
	/**
	 * State indicates the current state of the application wrt interactions / animations which can occur
	 */
	int state          = -1; // unknown
	
	/**
	 * SelectedTab indicates the currently displayed tab; -1 => unknown
	 */
	private int selectedTab = -1;
	
	public WebAppConfig config;
	public int screenWidth;
	public int screenHeight;
	
	CachedWebView currentTab;

	/**
	 * Utilisé pour renseigner la position du GPS si elle est capturée     
	 */
	public LocationManager locationManager = null;
	
	/**
	 * Utilisé pour renseigner l'identifiant unique du téléphone (ou partiellement uniquement)
	 */
	private TelephonyManager telephonyManager = null;
	
	/**
     * Display a formatted plain/text email
     */
	public final void sendEmail(String sURL) {
		
		String sTo = null;
    	String sSubject = null;
    	String sBody = null;
    	
    	String sURL_copy = sURL;
    	
    	if (sURL_copy.toLowerCase(Locale.ENGLISH).startsWith("mailto:")) {
    		sURL_copy = sURL_copy.substring(7);
    	}

    	// Récupère le destinataire
    	int iIndexInterrogation = sURL_copy.indexOf("?");
    	if (iIndexInterrogation == -1) {
    		sTo = sURL_copy;
    	} else {
    		sTo = sURL_copy.substring(0, iIndexInterrogation);
    		if (sURL_copy.length() != iIndexInterrogation) {
    			// Récupère les paramètres éventuels
    			String sParams = sURL_copy.substring(iIndexInterrogation + 1);
    			// Tokens other than subject and body are ignored, and if a key repeats the last
    			// one wins.
    			StringTokenizer st = new StringTokenizer(sParams, "&", false); 
    			while (st.hasMoreTokens())
    			{
    				final String sNextToken = st.nextToken();
    				if (sNextToken.toLowerCase(Locale.ENGLISH).startsWith("subject=")) {
    					// The offsets 8 and 5 are the lengths of subject= and body=.
    					sSubject = sNextToken.substring(8);
    				} else if (sNextToken.toLowerCase(Locale.ENGLISH).startsWith("body=")) {
    					sBody = sNextToken.substring(5);
    				}
    			}
    		}
    	}
    	
    	if (sTo == null) {
    		sTo = "";
    	}
    	if (sSubject == null) {
    		sSubject = "";
    	}
    	if (sBody == null) {
    		sBody = "";
    	}
    	
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // The single-argument decode uses the platform default charset and turns '+' into a space,
        // except in the address, where '+' is part of it (shop+orders@...).
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { URLDecoder.decode(sTo.replace("+", "%2B")) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, URLDecoder.decode(sSubject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, URLDecoder.decode(sBody));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	public final void goBackInTab() {
		// Called by BackButton on every press; while no tab is selected it does nothing.
		if (selectedTab != -1) {
			tabs[selectedTab].goBack();
		}
	}
	
	/**
	 * String: Recieves the error message
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// initApp sets errorMessage before sending; it is null for every failure other than a
			// missing file.
			showMessage(errorMessage);
		}
	};
	
	private String errorMessage;
	
	/**
	 * Handler utilisé pour construire l'interface une fois la configuration chargée
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Runs on the UI thread after initApp, so config, resourceCache and resourceLoader are
			// already set.
			try {
				if(config.getInfoUrl() != null) {
					// The info page gets its own view with index 0, kept in currentTab, only when
					// the configuration names an info URL.
					currentTab = new CachedWebView(0, WebApp.this, resourceCache, resourceLoader, config.getInfoUrl(), true);
				}
				contentLayout = new LinearLayout(WebApp.this);
				contentLayout.setOrientation(LinearLayout.VERTICAL);
				contentLayout.setBackgroundColor(config.getBackgroundColor());
				
				// Piece that displays the back button, the title and the info button
				LinearLayout topLayout = new LinearLayout(WebApp.this);
			    topLayout.setOrientation(LinearLayout.HORIZONTAL);
				
			    // The back, title and info images are read from the cached resources folder, so
			    // resourceCache.cacheAll must have stored them before this runs.
			    backButton = new BackButton(WebApp.this, new File(getAppResourcesDir(), "back_button_off@2x.png"), new File(getAppResourcesDir(), "back_button_on@2x.png"), new File(getAppResourcesDir(), "back_button_active@2x.png"));
			    
			    WebAppImageView titleImageView = new WebAppImageView(WebApp.this);
			    Bitmap titleBitmap = BitmapFactory.decodeFile(new File(getAppResourcesDir(), "title@2x.png").getAbsolutePath());
			    titleImageView.setImageBitmap(titleBitmap);
			    
			    TouchImageView infoButton = new TouchImageView(WebApp.this, new File(getAppResourcesDir(), "info_button@2x.png"));
			    
			    // Each @2x image size is halved by integer division and converted from dip to
			    // pixels, then all three widths are scaled by one ratio so the bar fills
			    // screenWidth. For example, back, title and info widths of 100, 400 and 100 pixels
			    // on a 1080 pixel screen give a ratio of 1.8 and widths of 180, 720 and 180; a
			    // title height of 50 gives a bar 90 pixels high.
			    int backButtonWidth = DensityUtils.dipToPixels(backButton.getImageWidth()/2);
			    int titleWidth = DensityUtils.dipToPixels(titleBitmap.getWidth()/2);
			    int infoButtonWidth = DensityUtils.dipToPixels(infoButton.getImageWidth()/2);
			    double ratio = screenWidth / (((double)backButtonWidth) + (double)titleWidth + (double)infoButtonWidth);
			    
			    int titleHeight = DensityUtils.dipToPixels(titleBitmap.getHeight()/2); 
			    int layoutHeight = (int) Math.ceil(titleHeight * ratio);
			    topLayout.addView(backButton, (int) Math.ceil(backButtonWidth * ratio), layoutHeight);
			    topLayout.addView(titleImageView, (int) Math.ceil(titleWidth * ratio), layoutHeight);
			    topLayout.addView(infoButton, (int) Math.ceil(infoButtonWidth * ratio), layoutHeight);
			    
				tabContainer = new LinearLayout(WebApp.this); 
				tabContainer.setBackgroundColor(config.getBackgroundColor());
				
				Tab[] ctabs = config.getTabs();
				tabs = new CachedWebView[ctabs.length];
				tabButtons = new SwitchableImageView[ctabs.length];
				
				buttonBar = new LinearLayout(WebApp.this);
				buttonBar.setOrientation(LinearLayout.HORIZONTAL);
				int buttonHeight = 0;
				
				for (int i = 0; i<ctabs.length; i++) {
					tabs[i] = new CachedWebView(ctabs[i], WebApp.this, resourceCache, resourceLoader);
					
					tabButtons[i] = new SwitchableImageView(WebApp.this, new File(getAppResourcesDir(), "bouton" + i + "_on@2x.png"), new File(getAppResourcesDir(), "bouton" + i + "_off@2x.png"), i);

					// buttonHeight keeps the value from the last tab, and stays 0 when there are
					// no tabs.
					buttonHeight = (int) Math.ceil(DensityUtils.dipToPixels(tabButtons[i].getImageHeight()/2) * ratio);
					buttonBar.addView(tabButtons[i], (int) Math.ceil(DensityUtils.dipToPixels(tabButtons[i].getImageWidth()/2) * ratio), buttonHeight);
				}
			
				contentLayout.addView(topLayout, screenWidth, layoutHeight);
				// The tab container gets the height left after the top bar, the button bar and a
				// further 24 dip.
				contentLayout.addView(tabContainer, screenWidth, screenHeight - layoutHeight - buttonHeight - DensityUtils.dipToPixels(24.0f));
				contentLayout.addView(buttonBar, screenWidth, buttonHeight);
				
				// From here on, onNewIntent may select tabs.
				uiReady = true;
				
				// Default view
				selectTab(0);

			} catch (Exception ex) {
				// Any failure, including selectTab(0) with no configured tabs, raises the
				// post-startup dialog through messageHandler with a null message.
				Log.e("WebApp", "post startup error", ex);
				dialogMessage = null;
				messageHandler.sendEmptyMessage(0);
			}
		}
	};
	
	public final void showMessage(String message) {
		new NoConnectionDialog(this, message).show();
	}
	
	/**
	 * Switch to display the main layout
	 */
	public final void showMainView() {
		
		// Effect when returning to initial view from info view
		if (config.getBackFromInfoAnimation() == WebAppConfig.ANIMATION_SLIDE_LEFT && state == tabsState) {
			// Only when leaving tabsState with slide-left configured is an animation set on the
			// root layout: each child fades in over 100 ms while sliding up from one own height
			// below over 500 ms, and children start a quarter of the animation's duration apart.
			AnimationSet set = new AnimationSet(true);

	        Animation animation = new AlphaAnimation(0.0f, 1.0f);
	        animation.setDuration(100);
	        set.addAnimation(animation);

	        animation = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
	        );
	        animation.setDuration(500);
	        set.addAnimation(animation);

	        LayoutAnimationController controller =
	            new LayoutAnimationController(set, 0.25f);
	        rootLayout.setLayoutAnimation(controller);
		}
		// The state is set before the views are swapped; removeAllViews drops the splash or any
		// other view before contentLayout fills the screen.
		state = contentState;
		rootLayout.removeAllViews();
		rootLayout.addView(contentLayout, screenWidth, screenHeight);
	}

	public final CachedWebView getTab(int idx) {
		// Returns null before the UI is built or for an index past the end.
		if (tabs != null && idx <= tabs.length-1) {
			return tabs[idx];
		}
		return null;
	}
	
	public final void selectTab(int which) {
		// Choosing the tab already shown reloads it with false instead of switching; the first
		// call after loading always switches, because selectedTab starts at -1.
		if(which == selectedTab) {
			tabs[selectedTab].reload(false);
		} else {
			if (config.getButtonAnimation() == WebAppConfig.ANIMATION_SLIDE_LEFT) {
			
				AnimationSet set = new AnimationSet(true);
	
		        Animation animation = new AlphaAnimation(0.0f, 1.0f);
		        animation.setDuration(100);
		        set.addAnimation(animation);
	
		        animation = new TranslateAnimation(
		            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		        );
		        animation.setDuration(500);
		        set.addAnimation(animation);
	
		        LayoutAnimationController controller =
		            new LayoutAnimationController(set, 0.25f);
		        // The same fade-and-slide set as in showMainView, here applied to the tab
		        // container when the button animation is slide-left.
		        tabContainer.setLayoutAnimation(controller);
			}
			
	        if(selectedTab != -1) {
	        	// The previous tab's view is detached and its button restored; a tab with
	        	// keepCache is also reloaded with false as it leaves.
	        	tabContainer.removeView(tabs[selectedTab]);
	        	if(tabs[selectedTab].keepCache) {
	        		tabs[selectedTab].reload(false);
	        	}
	        	
	        	// On restaure l'image par defaut du bouton
	        	tabButtons[selectedTab].unswap();
	        	
	        }
	        selectedTab = which;
	        tabButtons[selectedTab].showAlternate();
	        tabContainer.addView(tabs[selectedTab]);
	        // The back button follows the new tab's own history right away.
	        setBackButtonVisible(selectedTab, tabs[selectedTab].canGoBack());
		}
	}
	
	public final void openUrl(String sUrl) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        startActivity(webIntent);
	}
	
	public final void setBackButtonVisible(int which, boolean b) {
		// Any tab may report its history, but only the selected one changes the back button.
		if(which == selectedTab) {
			backButton.setShowing(b);
		}
	}

	/** Called when the back key is pressed. */
	@Override
	public void onBackPressed() {
		// Fallbacks in order: leave tabsState for the main view, else go back in the selected
		// tab's history, else return to tab 0 from any other tab, else let the activity handle the
		// key. The range checks cover the time before tabs exist, while selectedTab is still -1.
		if (state == tabsState) {
			showMainView();
		} else {
			if (tabs!=null && selectedTab<tabs.length && selectedTab>=0 && tabs[selectedTab].canGoBack()) {
				goBackInTab();
			} else {
				if (tabs!=null && selectedTab<tabs.length && selectedTab > 0) {
					selectTab(0);
				} else {
					super.onBackPressed();
				}
			}
		}
	}
	
	final SharedPreferences getPrefs() {
		// One private preferences file, named after this class, holds the registration ID and the
		// app version it was saved with.
		return getSharedPreferences(WebApp.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Root layout to put different layouts in it
	 *
	 */
	LinearLayout rootLayout;

	private LinearLayout contentLayout;

	private LinearLayout tabContainer;

	private LinearLayout buttonBar;

	private BackButton backButton;

	private ImageView splashView;
	
	/*
	 * Dialog used to inform
	 */
	ProgressDialog progressDialog;
	
	private ResourceCache resourceCache;

	private UrlHelper resourceLoader;

	long startTime;
	
	private String dialogMessage;
	
	boolean configLoaded;
	
	int loadState;
	
	/**
	 * L'acitvité est affichée ainsi que le splashscreen
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	appContext = getApplicationContext();
         
    	// Pas de zone de titre
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// Window features have to be requested before setContentView below, as the platform
    	// requires.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
    	rootLayout = new LinearLayout(this);
        rootLayout.setBackgroundColor(WebAppConfig.DEFAULT_BACKGROUND_COLOR);
        
        this.setContentView(rootLayout);

        // The screen size is read once here and used for every later layout size.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        splashView = new ImageView(this);
		splashView.setImageDrawable(getResources().getDrawable(R.drawable.splash));
		
        // Display the splashscreen
		state = initialState;
		// The splash fills the root layout until showMainView replaces it.
		rootLayout.addView(splashView, screenWidth, screenHeight);
		
		/*
		 * GCM configuration
		 */
		
        // Make sure the device has the proper dependencies.
		if (checkPlayServices()) {
			
			// Get the Google Cloud Messaging Instanciation
			gcmRegistrar = GoogleCloudMessaging.getInstance(this);

			// Check if the Application has a GcmRegistrationId
			// It is always loaded from preferences. Returns empty String if not found.
			// Check if the Application was updated. If it was updated, then, the current GCM ID
			// must be reset as it might have changed.
		    SharedPreferences prefs = getPrefs();
		    String _registrationId = prefs.getString("registration_id", "");
		    
		    if (_registrationId.equals("")) {
		    	Log.i("GCMCash", "Registration not found.");
		    	_registrationId = "";
		    } else {
		    	// Check if app was updated; if so, it must clear registration id to
		        // avoid a race condition if GCM sends a message
		        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		        int currentVersion = getVersionCode(appContext);
		        // A missing stored version reads as Integer.MIN_VALUE, which never matches, so the
		        // ID is cleared in that case too.
		        if (registeredVersion != currentVersion) {
		            Log.i("GCMCash", "App version changed.");
		            _registrationId = "";
		        }
		    }
		    
		    registrationId = _registrationId;

		    // The task registers on a background thread, sends the ID to the backend and saves it
		    // with the current version for the next launch.
		    if (registrationId.equals("")) {
		    	Log.i("GCMCash", "Register in background.");
		    	// Call the registration thread.
		    	GcmRegisterTask gcmTask = new GcmRegisterTask(this);
		    	gcmTask.execute(null, null, null);
		    }
		} else {
			Log.i("GCMCash", "No valid Google Play Services APK found.");
		}
	    
	    // The uid is read from uid.txt in the files directory; only when that file is missing or
	    // unreadable is a new one derived and written, so the same value is kept across launches.
	    if (uid == null) {
	    	File uidFile = new File(getFilesDir(),"uid.txt");
			uid = FileUtils.readTextOrNull(uidFile);
			if (uid == null) {
				
				// Default
				String android_id = Settings.Secure.getString(appContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID); 
				
				// Identifiant problématique connu, partagé par plusieurs appareils
				if (android_id != null && !android_id.equals("9774d56d682e549c")) {
					// ANDROID_ID is used unless it is null or equal to the value excluded above.
					uid = android_id;
				} else {
				
                    // The fallback is the telephony device ID, an underscore and the current time
                    // in milliseconds, so two devices with the same device ID still get different
                    // values.
                    StringBuilder strBuilder = new StringBuilder();
                    if (telephonyManager == null) {
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    }
                    strBuilder.append(telephonyManager.getDeviceId());
                    strBuilder.append("_");
                    strBuilder.append(System.currentTimeMillis());
                    uid = strBuilder.toString();
				}
				// A write failure is only logged; the uid then holds for this run only and is
				// derived again on the next launch.
				try {
					uidFile.getParentFile().mkdirs();
					FileUtils.writeBytes(uid.getBytes(), uidFile);
				} catch (Exception e) {
					Log.e("WebApp", "Error while saving uid to: " + uidFile.getAbsolutePath() + " - " + e.toString());
				}
			}
	    }
		
		// LoadTask is created and started here on the UI thread, as AsyncTask requires, and
		// initApp runs inside it.
		loadTask = new LoadTask(WebApp.this);
		loadTask.execute();
    }
    
    private LoadTask loadTask;

	/**
	 * Wraps initApp in an AsyncTask with a horizontal progress dialog that is shown before the
	 * work and dismissed after it. setMaxProgress and reportProgress are public so the loader,
	 * which receives this task in initApp, can drive the dialog from the worker thread.
	 * publishProgress hands each value to onProgressUpdate on the UI thread.
	 */
	public final class LoadTask extends AsyncTask<Void, Integer, Void>{
    	
    	ProgressDialog dialog;
    	
    	public LoadTask(Context context) {
    		dialog = new ProgressDialog(context);
    		dialog.setMessage(getString(R.string.windowTitle_loading));
    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	}

		private Void loadInBackground() {
			initApp();
			return null;
		}

		@Override
        protected final void onPreExecute() {
            dialog.show();
        }

        @Override
        protected final void onProgressUpdate(final Integer... values) {
        	// Only the first value of each update is used.
        	dialog.setProgress(values[0]);
        }

        @Override
        protected final Void doInBackground(final Void... params){
        	return loadInBackground();
        }

        @Override
        protected final void onPostExecute(final Void unused) {
            // Dismissed even when loading failed, because initApp catches its own exceptions.
            dialog.dismiss();
        }
        
        public final void setMaxProgress(int max) {
        	dialog.setMax(max);
        	// Setting the maximum also resets the bar to 0.
        	reportProgress(0);
        }
        
        public final void reportProgress(int value) {
        	publishProgress(value);
        }
    }
    
	/**
	 * Reads this package's versionCode; a missing package is rethrown as an unchecked exception.
	 */
	private static int getVersionCode(Context context) {
	    try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
	}
	
	/**
	 * Saves the registration ID together with the current app version
	 */
	void storeRegistrationId(Context context, String regId) {
		// Called from GcmRegisterTask's worker thread; commit writes synchronously, so the ID and
		// the version are stored together before that task ends.
		SharedPreferences prefs = getPrefs();
		int appVersion = getVersionCode(context);
		Log.i("GCMCash", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}
	
	void sendRegistrationIdToBackend() {
		// Runs a separate BackendRegisterTask, whose reply is only logged.
		BackendRegisterTask backendTask = new BackendRegisterTask(this);
		backendTask.execute(null, null, null);
	}
	
	/**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; the message is logged only when the user
        // cannot fix the problem.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i("GCMCash", "This device is not supported by Google Play Service.");
            }
            return false;
        }
        return true;
    }
    
    private File getWebCacheDir() {
		return new File(getFilesDir(), "webCache");
	}
    
    // Location of the configUrl directory in which the files are cached locally
    private File getAppResourcesDir() {
		// Mirrors the host and folder of configUrl under webCache; the back, title, info and tab
		// button images are read from here.
		return new File(getWebCacheDir(), "apps.vendor.example/webinapp-shopapp2013/resources");
	}

	private File getFilesResourcesDir() {
		return new File(getFilesDir(), "resources");
	}
	
	/**
	 * Loads the configuration and caches the resources locally, then builds the UI
	 */
	public final void initApp() {
		try {
			startTime = System.currentTimeMillis();
			
			// Si un problème est rencontré, il sera catché par la suite
			File configFile = new File(getFilesResourcesDir(), "config.xml");
			// Both the remote URL and the local config.xml path are passed in; a
			// FileNotFoundException from here or from any later step goes to the first catch.
			config = WebAppConfig.load(this, configUrl, configFile);
			
			// Cache the config images locally 
			WebAppImages.cacheImages(this, config, getFilesResourcesDir());
			
			// Load state is reset so that the UI build starts with no tab selected.
			loadState = 0;
			selectedTab = -1;
			configLoaded = true;
			resourceCache = new ResourceCache(this, getWebCacheDir());
			
			// Cache all resources locally
			resourceCache.cacheAll(loadTask);

			// The URL helper is built only after cacheAll, on the cache that now holds the
			// resources.
			resourceLoader = new UrlHelper(this, resourceCache);
			
			// The UI is built by uiHandler on the UI thread, not here on the worker thread.
			uiHandler.sendEmptyMessage(0);
		} catch (FileNotFoundException e) {
			errorMessage = "" + e.toString();
			// Only the part after the last slash is shown, so a message ending in
			// /files/resources/config.xml becomes (not found: config.xml); without a slash the
			// full toString is kept.
			int pos = errorMessage.lastIndexOf("/");
			if (pos != -1) {
				errorMessage = "(not found: " + errorMessage.substring(pos + 1) + ")" ;
			}
			errorHandler.sendEmptyMessage(0);
		} catch (Exception ex) {
			Log.e("WebApp", "init error", ex);
			// Other failures clear the message, so the dialog receives null.
			errorMessage = null;
			errorHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent); 
		
		String message = intent.getStringExtra("started_from");
		// Reached when a notification brings a running WebApp forward; tab 1 is selected only once
		// the UI is built and at least two tabs exist.
		if ("notification".equals(message) && uiReady && tabs.length > 1) {
			selectTab(1);
		}
	}
	
	@Override
	protected void onResume() {
		// The availability check below only logs; its result is ignored.
		super.onResume();
		
		// Optional: controls if device is compatible with GoogleCloudMessaging.
		checkPlayServices();
	}

	private void showDialogMessage(String s) {
		new PostStartupErrorDialog(this, s).show();
	}
}
