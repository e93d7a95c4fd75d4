/*
 * Runs the splash screen and its swipeable tour, and routes the user onward by login status.
 * onCreate either forwards an already logged-in user at once, or builds the tour pager, scales the
 * background image, starts location lookup and a Branch session, and then calls
 * checkLoginStatusAndContinue. That method is the hub: status 0 runs a timed wait, then opens a
 * personal or login screen or slides in the sign-in buttons; status 2 finishes; any other value
 * goes to the first-read or normal-read path. The fields started, waitDone and showSignin survive
 * recreation through the saved state, while active and isAvailable are read by the background wait
 * threads. The GPS dialog callbacks and the settings result reset started and run the hub again.
 */
package com.brabetix.android.ui.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.adapter.TabsAdapterSimple;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.GCMHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.interfaces.IDialogFragmentListener;
import com.brabetix.android.ui.DeepLinkActivationActivity;
import com.brabetix.android.ui.dialog.DialogFragmentStyled;
import com.brabetix.android.ui.personal.PersonalActivity;
import com.brabetix.android.ui.system.TourFragment;
import com.brabetix.android.ui.system.TourFragmentWeb;
import com.viewpagerindicator.LinePageIndicator;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements IDialogFragmentListener, ViewPager.OnPageChangeListener {
	private static final String TAG_GPS_QUESTION = "tag_gps_question";
	/**
	 * Static, so its value is shared by every instance; onCreate sets it back to true, and
	 * onPageScrolled only fades the sharp background while it is true.
	 */
	public static boolean blurringBackgroundActive = true;
	public ImageView background;
	public ImageView backgroundBlurred;
	public TextView tvSwipeToLearnMore;
	/**
	 * True when the intent carries "noMoreTransferToLoginScreen"; the login wait then shows the
	 * sign-in buttons instead of opening a login screen, and the wait is cut to 500 ms.
	 */
	public boolean cameFromLoginAlready;
	
	private boolean active = true;
	private boolean isAvailable = true;
	/**
	 * Wait length in milliseconds, counted in 100 ms sleeps: 2000 gives 20 sleeps, and the
	 * shortened 500 gives 5.
	 */
	private int splashTime = 2000;
	private boolean started = false; // to avoid restarting the activity loop when rotating
	private volatile boolean waitDone = false; // set when the waitAndLogin wait has finished

	private boolean showSignin = false;
	/**
	 * Filled in later by the Branch callback; when it is set, the Get started button opens
	 * deep-link activation instead of the login screen.
	 */
	private String rowId = null;
	
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	TabsAdapterSimple mAdapter;
	ViewPager mPager;
	LinePageIndicator mIndicator;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A "loggedIn" extra skips the whole UI: redirectToFirstRead finishes the activity before
        // any layout is set.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("loggedIn", false)) {
            redirectToFirstRead();
        } else {
            blurringBackgroundActive = true;
            cameFromLoginAlready = false;

            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("noMoreTransferToLoginScreen", false)) {
                cameFromLoginAlready = true;
                splashTime = 500;
            }

            setContentView(R.layout.splash);

            mPager = (ViewPager)findViewById(R.id.vp_tour);

            mAdapter = new TabsAdapterSimple(getFragmentManager(), mPager, this);
            // The fake drag is ended only in the end callback of the sign-in button animation, so
            // the pager stays in this state until the buttons have appeared.
            mPager.beginFakeDrag();

            mIndicator = (LinePageIndicator)findViewById(R.id.indicator);

            mIndicator.setOnPageChangeListener(this);
            mIndicator.setViewPager(mPager);
            mIndicator.setSelectedColor(getResources().getColor(R.color.white));
            mIndicator.setUnselectedColor(getResources().getColor(R.color.white_transparent));

            addAllTabs();

            background = (ImageView) findViewById(R.id.splash);
            backgroundBlurred = (ImageView) findViewById(R.id.splash_blurred);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            try {
                backgroundBlurred.setImageResource(R.drawable.tutorial_bg);

                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
                // Example: a 1080x1920 image gives a ratio of 0.5625. On a 1080x1920 screen, the
                // target height is 2120 and the width is int(2120*0.5625)=1192, which is kept
                // because it is not less than 1080.
                float ratio = (float) b.getWidth() / (float) b.getHeight(); // width to height ratio

                // scaled size, slightly taller than the screen
                int newHeight = screenHeight + 200;
                int newWidth = (int)(newHeight * ratio);

                // if less wide than my display, increase it to my display size
                if (newWidth < screenWidth) {
                    newWidth = screenWidth;
                    newHeight = (int)(newWidth / ratio);
                }

                Bitmap newBitmap = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                background.setImageBitmap(newBitmap);
            } catch (OutOfMemoryError er1) {
                System.gc();
                background.setImageDrawable(null);
                backgroundBlurred.setImageResource(R.drawable.tutorial_bg);
            }

            ViewHelper.setClick(this, R.id.btn_get_started, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rowId != null) {
                        logInViaDeepLink();
                    } else {
                        redirectToLogin();
                    }
                }
            });

            // Starts the Google API check, the fused location connection and a location lookup
            // before routing, so location work can run during the splash wait.
            BrabetixApplication.checkForGoogleApi(this, this);
            BrabetixApplication.connectFusedProvider(this);
            BrabetixApplication.findLocation();

            // A saved state means the activity is being recreated. started then keeps the wait
            // threads from running again (an unfinished login wait reruns) and sends a logged-in
            // user straight to main.
            if (savedInstanceState != null) {
                started = true;
                waitDone = savedInstanceState.getBoolean("waitDone");
                showSignin = savedInstanceState.getBoolean("signIn");
            }

            tvSwipeToLearnMore = (TextView) findViewById(R.id.tv_swipe_to_learn_more);

            checkLoginStatusAndContinue();

            // Branch is initialised only when the login status is not 1; the deep-link row id it
            // may deliver is read when Get started is pressed.
            if (CommonFunctions.checkLoginStatus(this) != 1) { // if not logged in
                initBranchIo();
            }
        }
    }

    /**
     * Passes the Branch row id on and finishes this activity, so going back does not return to the
     * splash.
     */
    private void logInViaDeepLink() {
        Intent personalSignup = new Intent(getApplicationContext(), DeepLinkActivationActivity.class);
        personalSignup.putExtra("rowId", rowId);
        startActivity(personalSignup);
        finish();
    }

    /**
     * Adds eight tabs, each with its own index under "position". Index 1 uses the web tour
     * fragment, and every other index uses TourFragment.
     */
    private void addAllTabs() {
        Bundle b = new Bundle();
        b.putInt("position", 0);
        mAdapter.addTab(TourFragment.class, b, "");

        Bundle b1 = new Bundle();
        b1.putInt("position", 1);
        mAdapter.addTab(TourFragmentWeb.class, b1, "");

        Bundle b2 = new Bundle();
        b2.putInt("position", 2);
        mAdapter.addTab(TourFragment.class, b2, "");

        Bundle b3 = new Bundle();
        b3.putInt("position", 3);
        mAdapter.addTab(TourFragment.class, b3, "");

        Bundle b4 = new Bundle();
        b4.putInt("position", 4);
        mAdapter.addTab(TourFragment.class, b4, "");

        Bundle b5 = new Bundle();
        b5.putInt("position", 5);
        mAdapter.addTab(TourFragment.class, b5, "");

        Bundle b6 = new Bundle();
        b6.putInt("position", 6);
        mAdapter.addTab(TourFragment.class, b6, "");

        Bundle b7 = new Bundle();
        b7.putInt("position", 7);
        mAdapter.addTab(TourFragment.class, b7, "");
    }

    @Override
	protected void onResume() {
		super.onResume();
		
		View signin = findViewById(R.id.buttons);
		// After a return from the login screen, showSignin is true, so the buttons are shown with
		// the 1 ms animation instead of animating again.
		if (showSignin && signin.getVisibility() != View.VISIBLE) {
			showSigninButton(true);
		}
		
		// Marks the activity as started, so later hub calls from the dialog or the settings result
		// only rerun the wait or read once they reset it.
		started = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wait threads check this in their finally blocks, so a destroyed activity does not
		// navigate or change state.
		isAvailable = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate does not read the "started" key; it sets started from the mere presence of a
		// saved bundle.
		outState.putBoolean("started", true);
		outState.putBoolean("signIn", showSignin); // showSignin after rotation
		outState.putBoolean("waitDone", waitDone);
		super.onSaveInstanceState(outState);
	}
	
	private void redirectToMain() {
		// Opens the main screen through its intent action with CLEAR_TOP, then finishes the
		// splash.
		startActivity(new Intent("com.brabetix.android.MAIN").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	private void redirectToFirstRead() {
        // With existing data (generation > 0) and no network, it goes straight to main through the
        // normal-read path without a wait; otherwise it opens FirstReadActivity. The splash
        // finishes in both cases.
        if (BrabetixApplication.getGeneration(Application.getDbHandler()) > 0 && !CommonFunctions.isNetworkAvailable(this)) {
            redirectToNormalRead(false);
        } else {
            startActivity(new Intent(this, FirstReadActivity.class));
        }

        finish();
	}

    /**
     * Fixes up the server URL, starts the standard sync and runs GCM registration, then either
     * waits splashTime or opens main at once.
     */
    private void redirectToNormalRead(boolean shouldWait) {
        checkServerUrl();

        ServiceStarter s = new ServiceStarter(this);
        s.startStandardSync();

        AsyncTask<Void, Void, Void> task = GCMHelper.googleCloudMessagingRegistration(this);
        // The registration task is executed only while it is still PENDING, because an AsyncTask
        // can be executed only once.
        if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
            task.execute();
        }

        if (shouldWait) {
            waitAndSetupScreen();
        } else {
            redirectToMain();
        }
    }

	private void redirectToLogin() {
		// Set before launching, so that onResume shows the sign-in buttons when the user comes
		// back.
		showSignin = true;
		
		Intent i = new Intent("com.brabetix.android.LOGIN");
		try {
			startActivity(i);
		} catch (Exception e) {
			// A failed start, such as no activity handling the LOGIN action, goes to the app
			// exception handler instead of crashing.
			Application.getExceptionHandler().handle(e);
		}
	}
	
	private void showSigninButton(boolean fastAnimate) {
        int duration;

        // fastAnimate uses 1 ms to restore the end state at once, for example after a return from
        // login; otherwise the slide lasts one second.
        if (fastAnimate) {
            duration = 1;
        } else {
            duration = 1000;
        }

        View indicatorAndButtons = findViewById(R.id.ll_indicator_and_buttons);
        // The button block slides from 400 px below to its rest position, while the logo and
        // tagline move up by 100 dp.
        ObjectAnimator buttonAnimation = ObjectAnimator.ofFloat(indicatorAndButtons, "translationY", 400, 0);
        buttonAnimation.setDuration(duration);
        buttonAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                ViewHelper.setVisibility(SplashActivity.this, R.id.ll_indicator_and_buttons, View.VISIBLE);
                // TourFragment.isInitializationDone is false while the slide runs and becomes true
                // only when it ends.
                TourFragment.isInitializationDone = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mPager.endFakeDrag();
                TourFragment.isInitializationDone = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        ImageView logo = (ImageView) findViewById(R.id.splashLogo);
        ObjectAnimator logoAnimation = ObjectAnimator.ofFloat(logo, "translationY", 0, -(int) ViewHelper.getPixelFromDP(100, getApplicationContext()));
        logoAnimation.setDuration(duration);

        ImageView tagline = (ImageView) findViewById(R.id.splashTagline);
        ObjectAnimator taglineAnimation = ObjectAnimator.ofFloat(tagline, "translationY", 0, -(int) ViewHelper.getPixelFromDP(100, getApplicationContext()));
        taglineAnimation.setDuration(duration);

        // The animated value is never read. Each update frame scrolls the splash image by 1 px, so
        // the total shift depends on how many frames fit into the duration.
        ValueAnimator backgroundAnimator = ValueAnimator.ofFloat(0, -150);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((ImageView) findViewById(R.id.splash)).scrollBy(0, 1);
            }
        });

        buttonAnimation.start();
        // The logo and tagline animations start only when those views exist in the layout.
        if (logo != null) {
            logoAnimation.start();
        }

        if (tagline != null) {
            taglineAnimation.start();
        }

        backgroundAnimator.start();
    }

	private UserTypeEnum loggedOffUserType() {
		UserTypeEnum result = null;

		UserData userData = CommonFunctions.getUserData();

		// Returns null when no user or username is stored. Any type other than PERSONAL_USER
		// counts as BRABETIX_USER.
		if (userData != null && !StringUtil.isNullOrEmpty(userData.username)) {
			if(userData.userType == UserTypeEnum.PERSONAL_USER) {
				result = UserTypeEnum.PERSONAL_USER;
			} else {
				result = UserTypeEnum.BRABETIX_USER;
			}
		}

		return result;
	}

    /**
     * Starts the Branch session with the intent's data URI; the callback may arrive after the user
     * has already pressed Get started.
     */
    private void initBranchIo() {
        Branch branch = Branch.getInstance();

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // rowid is kept only when there is no intent extra or the "loggedIn" extra is not set.
                // A parse failure leaves rowId null.
                if (error == null && (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("loggedIn", false))) {
                    // The key is checked first; a JSONException from getString is only printed, so
                    // rowId stays null.
                    if (referringParams.has("rowid")) {
                        try {
                            rowId = referringParams.getString("rowid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }
	
	/**
	 * Used on the normal-read path: it polls in 100 ms steps until splashTime is reached or active
	 * turns false, then opens main.
	 */
	private void waitAndSetupScreen() {
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (active && (waited < splashTime)) {
						sleep(100);
						if(active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// The finally block also runs after an interruption, so main opens either way
					// unless the activity has been destroyed.
					if (isAvailable) {
						redirectToMain();
					}
				}
			}
		};
		
		splashTread.start();
	}
	
	/**
	 * Used when no one is logged in: after the wait it records waitDone, then picks a target
	 * screen.
	 */
	private void waitAndLogin() {
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					while (active && (waited < splashTime)) {
						sleep(100);
						if(active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
                    // do nothing
                } finally {
                    if (isAvailable) {
                        // Written from this background thread; the volatile field lets the UI
                        // thread see it when saving state or rerunning the hub.
                        waitDone = true;
                        if (cameFromLoginAlready) {
                            // The button animation is posted to the UI thread, because this code
                            // runs on the wait thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSigninButton(false);
                                }
                            });
                        } else {
                            // A stored user with a username opens PersonalActivity or
                            // LoginActivity; with no stored user, the sign-in buttons slide in.
                            UserTypeEnum userTypeEnum = loggedOffUserType();

                            if (userTypeEnum != null) {
                                if (userTypeEnum == UserTypeEnum.PERSONAL_USER) {
                                    startActivity(new Intent(getApplication(), PersonalActivity.class));
                                } else {
                                    startActivity(new Intent(getApplication(), LoginActivity.class));
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSigninButton(false);
                                    }
                                });
                            }
                        }
                    }
                }
            }
		};
		
		splashTread.start();
	}
	
	
	/**
	 * Returns false and shows the styled question dialog, tagged TAG_GPS_QUESTION, when the GPS
	 * provider is off.
	 */
	private boolean checkEnableGPS() { // check "Use GPS satellites" option
		boolean ret = true;
		
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			DialogFragmentStyled.newInstance(R.style.Theme_Red)
				.setTitleText(getString(R.string.app_name))
		    	.setMessageText(getString(R.string.gps_message))
		    	.setOkButtonText(getString(R.string.yes))
		    	.setNoButtonText(getString(R.string.no))
		    	.show(getFragmentManager(), TAG_GPS_QUESTION);
			
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (TAG_GPS_QUESTION.equals(dialog.getTag())) {
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Request code 1 is handled in onActivityResult, which reruns the hub after the user
			// leaves the settings screen.
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if (TAG_GPS_QUESTION.equals(dialog.getTag())) {
			// Resetting started makes the hub treat this as a fresh start, so the login wait or
			// the normal-read wait runs again.
			started = false;
			checkLoginStatusAndContinue();
		}
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		if (TAG_GPS_QUESTION.equals(dialog.getTag())) {
			started = false;
			checkLoginStatusAndContinue();
		}
	}
	
	private void checkLoginStatusAndContinue() {
		switch (CommonFunctions.checkLoginStatus(this)) {
			case 0:
                // Status 0 starts the login wait unless the activity is both recreated and past
                // its wait. Example: after a rotation once the wait has finished, started and
                // waitDone are both true, so nothing runs and onResume restores the buttons from
                // showSignin.
                if (!started || !waitDone) {
                    waitAndLogin();
                }
				break;
			case 2:
				finish();
				break;
			default:
				long generation = BrabetixApplication.getGeneration(Application.getDbHandler());
				if (generation > 0) {
                    // Only a fresh start waits before main; a recreated activity with saved state
                    // goes straight to main.
                    redirectToNormalRead(!started);
				} else {
					redirectToFirstRead();
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 1: // location provider changed
			started = false;
			checkLoginStatusAndContinue();
			break;
		}
	}
	
	private void checkServerUrl() {
		UserData data = CommonFunctions.getUserData();
		CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
		// A CPutnik with active == 1 fills an empty server URL (the dev URL for app type 2,
		// otherwise the API URL); active == 0 clears it. Other values leave the user data
		// unchanged.
		if (data != null && StringUtil.isNullOrEmpty(data.serverUrl) && putnik.active == 1) {
			if (Application.getAppConfig().getAppType() == 2) {
				data.serverUrl = "http://dev.example";
			} else {
				data.serverUrl = "https://api.example";
			}
			CommonFunctions.saveUserData(data);
		} else if (data != null && putnik.active == 0) {
			data.serverUrl = null;
			CommonFunctions.saveUserData(data);
		}
	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only scrolling away from the first page fades content: at offset 0.25, the hint text and
        // the sharp background both get alpha 0.75.
        if (position == 0) {
            tvSwipeToLearnMore.setAlpha(1.0f - positionOffset);

            if (background != null && blurringBackgroundActive) {
                background.setAlpha(1.0f - positionOffset);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
