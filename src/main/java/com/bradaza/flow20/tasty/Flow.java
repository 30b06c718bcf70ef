/*
 * Runs a floating button as a background service. One small overlay window holds the visible
 * button. A full-screen overlay holds a movable copy and a delete box, and it is shown only while
 * the button is dragged. TouchHandler turns raw touch events into taps, multi-taps, long presses,
 * four-way swipes, drags and continuous setting changes. Each recognised gesture reaches
 * performAction, which handles it here or posts a Runnable from mInputThread's action list to that
 * thread's looper. The position for the current orientation lives in mActionsHandler's portrait or
 * landscape coordinates: setPosition and EdgeSnapAnimator move the copy and write them, and
 * updatePosition moves the real window to match.
 */
package com.bradaza.flow20.tasty;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.Actions;
import com.bradaza.flow20.actions.BoundedList;
import com.bradaza.flow20.actions.ColorMode;
import com.bradaza.flow20.actions.EndAnimationListener;
import com.bradaza.flow20.actions.InputThread;
import com.bradaza.flow20.views.RotaryDialView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

/**
 * Only started, never bound, since onBind returns null. When onCreate finds no overlay permission
 * it calls stopSelf before any window, handler or thread exists, so onDestroy must cope with most
 * fields still null.
 */
public class Flow extends Service {

	/**
	 * Interval in milliseconds (100 s) between runs of mKeepAliveLooper, including its first run
	 * after onCreate.
	 */
	private static final long mKeepAliveTime = 100000L;
	/**
	 * Opened in multi-process mode and handed to Actions; onDestroy writes both stored positions
	 * back under four keys.
	 */
	SharedPreferences mPreferences;

	/**
	 * Set as soon as hideButton starts, not when the fade ends, so a second hide during the
	 * animation does nothing; cleared by both show methods.
	 */
	boolean mHidden = false;
	/**
	 * Each suppression flag on its own blocks showButton; showButtonNow ignores all of them.
	 * Keyboard toggles on KEYBOARD_SWITCH events, app follows the excluded-app list, switch
	 * follows ACTION_RECEIVER, and secondary follows the accessibility hiding broadcasts.
	 */
	boolean mIsKeyboardSurpressed = false;
	boolean mIsAppSurpressed = false;
	boolean mIsSwitchSurpressed = false;
	boolean mIsSecondarySurpressed = false;
	/**
	 * Set on rotation to landscape when hideInLandscape is on, and cleared on rotation back to
	 * portrait.
	 */
	boolean mHiddenLandscape = false;
	/**
	 * Tracks whether mHiddenView is attached as its own window; action 25 toggles it and onDestroy
	 * removes it only when this is true.
	 */
	boolean mShowingHiddenView = false;
	/**
	 * True while the short catch-up animation that returns the copy to the finger runs.
	 * EdgeSnapAnimator.setTarget throws while it is set, so every caller checks or clears it
	 * before building an animator.
	 */
	boolean mIsAnimationLocked = false;

	/**
	 * Recreated with capacity 5 by each setDragMode(true). They hold the finger movement of each
	 * move event, and the default EdgeSnapAnimator constructor reads them to compute the fling
	 * target.
	 */
	BoundedList<Float> mHistoryX;
	BoundedList<Float> mHistoryY;

	/**
	 * Filled from accessibility broadcasts on each app change; the previous pair is what action 12
	 * relaunches.
	 */
	String mPreviousPackage;
	String mPreviousClass;
	String mCurrentPackage;
	String mCurrentClass;

	NotificationManager mNotificationManager;
	ViewGroup mLayoutContainer;
	ImageView mCenterIconView;
	/**
	 * Its x and y are written only by updatePosition, after being clamped so the window stays on
	 * screen.
	 */
	WindowManager.LayoutParams mParamsStartButton;

	/**
	 * The current animator for mStopButtonView. All animators drive the same view's property
	 * animator, so callers cancel the old one before starting a new one.
	 */
	EdgeSnapAnimator mSnapStrategy;
	/**
	 * Created in onCreate on the main thread; timer threads post UI work and actions through it.
	 */
	Handler mHandler;

	UsageStatsManager mUsageStatsManager;
	ActivityManager mActivityManager;
	View mStartButtonView;
	View mStopButtonView;
	View mHiddenView;
	Animation mShakeAnimation;
	WindowManager mWindowManager;
	Actions mActionsHandler;
	VectorDrawableCompat mCenterIcon;
	VectorDrawableCompat mStopIcon;
	private WindowManager.LayoutParams mParamsStopButton;
	private WindowManager.LayoutParams mParamsHiddenView;

	BroadcastReceiver mRunningActionListener;

	InputThread mInputThread;
	/**
	 * Posts onto the looper taken from mInputThread, so most actions run there rather than on the
	 * main thread.
	 */
	Handler inputHandler;

	/**
	 * Byte counters from the previous traffic sample; each run of mTrafficSpeedLooper subtracts
	 * them from the current totals.
	 */
	private long mLastRxBytes;
	private long mLastTxBytes;
	private long mTxDelta;
	private long mRxDelta;

	/**
	 * mDeleteContainer stays null until the first drag and becomes null again after hideDeleteBox.
	 * mDeleteIcon and mDeleteBox keep pointing at the last views inflated.
	 */
	ViewGroup mDeleteContainer;
	ImageView mDeleteIcon;
	View mDeleteBox;

	/**
	 * mDragging runs from the start of a drag until the snap animation's end listener. mSwiping
	 * marks a touch that adjusts a setting instead of firing a swipe action.
	 */
	boolean mDragging = false;
	boolean mSwiping = false;
	boolean mShowingDeleteBox = false;
	boolean mReadyForDelete = false;
	boolean mSkipFirstDeleteAnimation = false;

	/**
	 * One tenth of the finger's distance from the delete target, so the delete icon leans slightly
	 * toward the finger; see computeOffset.
	 */
	Point relOffset;

	/**
	 * mSnappedIn means the copy has been pulled onto the delete icon. deleting is true while the
	 * icon's first move animation runs, and mIsCurrentlyInDeleteZone silences vibrate.
	 */
	boolean mSnappedIn = false;
	boolean deleting = false;
	boolean mIsCurrentlyInDeleteZone = false;
	boolean mShakePending = false;
	/**
	 * Set only when centerMode is 1 and only from the start button's view, so the traffic text
	 * updates on the visible button.
	 */
	AutofitTextView mUploadText;
	AutofitTextView mDownloadText;
	/**
	 * Set after the accessibility action hides the button; the next accessibility event shows it
	 * again.
	 */
	private boolean mShouldWake = false;

	/**
	 * Both come from updateSizes. mRadius is the distance for the far-swipe shake, and mBaseSize
	 * scales swipe detection and the icon effects.
	 */
	private int mRadius;
	private int mBaseSize;

	private static float square(float f) {
		return f * f;
	}

	/**
	 * Actions is built first because every later step reads its settings, and updateSizes runs
	 * before any gesture can use mRadius or mBaseSize.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Load Preferences

		mPreferences = getSharedPreferences("FlowOpinion", Context.MODE_MULTI_PROCESS);
		mActionsHandler = new Actions(this, mPreferences);

		// Determine window metrics

		updateSizes();

		// On API 23+ without overlay permission, the code opens the permission screen, shows a
		// toast and stops. None of the windows, handlers or threads below are created.
		if (android.os.Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {

			Intent intent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Log.i("Flow_Float", "WTF");
			Toast.makeText(this, R.string.overdraw_permission, Toast.LENGTH_SHORT).show();
			stopSelf();
		} else {

			// API 22 and newer get a UsageStatsManager and older versions an ActivityManager, so
			// exactly one of the two fields is set.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP)
				mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			else
				mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			mHandler = new Handler();
			// The keep-alive loop first runs 100 s after start and then reposts itself.
			mHandler.postDelayed(mKeepAliveLooper, mKeepAliveTime);
			// Only the traffic display (centerMode 1) samples counters. The baseline is captured
			// now, and the first sample comes 2 s later, after createView(true) below has set the
			// text views.
			if (mActionsHandler.centerMode == 1) {
				mLastRxBytes = InputThread.getRxBytes();
				mLastTxBytes = InputThread.getTxBytes();
				mHandler.postDelayed(mTrafficSpeedLooper, 2000);
			}

			// Computed before any positioning, because setPosition and updatePosition pick the
			// portrait or landscape pair from it.
			mActionsHandler.portrait = !isLandscape();

			IntentFilter intentFilter = new IntentFilter();
			// Listen for orientation changes
			intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

			// Used to kill service from other activities
			intentFilter.addAction(Actions.BROADCAST_KILL);
			// Listen for the result of our callHome
			intentFilter.addAction(Actions.CALL_HOME_RESULT);
			// Toggle the button, e.g. from the notification
			intentFilter.addAction(Actions.ACTION_RECEIVER);
			// Used to receive accessibility events
			intentFilter.addAction(Actions.BROADCAST_ACCESSIBILITY);
			// Answer queries whether we're running
			intentFilter.addAction(Actions.RUNNING_QUERY);

			// Other apps may hide and show the button, when the user allows it
			IntentFilter hidingFilter = new IntentFilter();
			// Added only when the user allows hiding by other apps. Otherwise the second filter
			// has no actions and its registration receives nothing.
			if (mActionsHandler.accessibilityHiding) {
				hidingFilter.addAction(Actions.ACTION_ACCESSIBILITY_SURPRESS);
				hidingFilter.addAction(Actions.ACTION_ACCESSIBILITY_DETONATE);
				hidingFilter.addAction(Actions.ACTION_ACCESSIBILITY_TOGGLE);
			}

			// Tell everyone we're running

			Intent i = new Intent(Actions.RUNNING_STATE);
			// Announces the running state; the same broadcast answers RUNNING_QUERY, and onDestroy
			// sends it with false.
			i.putExtra("RUNNING", true);
			sendBroadcast(i);

			// Register the gesture listener

			mRunningActionListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Receivers registered without a handler run on the main thread, so every
					// branch may touch views directly. Dispatch is by action string.
					if (intent.getAction().equals(
							"android.intent.action.CONFIGURATION_CHANGED")) {

						// After rotation the stored position for the new orientation is applied to
						// the copy and then to the window. With hideInLandscape the button hides
						// in landscape and shows again in portrait.
						mActionsHandler.portrait = !isLandscape();
						if (mActionsHandler.portrait) {
							setPosition(mActionsHandler.portraitX,
									mActionsHandler.portraitY);
							updatePosition();

							if (mActionsHandler.hideInLandscape) {
								mHiddenLandscape = false;
								showButton(true);
								// Restarts the fade that showing the button undid.
								if (mActionsHandler.autoFade)
									mHandler.postDelayed(hideRunnable,
											mActionsHandler.fadeDelay);
							}
						} else {
							setPosition(mActionsHandler.landscapeX, mActionsHandler.landscapeY);
							updatePosition();
							if (mActionsHandler.hideInLandscape) {
								mHiddenLandscape = true;
								hideButton(true);
							}

						}
						// Recomputes mRadius and mBaseSize from the rotated display metrics.
						updateSizes();
					} else if (intent.getAction().equals(Actions.BROADCAST_KILL)) {

						stopSelf();

					} else if (intent.getAction().equals(Actions.RUNNING_QUERY)) {

						Intent i = new Intent(Actions.RUNNING_STATE);
						i.putExtra("RUNNING", true);
						sendBroadcast(i);
					} else if (intent.getAction().equals(Actions.CALL_HOME_RESULT)) {

						// The reply to the CALL_HOME broadcast sent below; its Running extra
						// decides whether action 19 hides the button or opens accessibility
						// settings.
						mActionsHandler.accessibilityEnabled = intent.getBooleanExtra(
								"Running", false);
					} else if (intent.getAction().equals(Actions.ACTION_RECEIVER)) {

						// Toggle trace: if hidden by this switch, clear the flag and force-show;
						// if visible, set the flag and hide; if hidden for another reason,
						// force-show without touching the flag.
						if (mIsSwitchSurpressed) {
							mIsSwitchSurpressed = false;

							showButtonNow(true);
						} else if (!mHidden) {

							mIsSwitchSurpressed = true;

							hideButton(true);
						} else {
							showButtonNow(true);
						}
					} else if (intent.getAction().equals(
							Actions.ACTION_ACCESSIBILITY_TOGGLE)) {
						// Same toggle pattern as above, but driven by the secondary flag and only
						// reachable through the permission-free hiding filter.
						if (mIsSecondarySurpressed) {
							mIsSecondarySurpressed = false;
							showButtonNow(true);
						} else if (mHidden) {
							showButtonNow(true);
						} else {
							mIsSecondarySurpressed = true;
							hideButton(true);
						}
					} else if (intent.getAction().equals(
							Actions.ACTION_ACCESSIBILITY_DETONATE)) {
						// Clears only the secondary flag; showButton still refuses if another flag
						// keeps the button hidden.
						mIsSecondarySurpressed = false;
						showButton(true);
					} else if (intent.getAction().equals(
							Actions.ACTION_ACCESSIBILITY_SURPRESS)) {
						mIsSecondarySurpressed = true;
						hideButton(true);
					} else if (intent.getAction().equals(
							Actions.BROADCAST_ACCESSIBILITY)) {

						// A pending wake from action 19 shows the button on the first
						// accessibility event after it.
						if (mShouldWake) {

							showButton(true);
							mShouldWake = false;
						}

						// Each KEYBOARD_SWITCH event flips the flag, so consecutive events
						// alternate hide and show; KEYBOARD_ON events are ignored entirely.
						if ("KEYBOARD_SWITCH".equals(
								intent.getStringExtra("Package"))) {
							if (mActionsHandler.hideOnKeyboard) {
								mIsKeyboardSurpressed = !mIsKeyboardSurpressed;
								if (mIsKeyboardSurpressed)

									hideButton(true);
								else
									showButton(true);
							}
						} else if (!"KEYBOARD_ON".equals(
								intent.getStringExtra("Package"))) {
							// The current pair moves to the previous pair only when it is
							// non-null, so a null current value leaves the last known previous app
							// in place.
							if (mCurrentPackage != null)
								mPreviousPackage = mCurrentPackage;
							if (mCurrentClass != null)
								mPreviousClass = mCurrentClass;
							mCurrentPackage = intent.getStringExtra("Package");
							mCurrentClass = intent.getStringExtra("Class");

							// Entering an excluded app hides the button; any other app clears that
							// flag and shows it if nothing else blocks.
							if (mActionsHandler.excludedApps.contains(mCurrentPackage)) {
								mIsAppSurpressed = true;
								hideButton(true);
							} else {

								mIsAppSurpressed = false;
								showButton(true);
							}

						}
					}

				}

			};

			// The same receiver is registered twice. The main actions require senders to hold
			// Actions.PERMISSION, and the hiding actions have no permission. The single
			// unregisterReceiver in onDestroy removes both.
			registerReceiver(mRunningActionListener, intentFilter, Actions.PERMISSION, null);
			registerReceiver(mRunningActionListener, hidingFilter);

			// Asks the accessibility side for its state; the answer arrives as CALL_HOME_RESULT.
			Intent callHome = new Intent(Actions.CALL_HOME);
			sendBroadcast(callHome);

			// The thread is started before its looper is read to build inputHandler.
			mInputThread = new InputThread("Jobs", this, mActionsHandler);
			mInputThread.start();
			inputHandler = new Handler(mInputThread.getLooper());

			// The theme is set before the vector drawables below are created with getTheme().
			setTheme(R.style.AppTheme);

			// Create the icons

			mCenterIcon = VectorDrawableCompat.create(getResources(),
					mActionsHandler.iconResource, getTheme());
			// Both icons must exist before createView and showDeleteBox use them.
			mStopIcon = VectorDrawableCompat.create(getResources(), R.drawable.remove_box,
					getTheme());

			// Loaded only when the far-swipe shake is on; the release path plays it only when
			// mShakePending, which that same setting gates.
			if (mActionsHandler.shakeOnFarSwipe)
				mShakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake01);

			// Create the views and layout parameters

			mHiddenView = new View(this);
			// Only the start view gets the touch listener; the copy in the full-screen container
			// is moved by code and never receives touches.
			mStartButtonView = createView(true);
			mStopButtonView = createView(false);

			// A zero-sized window that requests landscape orientation while it is attached; action
			// 25 adds and removes it.
			mParamsHiddenView = new WindowManager.LayoutParams(0, 0,
					WindowManager.LayoutParams.TYPE_TOAST,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			mParamsHiddenView.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			mParamsHiddenView.gravity = Gravity.TOP;

			mLayoutContainer = new RelativeLayout(this);

			// The full-screen container is added at once but kept GONE until a drag starts, so it
			// does not cover the screen otherwise.
			mParamsStopButton = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE,

					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			mWindowManager.addView(mLayoutContainer, mParamsStopButton);
			mLayoutContainer.addView(mStopButtonView);

			// The copy gets the same square size as the start window, so the swap between them
			// does not change the visible size.
			mStopButtonView.getLayoutParams().height = mActionsHandler.shadowSize * 2
					+ mActionsHandler.buttonSize;
			mStopButtonView.getLayoutParams().width = mActionsHandler.shadowSize * 2
					+ mActionsHandler.buttonSize;

			mLayoutContainer.setVisibility(View.GONE);

			// The start window is a square of twice the shadow plus the button; for example,
			// shadow 10 and button 150 give 170 px.
			mParamsStartButton = new WindowManager.LayoutParams(
					mActionsHandler.shadowSize * 2 + mActionsHandler.buttonSize,
					mActionsHandler.shadowSize * 2 + mActionsHandler.buttonSize,
					WindowManager.LayoutParams.TYPE_PHONE,

					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			// With TOP|START gravity, the params' x and y are offsets from the top-left corner,
			// the same coordinates updatePosition writes.
			mParamsStartButton.gravity = Gravity.TOP | Gravity.START;

			if (mActionsHandler.avoidKeyboard) {
				mParamsStartButton.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			}
			mWindowManager.addView(mStartButtonView, mParamsStartButton);

			// Start in the middle of the screen the first time

			if (mActionsHandler.portraitX == -1) {
				// The -1 sentinel marks the first run; on a 1080x1848 usable screen the button
				// starts at (540, 924). Only the portrait pair is checked.
				mActionsHandler.portraitX = getScreenWidth() / 2;
				mActionsHandler.portraitY = getScreenHeight() / 2;
			}

			// The stored pair for the current orientation is applied to the copy first, then
			// clamped onto the window.
			if (mActionsHandler.portrait) {

				setPosition(mActionsHandler.portraitX,
						mActionsHandler.portraitY);
				updatePosition();
			} else {

				setPosition(mActionsHandler.landscapeX, mActionsHandler.landscapeY);
				updatePosition();
			}

			if (mActionsHandler.showNotification) {
				// Tapping the notification sends ACTION_RECEIVER, which the receiver treats as a
				// show/hide toggle.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
						new Intent(Actions.ACTION_RECEIVER), 0);

				Notification.Builder builder = new Notification.Builder(this);

				builder.setSmallIcon(R.drawable.ic_radio_button_unchecked_white_24dp);
				builder.setTicker(getString(R.string.noti_run));
				builder.setContentTitle(getString(R.string.app_name));
				if (android.os.Build.VERSION.SDK_INT >= 21)
					builder.setColor(mActionsHandler.backgroundColor);
				builder.setContentText(getString(R.string.running));
				builder.setContentIntent(pendingIntent);
				// Minimum priority unless the user asked for a visible notification.
				if (!mActionsHandler.visibleNotification) {
					builder.setPriority(Notification.PRIORITY_MIN);

				}

				// The id 233 is reused in onDestroy, so the closed notification replaces this one.
				startForeground(233, builder.build());
			}

			// Auto fade start button

			if (mActionsHandler.autoFade) {
				// Starts the first fade after start-up; ACTION_DOWN cancels it and each release
				// schedules it again.
				mHandler.postDelayed(hideRunnable, mActionsHandler.fadeDelay);
			}
		}

	}

	// Fade Main Button

	private Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			// Fades only to fadeAlpha and leaves the button visible and touchable. The null check
			// covers a run after onDestroy cleared the view.
			if (mStartButtonView != null) {
				mStartButtonView
						.animate()
						.alpha(mActionsHandler.fadeAlpha)
						.setDuration(mActionsHandler.animationDuration)
						.setInterpolator(
								new AccelerateDecelerateInterpolator());
			}
		}
	};

	/**
	 * Tests whether the copy, with its top-left at (x, y), overlaps the delete icon's column and
	 * reaches its band at the bottom. For example, width 1080 and icon width 200 give the column
	 * 440 to 640, and a 170 px copy at x 300 spans 300 to 470, so it overlaps.
	 */
	private boolean isInDeleteZone(int x, int y) {
		// Returning early also keeps the mDeleteIcon reads below from running when the delete box
		// was never inflated.
		if (!mActionsHandler.deleteZone) {
			return false;
		}
		// Get the constants we need: Screen size and size of the delete box

		int displayWidth = getScreenWidth();
		int displayHeight = getScreenHeight();
		int deleteWidth = mDeleteIcon.getWidth();
		int deleteHeight = mDeleteIcon.getHeight();

		// Check if we're in the delete zone

		boolean horInZone = x
				+ (mStopButtonView == null ? 0 : mStopButtonView.getWidth()) > displayWidth
				/ 2 - deleteWidth / 2
				&& x < displayWidth / 2 + deleteWidth / 2;
		// Vertically, the copy's bottom edge must pass the top of the icon band. With usable
		// height 1848 and icon height 200, a 170 px copy needs y above 1478.
		boolean verInZone = y
				+ (mStopButtonView == null ? 0 : mStopButtonView.getHeight()) > displayHeight
				- deleteHeight;
		return horInZone && verInZone;
	}

	/**
	 * Does nothing if already hidden. When animated, visibility becomes GONE only once the shrink
	 * and fade end.
	 */
	private void hideButton(boolean animated) {
		if (!mHidden) {
			if (animated) {
				// Animate the button to fade out and shrink to nothing

				mStartButtonView
						.animate()
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.scaleY(0)
						.scaleX(0)
						.alpha(0)
						.setDuration(mActionsHandler.animationDuration)
						.setListener(

						new EndAnimationListener() {
							@Override
							public void onFinished() {
								mStartButtonView.setVisibility(View.GONE);
							}

						}).start();
			} else {
				mStartButtonView.setVisibility(View.GONE);
			}
			mHidden = true;
		}
	}

	/**
	 * Unlike showButton, this ignores mHidden and every suppression flag; the callers that toggle
	 * use it to force the button back.
	 */
	private void showButtonNow(boolean animated) {
		if (animated) {
			// Animate the button to fade in and grow to scale 1

			mStartButtonView.setVisibility(View.VISIBLE);
			mStartButtonView
					.animate()
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.scaleY(1)
					.scaleX(1)
					.alpha(mActionsHandler.buttonAlpha)
					.setDuration(mActionsHandler.animationDuration)
					.setListener(

					new EndAnimationListener() {
						@Override
						public void onFinished() {
							mStartButtonView.setVisibility(View.VISIBLE);

						}

					}).start();

		} else {
			// Without animation, any running view animation is cleared first so it cannot override
			// the new visibility.
			mStartButtonView.clearAnimation();
			mStartButtonView.setVisibility(View.VISIBLE);

		}
		mHidden = false;
	}

	/**
	 * Shows only when currently hidden and no suppression flag is set. A button hidden by one
	 * cause stays hidden until every cause is cleared.
	 */
	private void showButton(boolean animated) {

		if (mHidden && !mIsAppSurpressed && !mHiddenLandscape && !mIsKeyboardSurpressed && !mIsSwitchSurpressed && !mIsSecondarySurpressed) {

			if (animated) {
				// Animate the button to fade in and grow to scale 1

				mStartButtonView.setVisibility(View.VISIBLE);
				mStartButtonView
						.animate()
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.scaleY(1)
						.scaleX(1)
						.alpha(mActionsHandler.buttonAlpha)
						.setDuration(mActionsHandler.animationDuration)
						.setListener(

						new EndAnimationListener() {
							@Override
							public void onFinished() {
								mStartButtonView.setVisibility(View.VISIBLE);


							}

						}).start();

			} else {
				mStartButtonView.clearAnimation();
				mStartButtonView.setVisibility(View.VISIBLE);

			}
			mHidden = false;

		}
	}

	/**
	 * Checks the stored position for the current orientation. During a drag that is the position
	 * from the previous move event, because the move handler updates it only after this check.
	 */
	private boolean isCurrentlyInDeleteZone() {
		return mActionsHandler.portrait ? isInDeleteZone(mActionsHandler.portraitX,
				mActionsHandler.portraitY) : isInDeleteZone(mActionsHandler.landscapeX,
				mActionsHandler.landscapeY);
	}

	/**
	 * Guarded by mShowingDeleteBox, so repeated drag moves build the box once per drag.
	 */
	private void showDeleteBox() {
		if (!mShowingDeleteBox) {
			mShowingDeleteBox = true;

			// Because hideDeleteBox removes and nulls the container, each drag after a hide
			// inflates a fresh box.
			if (mDeleteContainer == null) {

				// Inflate and cache the delete box if possible

				mDeleteContainer = new FrameLayout(this);
				View.inflate(this, R.layout.floating_delete_box,
						mDeleteContainer);

				mDeleteBox = mDeleteContainer.findViewById(R.id.box);
				mDeleteIcon = (ImageView) mDeleteContainer
						.findViewById(R.id.delete_icon);
				mDeleteIcon.setImageDrawable(mStopIcon);
				// The container gets RelativeLayout params when it is added, which is why the
				// bottom-alignment rule can only be set after addView.
				mLayoutContainer.addView(mDeleteContainer);
				((RelativeLayout.LayoutParams) mDeleteContainer
						.getLayoutParams())
						.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			} else {

				// Make the box show again if it is cached

				mDeleteContainer.setVisibility(View.VISIBLE);
				mDeleteIcon.setVisibility(View.VISIBLE);
				mDeleteBox.setVisibility(View.VISIBLE);
			}

			// Resets leftovers from a previous drag before the rise animation.
			mDeleteIcon.setTranslationX(0);
			mDeleteIcon.setTranslationY(0);
			mReadyForDelete = false;

			// Fade the box background

			mDeleteBox.setAlpha(0);
			// Fades in with the property animator's default duration.
			mDeleteBox.animate().alpha(1);

			// Rise from the bottom and start accepting gestures once done

			mDeleteIcon.setTranslationY(mActionsHandler.deleteSlideDistance);
			// The icon starts deleteSlideDistance below its rest spot and rises by that plus
			// deleteIconOffset. With slide 300 and offset 20, it goes from +300 to -20.
			mDeleteIcon
					.animate()
					.translationYBy(
							(mActionsHandler.deleteSlideDistance + mActionsHandler.deleteIconOffset) * -1)
					.setListener(new EndAnimationListener() {
						@Override
						public void onFinished() {
							// Once risen, the first drag move animates the icon toward the finger
							// instead of jumping.
							mReadyForDelete = true;
							mSkipFirstDeleteAnimation = true;
						}
					});

			// Update the sizes

			mDeleteBox.getLayoutParams().width = getScreenWidth();
		}
	}

	/**
	 * Pulls the copy onto the delete icon's centre, shifted by relOffset. The guard requires no
	 * catch-up lock and a previous computeOffset. Example: relOffset (-20, -25), width 1080, copy
	 * 170, container 1800, box 300, offset 20 gives (435, 1560).
	 */
	private void animateToCenter(final EndAnimationListener callback) {
		if (!mIsAnimationLocked && relOffset != null && mLayoutContainer != null && mStopButtonView != null) {
			mSnappedIn = true;

			// Stop the animation

			if (mSnapStrategy != null) {
				mSnapStrategy.cancel();
			}

			// Animate the button to the center of the delete box

			mSnapStrategy = new EdgeSnapAnimator((relOffset.x
					+ getScreenWidth() / 2 - mStopButtonView.getWidth() / 2),
					(relOffset.y + mLayoutContainer.getHeight()
							- mDeleteBox.getHeight() / 2
							- mStopButtonView.getHeight() / 2 + mActionsHandler.deleteIconOffset)
			);
			// A short 150 ms pull; its end callback marks the copy as in the zone or starts the
			// dismiss.
			mSnapStrategy.setDuration(150);
			mSnapStrategy.setEndListener(callback);
			mSnapStrategy.start();

			// Vibrates before the callback sets mIsCurrentlyInDeleteZone, so entering the zone
			// buzzes once and later moves stay silent.
			vibrate();

			// Grow the delete button

			mDeleteIcon.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100);
		}
	}

	/**
	 * Swaps the visible button for its copy in the full-screen container. Only the copy can move
	 * anywhere on screen while the small window stays put.
	 */
	private void setDragMode(boolean drag) {
		if (drag) {
			// Fresh history per drag, so a fling is judged only on this drag's movement.
			mHistoryX = new BoundedList<Float>(5);
			mHistoryY = new BoundedList<Float>(5);
			mLayoutContainer.setVisibility(View.VISIBLE);

			// Any fade or scale animation is stopped and the scale reset, so the button reappears
			// at full size after the drag.
			mStartButtonView.animate().cancel();
			mStartButtonView.clearAnimation();

			if (mActionsHandler.shrinkWithGesture || mActionsHandler.growOnTouch) {
				mStartButtonView.setScaleX(1);
				mStartButtonView.setScaleY(1);
			}

			mStartButtonView.setVisibility(View.GONE);
		} else {
			// The container is hidden 30 ms later so the final frame of the copy is still drawn as
			// the real button reappears.
			mStartButtonView.clearAnimation();
			mStartButtonView.setVisibility(View.VISIBLE);

			// Make sure the user sees the button move before ending the drag

			mLayoutContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mLayoutContainer != null) {
						mLayoutContainer.setVisibility(View.GONE);
					}
				}
			}, 30);
		}
	}

	/**
	 * Builds either the start button or its copy; withListener marks the start button, which alone
	 * gets the touch listener and the fields read elsewhere.
	 */
	private View createView(boolean withListener) {
		View v;
		// Mode 2 uses a RotaryDialView in place of the inflated layout, and the move handler later
		// sets its angle.
		if (mActionsHandler.centerMode == 2) {
			v = new RotaryDialView(this);
			v.setAlpha(mActionsHandler.buttonAlpha);
			((RotaryDialView) v).setColors(mActionsHandler.backgroundColor, mActionsHandler.foregroundColor);
			if (withListener) {
				v.setClickable(true);
				v.setOnTouchListener(touchListener);
			}
		} else {
			v = View.inflate(this, R.layout.flow_main, null);
			((RelativeLayout) v).setGravity(Gravity.CENTER);
			ImageView icon = ((ImageView) v.findViewById(R.id.centerIcon));
			// A stored custom icon is used only when enabled and the file exists; otherwise the
			// vector icon is used.
			File file = new File(getFilesDir().getPath() + "/Pattern.picture");
			if (mActionsHandler.customIcon && file.exists()) {
				icon.setImageDrawable(BitmapDrawable
						.createFromPath(getFilesDir().getPath()
								+ "/Pattern.picture"));

			} else {
				icon.setImageDrawable(mCenterIcon);
			}
			Background background = (Background) v.findViewById(R.id.background);

			background.setShape(0);

			if (!mActionsHandler.customIcon) {
				// ColorMode.modes maps the chosen colour mode to a value; only value 0 tints the
				// icon with the foreground colour.
				if (ColorMode.modes[mActionsHandler.colorMode] != 1) {

					if (ColorMode.modes[mActionsHandler.colorMode] == 0) {
						icon.setColorFilter(mActionsHandler.foregroundColor);

					}

				}

				// The icon's alpha is taken from the foreground colour's alpha channel, whether or
				// not it was tinted.
				mCenterIcon.setAlpha(Color.alpha(mActionsHandler.foregroundColor));

			}

			((RelativeLayout.LayoutParams) background.getLayoutParams())
					.setMargins(mActionsHandler.shadowSize, mActionsHandler.shadowSize,
							mActionsHandler.shadowSize, mActionsHandler.shadowSize);

			// From API 21 the button is clipped to an oval outline with elevation and a ripple;
			// older versions draw an oval shape or the custom background.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				v.setAlpha(mActionsHandler.buttonAlpha);
				v.setOutlineProvider(new ViewOutlineProvider() {

					@Override
					public void getOutline(View view, Outline outline) {
						// The oval is inset by shadowSize on each side; with shadow 10 and button
						// 150 it spans 10 to 160 inside the 170 px view, leaving room for the
						// shadow.
						outline.setOval(mActionsHandler.shadowSize,
								mActionsHandler.shadowSize, mActionsHandler.buttonSize
										+ mActionsHandler.shadowSize,
								mActionsHandler.buttonSize + mActionsHandler.shadowSize);
					}
				});

				v.setClipToOutline(true);

				if (mActionsHandler.flat)
					v.setElevation(0);
				else {
					// shadowSize is treated as dp here, converted to pixels for the elevation.
					v.setElevation(TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, mActionsHandler.shadowSize,
							getResources().getDisplayMetrics()));
				}

				// The white drawable is the ripple's mask, limiting the ripple to the opaque area.
				Drawable colorDrawable = new ColorDrawable(Color.WHITE);
				Drawable bg;

				if (mActionsHandler.customBackground) {
					bg = BitmapDrawable.createFromPath(getFilesDir().getPath()
							+ "/Background.picture");

				} else {
					bg = new ColorDrawable(mActionsHandler.backgroundColor);
				}
				ColorStateList rippleColor = ColorStateList
						.valueOf(getResources()
								.getColor(R.color.common_muted));
				background.setImageDrawable(new RippleDrawable(rippleColor, bg,
						colorDrawable));
				background.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// Before API 21 the alpha goes on the background view alone, not on the whole
				// button.
				if (mActionsHandler.customBackground) {

					background
							.setImageDrawable(BitmapDrawable
									.createFromPath(getFilesDir().getPath()
											+ "/Background.picture"));
					background.setBackgroundColor(Color.TRANSPARENT);
				} else {
					ShapeDrawable shape = new ShapeDrawable(new OvalShape());

					shape.getPaint().setColor(mActionsHandler.backgroundColor);
					background.setBackground(shape);
				}
				background.setAlpha(mActionsHandler.buttonAlpha);
			}

			// Set the touch listeners

			if (withListener) {
				// The icon is remembered only for the start button, so gesture effects change the
				// visible icon.
				mCenterIconView = icon;
				background.setClickable(true);
				background.setOnTouchListener(touchListener);
			}

			// Add traffic data

			switch (mActionsHandler.centerMode) {
				// -1 shows no centre content, 0 shows the icon at iconSize, and 1 replaces the
				// icon with the traffic display.
				case -1:
					v.findViewById(R.id.net_module).setVisibility(View.GONE);
					icon.setVisibility(View.GONE);
					break;
				case 0:
					v.findViewById(R.id.net_module).setVisibility(View.GONE);
					icon.getLayoutParams().height = mActionsHandler.iconSize;
					icon.getLayoutParams().width = mActionsHandler.iconSize;
					break;
				case 1:
					RelativeLayout netModule = (RelativeLayout) v
							.findViewById(R.id.net_module);
					RelativeLayout.LayoutParams netParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					netParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					netParams.addRule(RelativeLayout.CENTER_VERTICAL);
					// Margins and icon scale with the button: a 180 px button gets 20 px margins
					// and a 45 px network icon.
					final int margin = mActionsHandler.buttonSize / 9;
					netParams.setMargins(margin, margin, margin, margin);
					netModule.setLayoutParams(netParams);
					icon.setVisibility(View.GONE);
					ImageView netIcon = (ImageView) v
							.findViewById(R.id.netIcon);
					netIcon.setImageDrawable(VectorDrawableCompat.create(
							getResources(), R.drawable.center_net_icon, getTheme()));
					netIcon.setColorFilter(mActionsHandler.foregroundColor);
					// Only the start view's text fields are kept for the looper, but both views
					// get the text colour.
					if (withListener) {
						mUploadText = (AutofitTextView) v
								.findViewById(R.id.upload);
						mDownloadText = (AutofitTextView) v
								.findViewById(R.id.download);
					}
					((AutofitTextView) v.findViewById(R.id.upload))
							.setTextColor(mActionsHandler.foregroundColor);
					((AutofitTextView) v.findViewById(R.id.download))
							.setTextColor(mActionsHandler.foregroundColor);

					netIcon.getLayoutParams().height = mActionsHandler.buttonSize / 4;
					netIcon.getLayoutParams().width = mActionsHandler.buttonSize / 4;
					netIcon
							.setScaleType(ImageView.ScaleType.FIT_CENTER);

					break;
			}
		}
		return v;
	}

	/**
	 * type is an action code and pos the index of the gesture slot: 0 up, 1 down, 2 left, 3 right,
	 * 4 tap, 5 double, 6 triple, 7 hold. -1 means nothing is assigned.
	 */
	private void performAction(int type, int pos) {
		if (type == -1)
			return;

		// Make sure the user knows the gesture was recorded

		vibrate();

		switch (type) {

			case 10:
				break;
			// Hides the button at once, runs the action on the input thread 150 ms later, and
			// shows the button again after 900 ms through the suppression-aware showButton.
			case 11: {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						hideButton(false);
					}

				});
				// actionIndex maps the action code to a position in the input thread's action
				// list.
				inputHandler.postDelayed(
						mInputThread.actions.get(mInputThread.actionIndex[type]),
						150);
				mHandler.postDelayed(showTask, 900);

			}
			break;
			case 12: {
				// Relaunches the previous app recorded from accessibility events; any failure to
				// build or start the intent is printed and ignored.
				try {
					Intent last = new Intent();
					last.setComponent(new ComponentName(mPreviousPackage,
							mPreviousClass));
					last.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(last);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			case 14: {
				// pos picks the custom activity or broadcast configured for that gesture slot.
				startActivity(mActionsHandler.customActivities[pos]);
			}
			break;
			case 15: {
				sendBroadcast(new Intent(mActionsHandler.customBroadcasts[pos]));
			}
			break;
			case 19: {
				// Posted to the main handler because it may hide the button or start an activity.
				mHandler.post(accessibilityPerform);
			}
			break;
			case 20: {

				// Posted to the view so it runs after the current event. It fills the history with
				// a synthetic fling and lets the default EdgeSnapAnimator compute the target from
				// it.
				mStartButtonView.post(new Runnable() {
					@Override
					public void run() {
						setDragMode(true);
						// Fake a fling towards the nearer edge
						if (mActionsHandler.portrait) {
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);

							// A button right of the middle gets leftward deltas. In whatever order
							// the five values are iterated, their weighted average is negative and
							// beyond 50 in magnitude, so computeSnapX picks the left margin. A
							// button on the left goes to the right.
							if (mActionsHandler.portraitX > getScreenWidth() / 2) {
								mHistoryX.add(0.0f);
								mHistoryX.add(-50.0f);
								mHistoryX.add(-100.0f);
								mHistoryX.add(-150.0f);
								mHistoryX.add(-200.0f);

								mSnapStrategy = new EdgeSnapAnimator();
							} else {
								mHistoryX.add(0.0f);
								mHistoryX.add(50.0f);
								mHistoryX.add(100.0f);
								mHistoryX.add(150.0f);
								mHistoryX.add(200.0f);

								mSnapStrategy = new EdgeSnapAnimator();
							}
						} else {
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);
							mHistoryY.add(0.0f);

							if (mActionsHandler.landscapeX > getScreenWidth() / 2) {
								mHistoryX.add(0.0f);
								mHistoryX.add(-100.0f);
								mHistoryX.add(-200.0f);
								mHistoryX.add(-300.0f);
								mHistoryX.add(-400.0f);

								mSnapStrategy = new EdgeSnapAnimator();
							} else {
								mHistoryX.add(0.0f);
								mHistoryX.add(100.0f);
								mHistoryX.add(200.0f);
								mHistoryX.add(300.0f);
								mHistoryX.add(400.0f);

								mSnapStrategy = new EdgeSnapAnimator();
							}
						}

						// The animator's end listener calls updatePosition and clears mDragging,
						// which ends the drag mode this action started.
						mSnapStrategy.start();
					}
				});
			}
			break;
			case 25: {
				// Toggles the zero-sized landscape window; the flag keeps add and remove paired.
				if (mShowingHiddenView) {
					mShowingHiddenView = false;
					mWindowManager.removeView(mHiddenView);
				} else {
					mShowingHiddenView = true;
					mWindowManager.addView(mHiddenView, mParamsHiddenView);
				}
			}
			break;
			case 27: {
				try {
					// The intent gets the button's square as source bounds, e.g. a 150 px button
					// at (100, 400) gives (100, 400, 250, 550). Exceptions are printed and
					// ignored.
					Intent intent = mActionsHandler.appIntents[pos];

					if (intent != null) {
						if (mActionsHandler.portrait)
							intent.setSourceBounds(new Rect(
									mActionsHandler.portraitX,
									mActionsHandler.portraitY,
									mActionsHandler.portraitX
											+ mActionsHandler.buttonSize,
									mActionsHandler.portraitY
											+ mActionsHandler.buttonSize));
						else
							intent.setSourceBounds(new Rect(
									mActionsHandler.landscapeX,
									mActionsHandler.landscapeY,
									mActionsHandler.landscapeX
											+ mActionsHandler.buttonSize,
									mActionsHandler.landscapeY
											+ mActionsHandler.buttonSize));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;

			default: {
				// All other codes run on the input thread through the index table.
				inputHandler.post(mInputThread.actions.get(mInputThread.actionIndex[type]));
			}
			break;

		}

	}

	// Weighted average of the last movement deltas, newer ones count more

	private float averageDeltaX() {
		// Divides each value by a weight counting down: for five values v1 to v5 in iteration
		// order, the result is v1/5 + v2/4 + v3/3 + v4/2 + v5. With only two values it is v1/2 +
		// v2. An empty history gives 0.
		int weight = mHistoryX.size() + 1;
		float avg = 0;
		for (float value : mHistoryX) {
			weight--;
			if (weight > 5)
				continue;
			avg += value / weight;
		}
		return avg;
	}

	/**
	 * Same weighting as averageDeltaX, for vertical movement.
	 */
	private float averageDeltaY() {
		int weight = mHistoryY.size() + 1;
		float avg = 0;
		for (float value : mHistoryY) {
			weight--;
			if (weight > 5)
				continue;
			avg += value / weight;
		}
		return avg;
	}

	private int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Usable height excludes the status bar, so positions and clamps below measure from under it.
	 */
	private int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels
				- getStatusBarHeight();
	}

	/**
	 * Looks up the platform dimension by name; if no such resource exists the height counts as 0.
	 */
	private int getStatusBarHeight() {
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId)
				: 0;
	}

	/**
	 * Applies the stored position to the start window and ends the visual drag state. It is called
	 * after orientation changes, at start-up, and at the end of every snap animation.
	 */
	private void updatePosition() {
		if (mLayoutContainer != null) {
			mStartButtonView.setVisibility(View.VISIBLE);
			if (mActionsHandler.tiltWithGesture) {
				mStartButtonView.animate().rotationX(0.0F).rotationY(0.0F)
						.setDuration(mActionsHandler.resetDuration).start();
			}
			// Resets the icon's gesture effects (rotation, alpha, scale, offset) for the icon
			// mode.
			switch (mActionsHandler.centerMode) {
				case 0: {
					if (mCenterIconView != null) {
						mCenterIconView.animate().rotation(0.0f)
						.setInterpolator(new OvershootInterpolator())
						.setDuration(mActionsHandler.resetDuration).start();
						mCenterIconView.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F)
						.translationY(0.0F).translationX(0.0F)
						.setDuration(mActionsHandler.resetDuration).start();

					}
				}
				break;
			}

			// Allow the user to see the button return to its position before
			// removing the view

			mLayoutContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mLayoutContainer != null) {
						mLayoutContainer.setVisibility(View.GONE);
					}
				}
			}, 30);

			// Reads the pair that the drag and the snap animators last wrote for this orientation.
			int x = mActionsHandler.portrait ? mActionsHandler.portraitX
					: mActionsHandler.landscapeX;
			int y = mActionsHandler.portrait ? mActionsHandler.portraitY
					: mActionsHandler.landscapeY;

			// Keep the window on screen and move the content for the rest

			mStartButtonView.setTranslationX(0);
			// The height is used as the size on both axes, which holds because the start window is
			// square.
			int viewSize = mStartButtonView.getHeight();

			if (x < 0) {
				mStartButtonView.setTranslationX(x);
				x = 0;
			}
			if (x > getScreenWidth() - viewSize) {
				mStartButtonView.setTranslationX(x - getScreenWidth() + viewSize);
				x = getScreenWidth() - viewSize;
			}

			mStartButtonView.setTranslationY(0);
			if (y < 0) {
				mStartButtonView.setTranslationY(y);
				y = 0;
			}
			if (y > getScreenHeight() - viewSize) {
				mStartButtonView.setTranslationY(y - getScreenHeight() + viewSize);
				y = getScreenHeight() - viewSize;
			}
			mParamsStartButton.x = x;
			mParamsStartButton.y = y;

			mWindowManager.updateViewLayout(mStartButtonView,
					mParamsStartButton);

			// Undoes the 1.1 grow from touch-down only when the scale is exactly 1.1, i.e. the
			// grow animation had finished.
			if (mActionsHandler.growOnTouch
					&& mStartButtonView.getScaleX() == 1.1f) {
				mStartButtonView.animate().scaleX(1).scaleY(1).setDuration(150);
			}

		}
	}

	/**
	 * The target is the delete icon's centre at the bottom middle. Example: width 1080, container
	 * 1800, icon 200 give (540, 1700); a copy at (340, 1200) yields (-20, max(-25, -50)) = (-20,
	 * -25). The y offset never goes above one eighth of the icon height.
	 */
	private void computeOffset(int x, int y) {
		Point target = new Point(getScreenWidth() / 2,
				(mLayoutContainer.getHeight() - mDeleteIcon.getHeight() / 2));
		relOffset = new Point((x - target.x) / 10, Math.max(
				(mDeleteIcon.getHeight() * -1) / 8, (y - target.y) / 10));
	}

	/**
	 * Moves mStopButtonView by translation inside the full-screen container, so targets are screen
	 * coordinates. Only the no-argument constructor computes a target from the fling and saves it
	 * as the stored position.
	 */
	private class EdgeSnapAnimator {
		int targetX;
		int targetY;
		EndAnimationListener endListener;
		/**
		 * Defaults: 450 ms with an overshoot of 1.4, raised below by the fling speed.
		 */
		long duration = 450;
		float overshoot = 1.4f;
		Interpolator interpolator = new OvershootInterpolator(overshoot);

		/**
		 * The target is chosen while mIsAnimationLocked is false; callers clear the lock first,
		 * since setTarget throws otherwise.
		 */
		public EdgeSnapAnimator() {

			if (mActionsHandler.snapToEdge) {
				setTarget(computeSnapX(), computeFreeY());
			} else {
				setTarget(computeFreeX(), computeFreeY());
			}

			// At the end the real window takes the new stored position and the drag ends.
			setEndListener(new EndAnimationListener() {
				@Override
				public void onFinished() {
					updatePosition();
					mDragging = false;
				}
			});

			// Overshoot more the faster the button was flung

			float x = averageDeltaX();
			float y = averageDeltaY();
			// Faster flings overshoot more: an average of (-320.8, 0) gives 1.4 + 320.8 / 200,
			// about 3.0.
			overshoot = (float) (overshoot + Math.sqrt(square(x) + square(y)) / 200);
			interpolator = new OvershootInterpolator(overshoot);

			// The destination is stored before the animation runs, so updatePosition at the end
			// and any later reads see it.
			if (mActionsHandler.portrait) {
				mActionsHandler.portraitX = targetX;
				mActionsHandler.portraitY = targetY;
			} else {
				mActionsHandler.landscapeX = targetX;
				mActionsHandler.landscapeY = targetY;
			}

		}

		/**
		 * Used for the delete-zone pulls; it sets no end listener, no stored position and keeps
		 * the 450 ms default unless changed.
		 */
		public EdgeSnapAnimator(int x, int y) {
			setTarget(x, y);
		}

		/**
		 * Refuses new targets while the catch-up animation holds the lock, so no other animation
		 * can take over the copy mid-return.
		 */
		private void setTarget(int x, int y) {
			if (mIsAnimationLocked) {
				throw new RuntimeException(
						"Returning to user's finger. Avoid animations while mIsAnimationLocked flag is set.");
			}
			targetX = x;
			targetY = y;
		}

		/**
		 * By position alone, a copy whose centre is past the middle goes to the right margin. With
		 * width 1080, copy 170 and margin 20, position 700 has centre 785 > 540, so it goes to
		 * 890; otherwise it goes to 20.
		 */
		private int computeSnapX() {
			float average = averageDeltaX();
			int width = getScreenWidth();
			int snapTo = 0;
			int snapLimit = width / 2;
			int currentPosition = mActionsHandler.portrait ? mActionsHandler.portraitX
					: mActionsHandler.landscapeX;

			if (currentPosition + mStopButtonView.getWidth() / 2 > snapLimit) {
				snapTo = width - mStopButtonView.getWidth() - mActionsHandler.marginX;
			} else {
				snapTo = snapTo + mActionsHandler.marginX;
			}

			// A fling faster than 50 on the weighted average overrides position: positive goes
			// right, negative goes left.
			if (Math.abs(average) > 50) {
				if (average > 0) {
					snapTo = width - mStopButtonView.getWidth() - mActionsHandler.marginX;
				} else {
					snapTo = 0 + mActionsHandler.marginX;
				}

			}
			return snapTo;
		}

		/**
		 * Without edge snapping the copy travels three times the weighted average. Position 400
		 * with average 50 lands at 550. Results at or past either edge are pulled in by marginX.
		 */
		private int computeFreeX() {
			float avg = averageDeltaX();
			int screenWidth = getScreenWidth();
			int currentPosition = mActionsHandler.portrait ? mActionsHandler.portraitX
					: mActionsHandler.landscapeX;
			int freeX = currentPosition + (int) (avg * 3);

			if (freeX <= 0) {
				freeX = 0 + mActionsHandler.marginX;
			}
			if (freeX >= screenWidth - mStopButtonView.getWidth()) {
				freeX = screenWidth - mStopButtonView.getWidth() - mActionsHandler.marginX;
			}
			return freeX;
		}

		/**
		 * Vertical travel uses the same rule with marginY and the usable height.
		 */
		private int computeFreeY() {
			float avg = averageDeltaY();
			int screenHeight = getScreenHeight();
			int currentPosition = mActionsHandler.portrait ? mActionsHandler.portraitY
					: mActionsHandler.landscapeY;
			int freeY = currentPosition + (int) (avg * 3);
			if (freeY <= 0) {
				freeY = 0 + mActionsHandler.marginY;
			}
			if (freeY >= screenHeight - mStopButtonView.getHeight()) {
				freeY = screenHeight - mStopButtonView.getHeight()
						- mActionsHandler.marginY;
			}
			return freeY;
		}

		/**
		 * Starts on the next frame through the view's property animator, replacing any listener
		 * from an earlier animation.
		 */
		public void start() {

			mStopButtonView.animate().translationX(targetX)
					.translationY(targetY).setDuration(duration)
					.setInterpolator(interpolator).setListener(endListener);
		}

		/**
		 * Calling setTarget again re-checks the animation lock at the time the duration is set.
		 */
		public void setDuration(long millis) {
			duration = millis;
			setTarget(targetX, targetY);
		}

		public void setInterpolator(Interpolator i) {
			interpolator = i;
		}

		public void setEndListener(EndAnimationListener listener) {
			endListener = listener;
		}

		/**
		 * Cancelling stops the copy's property animation where it is; with the standard property
		 * animator, the end callback still fires.
		 */
		public void cancel() {
			mStopButtonView.animate().cancel();

		}

	}

	/**
	 * Goes through showButton, so the delayed reshow after action 11 respects every suppression
	 * flag.
	 */
	private Runnable showTask = new Runnable() {
		@Override
		public void run() {
			showButton(true);
		}
	};

	/**
	 * Reads the list of running app processes, then reposts itself every mKeepAliveTime; onDestroy
	 * removes it.
	 */
	private Runnable mKeepAliveLooper = new Runnable() {
		@Override
		public void run() {
			for (AndroidAppProcess entry : AndroidProcesses.getRunningAppProcesses()) {
			}
			mHandler.postDelayed(this, mKeepAliveTime);
		}
	};

	/**
	 * With the accessibility side reported running, it hides the button and arms mShouldWake;
	 * otherwise it opens the accessibility settings with a toast.
	 */
	private Runnable accessibilityPerform = new Runnable() {
		@Override
		public void run() {
			if (mActionsHandler.accessibilityEnabled) {
				hideButton(true);
				mShouldWake = true;
			} else {

				Intent i = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				Toast.makeText(Flow.this, R.string.accessibility_permission, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Every 1.5 s it shows upload and download rates from the counter changes since the last
	 * sample. It needs the text views from createView(true) in traffic mode, the only mode that
	 * starts it.
	 */
	private Runnable mTrafficSpeedLooper = new Runnable() {
		@Override
		public void run() {
			mRxDelta = (InputThread.getRxBytes() - mLastRxBytes);
			mTxDelta = (InputThread.getTxBytes() - mLastTxBytes);

			mUploadText.setText(formatSpeed(mTxDelta, 1500));
			mDownloadText.setText(formatSpeed(mRxDelta, 1500));
			mLastRxBytes = InputThread.getRxBytes();
			mLastTxBytes = InputThread.getTxBytes();
			mHandler.postDelayed(this, 1500);
		}
	};

	/**
	 * Skipped while the copy sits in the delete zone, when the device has no vibrator, or when
	 * vibration is turned off.
	 */
	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator.hasVibrator() && !mIsCurrentlyInDeleteZone && mActionsHandler.vibrationEnabled) {
			vibrator.vibrate(mActionsHandler.vibrationDuration);
		}
	}

	/**
	 * Derived from the smaller screen side: with 1080x1848 usable, mRadius is 540 and mBaseSize
	 * 270.
	 */
	private void updateSizes() {
		int minSize = Math.min(getScreenHeight(), getScreenWidth());
		mRadius = minSize / 2;
		mBaseSize = minSize / 4;

	}

	/**
	 * Stores the position for the current orientation and moves the copy there at once; the real
	 * window follows only when updatePosition runs.
	 */
	private void setPosition(int x, int y) {


		if (mActionsHandler.portrait) {
			mActionsHandler.portraitX = x;
			mActionsHandler.portraitY = y;
			mStopButtonView.setTranslationX(x);
			mStopButtonView.setTranslationY(y);
		} else {

			mActionsHandler.landscapeX = x;
			mActionsHandler.landscapeY = y;
			mStopButtonView.setTranslationX(x);
			mStopButtonView.setTranslationY(y);
		}

	}

	/**
	 * One listener instance on the start view, so tap counts and timers persist across touches;
	 * onDestroy cancels its timers.
	 */
	View.OnTouchListener touchListener = new TouchHandler();

	class TouchHandler implements View.OnTouchListener {
		/**
		 * consecutiveCount counts taps in a multi-tap series. A nonzero mode means the current
		 * touch is already used, so release fires no tap or swipe.
		 */
		int consecutiveCount = 0;
		int mode = 0;
		long clickCount = 0;
		long lastUp;
		float scale;
		float horizontalTrans;
		float verticalTrans;
		float downX;
		float downY;
		float lastPosX;
		float lastPosY;
		float deltaX;
		float deltaY;
		boolean readyToReceiveDoubleClick = false;
		boolean mGestureDrag = false;

		/**
		 * Per direction: 1 means the finger passed half of mBaseSize that way, -1 means it came
		 * back within a quarter and cancels that swipe, 0 means untouched.
		 */
		int checkNegLeft = 0;
		int checkNegRight = 0;
		int checkNegUp = 0;
		int checkNegDown = 0;

		/**
		 * Counts move events during an adjust swipe so a setting changes only every fourth event.
		 */
		int checkDrag = 0;
		Timer timer;
		Timer timer2;

		/**
		 * A cancelled Timer can schedule nothing more, which is why the code replaces these timers
		 * after cancelling them.
		 */
		public TouchHandler() {
			timer = new Timer("ClickCounter");
			timer2 = new Timer("LongClick");
		}

		/**
		 * Returns false so the view's own touch handling, such as the ripple, still runs.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastPosX = downX = event.getRawX();
					lastPosY = downY = event.getRawY();
					consecutiveCount++;
					mode = 0;
					checkNegLeft = 0;
					checkNegRight = 0;
					checkNegDown = 0;
					checkNegUp = 0;
					// Cancels the pending tap-count task so the new tap joins the series; the
					// release path recreates the timer before scheduling again.
					if ((mActionsHandler.doubleTap || mActionsHandler.doubleTapDrag || mActionsHandler.tripleTap)
							&& readyToReceiveDoubleClick) {
						timer.cancel();
					}

					// Each touch gets a fresh long-press timer; moving past the slop or lifting
					// cancels it.
					if (mActionsHandler.longPress) {
						timer2.cancel();
						timer2 = new Timer("LongClick");
						timer2.schedule(new LongPressTask(),

						mActionsHandler.longPressDelay);
					}

					// Touching stops a pending fade and restores full button alpha in half the
					// usual time.
					if (mActionsHandler.autoFade) {
						mHandler.removeCallbacks(hideRunnable);
						mStartButtonView
								.animate()
								.alpha(mActionsHandler.buttonAlpha)
								.setDuration(mActionsHandler.animationDuration / 2)
								.start();
					}

					if (mActionsHandler.growOnTouch) {
						mStartButtonView.animate().scaleX(1.1f).scaleY(1.1f)
								.setDuration(150);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					deltaX = event.getRawX() - downX;
					deltaY = event.getRawY() - downY;

					// Tap and then drag starts moving the button

					if (System.currentTimeMillis() - lastUp < mActionsHandler.multiTapTimeout) {
						// A second touch starting within the multi-tap timeout of the last
						// release, then moving past the slop, turns into a drag. The tap series
						// and its timer are dropped so the tap is not counted later.
						if (mActionsHandler.doubleTapDrag
								&& consecutiveCount == 2
								&& (Math.abs(deltaX) > mActionsHandler.touchSlop || Math
								.abs(deltaY) > mActionsHandler.touchSlop)) {
							consecutiveCount = 0;
							mode = 1;
							readyToReceiveDoubleClick = false;
							timer.cancel();
							timer = new Timer();// Stop the timer so the tap doesnt get consumed
							mGestureDrag = true;
						}
					}

					// The first move of a drag swaps in the copy and raises the delete box.
					if (mGestureDrag && !mDragging) {
						setDragMode(true);
						mDragging = true;
						if (mActionsHandler.deleteZone)
							showDeleteBox();
					}

					if (mDragging) {
						if (mStopButtonView != null) {
							// The copy is centred horizontally on the finger and sits a full
							// height above it, so the finger does not cover it.
							int x = (int) (event.getRawX() - mStopButtonView
									.getWidth() / 2);
							int y = (int) (event.getRawY() - mStopButtonView
									.getHeight());

							// Delete-zone handling runs only once the delete box has been
							// inflated.
							if (mDeleteIcon != null) {
								computeOffset(x, y);

								// A move before the rise animation ends marks the box ready at
								// once, so the icon starts following immediately.
								if (!mReadyForDelete) {
									mReadyForDelete = true;
									mSkipFirstDeleteAnimation = true;
								}

								// Move the delete button, animated the first time

								if (mSkipFirstDeleteAnimation) {
									// Only the first follow move is animated; later moves set the
									// translation directly, unless that first animation is still
									// running.
									mSkipFirstDeleteAnimation = false;
									deleting = true;
									mDeleteIcon
											.animate()
											.translationX(relOffset.x)
											.translationY(relOffset.y)
											.setListener(
													new EndAnimationListener() {
														@Override
														public void onFinished() {
															deleting = false;
														}
													});
								} else {
									if (!deleting) {
										mDeleteIcon
												.setTranslationX(relOffset.x);
										mDeleteIcon
												.setTranslationY(relOffset.y);
									}
								}

								// Keep a snapped button in the center of the
								// delete button

								if (mSnappedIn && isInDeleteZone(x, y)) {

									// While snapped in, the copy stays on the delete icon's
									// centre, which itself drifts with relOffset.
									mStopButtonView
											.setTranslationX(getScreenWidth()
													/ 2
													- mStopButtonView
															.getWidth()
													/ 2 + relOffset.x);
									mStopButtonView
											.setTranslationY(mLayoutContainer
													.getHeight()
													- mDeleteBox.getHeight()
													/ 2
													- mStopButtonView
															.getHeight() / 2
													+ relOffset.y
													+ mActionsHandler.deleteIconOffset);
								}
							}

							// If we're in the delete zone, snap into the
							// delete button. If we aren't and we were snapped
							// back to the center, move smoothly towards the
							// current position

							if (isInDeleteZone(x, y)) {
								// Entering the zone pulls the copy onto the icon once; the end
								// callback marks it as in the zone.
								if (!mSnappedIn) {
									animateToCenter(new EndAnimationListener() {
										@Override
										public void onFinished() {
											mIsCurrentlyInDeleteZone = true;
										}
									});
								}
							} else if (isCurrentlyInDeleteZone()
									&& !mIsAnimationLocked) {

								// The previous move was in the zone and this one is not, so the
								// copy animates back to the finger in 50 ms. The lock set after
								// start keeps other moves from repositioning it until the
								// animation ends.
								mSnappedIn = false;

								// Stop the current animation and queue an
								// animation unlocking
								if (mSnapStrategy != null)
									mSnapStrategy.cancel();
								mSnapStrategy = new EdgeSnapAnimator(x, y);
								mSnapStrategy.setDuration(50);
								mSnapStrategy
										.setInterpolator(new LinearInterpolator());
								mSnapStrategy
										.setEndListener(new EndAnimationListener() {
											@Override
											public void onFinished() {
												mIsAnimationLocked = false;
											}
										});
								mSnapStrategy.start();
								mIsAnimationLocked = true;

								// Shrink the delete box
								if (mDeleteIcon != null)
									mDeleteIcon.animate().scaleX(1).scaleY(1)
											.setDuration(100);
							} else {

								// Tween to the finger

								if (mSnappedIn) {

									// Button just got out of the delete zone
									// dead center, keep moving back
									mDeleteIcon.animate().scaleX(1).scaleY(1)
											.setDuration(100);
									// Leaving while snapped in only shrinks the icon back; the
									// position is taken over below.
									mSnappedIn = false;
								}

								// The copy tracks the finger directly only while no catch-up
								// animation holds the lock and the drag came from a gesture.
								if (!mIsAnimationLocked && mGestureDrag) {

									if (mSnapStrategy != null)
										mSnapStrategy.cancel();
									setPosition(x, y);
									mIsCurrentlyInDeleteZone = false;
								}

							}

							// The stored position follows the finger on every move, even while the
							// copy is snapped in or catching up.
							if (mActionsHandler.portrait) {
								mActionsHandler.portraitX = x;
								mActionsHandler.portraitY = y;
							} else {
								mActionsHandler.landscapeX = x;
								mActionsHandler.landscapeY = y;
							}
						}

						// The history stores the movement since the last move event, not since
						// touch-down.
						float dx = event.getRawX() - lastPosX;
						float dy = event.getRawY() - lastPosY;

						mHistoryX.add(dx);
						mHistoryY.add(dy);

						lastPosX = event.getRawX();
						lastPosY = event.getRawY();
					} else if (mSwiping) {
						// Adjust a setting every few move events
						float dx = event.getRawX() - lastPosX;
						float dy = event.getRawY() - lastPosY;

						// Every fourth move event compares only the last event's movement against
						// 2 px. For up and down slots, moving the finger up raises the setting;
						// for left and right slots, moving right raises it.
						if (checkDrag == 3) {
							checkDrag = 0;

							if (checkNegUp == 1) {
								if (dy > 2)
									adjustSetting(
											mActionsHandler.upAction,
											0, false);
								else if (dy < -2)
									adjustSetting(
											mActionsHandler.upAction,
											0, true);
							} else if (checkNegDown == 1) {
								if (dy > 2)
									adjustSetting(
											mActionsHandler.downAction,
											1, false);
								else if (dy < -2)
									adjustSetting(
											mActionsHandler.downAction,
											1, true);
							} else if (checkNegLeft == 1) {
								if (dx > 2)
									adjustSetting(
											mActionsHandler.leftAction,
											2, true);
								else if (dx < -2)
									adjustSetting(
											mActionsHandler.leftAction,
											2, false);
							} else if (checkNegRight == 1) {
								if (dx > 2)
									adjustSetting(
											mActionsHandler.rightAction,
											3, true);
								else if (dx < -2)
									adjustSetting(
											mActionsHandler.rightAction,
											3, false);
							}
						} else
							checkDrag++;

						lastPosX = event.getRawX();
						lastPosY = event.getRawY();
					} else {

						// Moving past the touch slop before the long-press delay cancels the long
						// press.
						if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) > mActionsHandler.touchSlop) {
							// Stop long press event, it was probably an
							// unintended hold
							timer2.cancel();
						}

						// Coming back within a quarter of mBaseSize on an armed axis disarms that
						// direction: with mBaseSize 270, below 67 px.
						if ((checkNegUp == 1 || checkNegDown == 1)
								&& Math.abs(deltaY) < mBaseSize / 4) {
							if (checkNegUp == 1)
								checkNegUp = -1;
							else
								checkNegDown = -1;
						} else if ((checkNegLeft == 1 || checkNegRight == 1)
								&& Math.abs(deltaX) < mBaseSize / 4) {
							if (checkNegLeft == 1)
								checkNegLeft = -1;
							else
								checkNegRight = -1;
						} else if (checkNegLeft != 1 && checkNegRight != 1
								&& checkNegUp != 1 && checkNegDown != 1) {
							// A direction arms when its axis dominates and reaches half of
							// mBaseSize (135 px for 270). When the touch is still unused, arming
							// may start a drag or an adjust swipe for that direction.
							if (Math.abs(deltaX) >= mBaseSize / 2
									&& Math.abs(deltaX) > Math.abs(deltaY)) {
								if (deltaX > 0) {// RightGesture
									checkNegRight = 1;
									checkNegUp = 0;
									checkNegDown = 0;
									checkNegLeft = 0;
									if (mActionsHandler.dragOnRight && mode == 0) {
										mGestureDrag = true;
									}
									if (mActionsHandler.adjustOnRight && mode == 0) {
										mSwiping = true;
										mode = 1;
									}
								} else {
									checkNegLeft = 1;
									checkNegUp = 0;
									checkNegDown = 0;
									checkNegRight = 0;
									if (mActionsHandler.dragOnLeft && mode == 0) {
										mGestureDrag = true;
									}
									if (mActionsHandler.adjustOnLeft && mode == 0) {
										mSwiping = true;
										mode = 1;
									}
								}
							} else if (Math.abs(deltaY) >= mBaseSize / 2
									&& Math.abs(deltaY) > Math.abs(deltaX)) {
								if (deltaY > 0) {
									checkNegDown = 1;
									checkNegUp = 0;
									checkNegRight = 0;
									checkNegLeft = 0;
									if (mActionsHandler.dragOnDown && mode == 0) {
										mGestureDrag = true;
									}

									if (mActionsHandler.adjustOnDown && mode == 0) {
										mSwiping = true;
										mode = 1;
									}
								} else {
									checkNegUp = 1;
									checkNegDown = 0;
									checkNegRight = 0;
									checkNegLeft = 0;
									if (mActionsHandler.dragOnUp && mode == 0) {
										mGestureDrag = true;

									}

									if (mActionsHandler.adjustOnUp && mode == 0) {
										mSwiping = true;
										mode = 1;
									}
								}
							}
						}

						// A swipe far away cancels the gesture and shakes the icon on release

						if (mActionsHandler.shakeOnFarSwipe && !mShakePending
								&& Math.hypot(deltaX, deltaY) > mRadius) {
							// Passing mRadius vibrates once and bumps mode, so release fires no
							// action and instead plays the shake.
							vibrate();
							mShakePending = true;
							mode++;
						}

						switch (mActionsHandler.centerMode) {
							case 0:
								if (mCenterIconView != null) {
									// Icon effects scale with the distance: with mBaseSize 270 and
									// a 135 px pull, scale is 0.5, the button scale is its square
									// root (about 0.71), and a 150 px button offsets the icon by
									// 37.5 px. Past 270 px, scale stays 0.
									scale = (mBaseSize - Math.max(Math.abs(deltaX),
											Math.abs(deltaY))) / mBaseSize;
									horizontalTrans = mActionsHandler.buttonSize / 2
											* deltaX / mBaseSize;
									verticalTrans = mActionsHandler.buttonSize / 2
											* deltaY / mBaseSize;
									if (mActionsHandler.iconFollows) {
										mCenterIconView
												.setTranslationX(horizontalTrans);
										mCenterIconView
												.setTranslationY(verticalTrans);
									}
									if (scale < 0) {
										scale = 0;
									}

									if (mActionsHandler.iconShrinks) {
										mCenterIconView.setScaleX(scale);
										mCenterIconView.setScaleY(scale);
									}
									if (mActionsHandler.shrinkWithGesture) {
										mStartButtonView.setScaleX((float) Math
												.pow(scale, .5));
										mStartButtonView.setScaleY((float) Math
												.pow(scale, .5));
									}
									if (mActionsHandler.iconFades) {
										mCenterIconView.setAlpha(scale);
									}
									if (mActionsHandler.iconRotates) {
										if (Math.abs(deltaX) >= Math
												.abs(deltaY)) {
											mCenterIconView
													.setRotation((2 * horizontalTrans));
										} else {
											mCenterIconView
													.setRotation((2 * verticalTrans));
										}
									}
									if (mActionsHandler.tiltWithGesture) {
										mStartButtonView
												.setRotationY(horizontalTrans);
										mStartButtonView
												.setRotationX(-verticalTrans);
									}
								}

								break;

							case 2:
								// The dial follows the finger's angle around the touch-down point,
								// in radians from atan2.
								float angle = (float) Math.atan2(
										event.getRawY() - downY,
										event.getRawX() - downX);

								((RotaryDialView) mStartButtonView).setAngle(angle);

								break;
						}
					}

					break;
				// Order matters here: the lock is cleared first, since the snap animator built
				// below would throw while it is set.
				case MotionEvent.ACTION_UP:
					mIsAnimationLocked = false;
					clickCount++;
					deltaX = event.getRawX() - downX;
					deltaY = event.getRawY() - downY;

					// Ending a drag returns before any tap or swipe handling.
					if (mGestureDrag) {
						mGestureDrag = false;
						// Released before a move started the drag: start it now, so the snap has its history
						if (!mDragging) {
							setDragMode(true);
							mDragging = true;
						}
						if (mSnapStrategy != null)
							mSnapStrategy.cancel();

						if (mSnappedIn) {

							// Dropped into the delete icon: the stored position goes back to where
							// the touch started, so a restarted service shows the button there,
							// and the service then shrinks away.
							if (mActionsHandler.portrait) {
								mActionsHandler.portraitX = (int) (downX - mStopButtonView
										.getWidth() / 2);
								mActionsHandler.portraitY = (int) (downY - mStopButtonView
										.getHeight());
							} else {
								mActionsHandler.landscapeX = (int) (downX - mStopButtonView
										.getWidth() / 2);
								mActionsHandler.landscapeY = (int) (downY - mStopButtonView
										.getHeight());
							}

							dismiss(true);
						} else {
							// Any other drop removes the box and lets the fling decide the final
							// place.
							hideDeleteBox();

							mStopButtonView.setScaleX(1);
							mStopButtonView.setScaleY(1);

							mSnapStrategy = new EdgeSnapAnimator();

							mSnapStrategy.start();
						}

						if (mActionsHandler.autoFade) {
							mHandler.postDelayed(hideRunnable,
									mActionsHandler.fadeDelay);
						}
						break;
					}

					if (mSwiping) {
						mSwiping = false;
					}

					// Undoes grow, shrink and tilt effects from this touch.
					if (mActionsHandler.growOnTouch || mActionsHandler.shrinkWithGesture) {
						mStartButtonView.animate().scaleX(1).scaleY(1).setDuration(150);
					}

					if (mActionsHandler.tiltWithGesture) {
						mStartButtonView.animate().rotationX(0.0F).rotationY(0.0F)
								.setDuration(mActionsHandler.resetDuration).start();
					}

					switch (mActionsHandler.centerMode) {
						case 0:
							if (mCenterIconView != null) {
								mCenterIconView.animate().rotation(0.0f)
										.setInterpolator(new OvershootInterpolator())
										.setDuration(mActionsHandler.resetDuration).start();
								mCenterIconView.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F)
										.translationY(0.0F).translationX(0.0F)
										.setDuration(mActionsHandler.resetDuration).start();
							}
							break;
					}

					if (mActionsHandler.longPress) {
						timer2.cancel();
					}

					// Plays the shake on the icon, which only the icon layout has; the dial mode
					// skips it.
					if (mShakePending) {
						if (mActionsHandler.centerMode != 2)

							mStartButtonView.findViewById(R.id.centerIcon)
									.startAnimation(mShakeAnimation);
						mShakePending = false;
					}

					// An already-used touch (long press, shake, adjust or drag start) ends the
					// series with no further action.
					if (mode != 0) {
						mode = 0;
						consecutiveCount = 0;

					} else if (Math.abs(deltaX) > mActionsHandler.swipeThreshold
							&& Math.abs(deltaX) > Math.abs(deltaY)) {
						// A horizontal swipe must pass swipeThreshold and dominate. A direction
						// disarmed by coming back (-1) fires nothing.
						mode = 1;
						consecutiveCount = 0;
						if (deltaX > 0 && checkNegRight != -1) {
							performAction(mActionsHandler.rightAction, 3);
						} else if (deltaX < 0 && checkNegLeft != -1) {
							performAction(mActionsHandler.leftAction, 2);
						}
					} else if (Math.abs(deltaY) > mActionsHandler.swipeThreshold
							&& Math.abs(deltaY) > Math.abs(deltaX)) {
						mode = 1;
						consecutiveCount = 0;

						if (deltaY > 0 && checkNegDown != -1) {
							performAction(mActionsHandler.downAction, 1);
						} else if (deltaY < 0 && checkNegUp != -1) {
							performAction(mActionsHandler.upAction, 0);
						}
					} else {
						// With any multi-tap option on, taps are counted and resolved either at
						// once or by the delayed ClickCountTask.
						if (mActionsHandler.doubleTap || mActionsHandler.doubleTapDrag || mActionsHandler.tripleTap) {

							if (readyToReceiveDoubleClick) {// PossibleDoubleClick

								// A later tap in the series: a double tap fires at once when
								// triple tap is off, a third tap fires when triple tap is on, and
								// otherwise the wait restarts.
								timer.cancel();
								timer = new Timer("ClickCounter");
								if (consecutiveCount == 2 && mActionsHandler.doubleTap && !mActionsHandler.tripleTap) {
									consecutiveCount = 0;
									performAction(mActionsHandler.doubleTapAction, 5);
								} else if (consecutiveCount == 3 && mActionsHandler.tripleTap) {

									consecutiveCount = 0;

									performAction(mActionsHandler.tripleTapAction, 6);
								} else
									timer.schedule(new ClickCountTask(), mActionsHandler.multiTapTimeout);
							} else {// Possible Single Click
								// The first tap only starts the wait, because a second tap may
								// follow.
								readyToReceiveDoubleClick = true;
								timer.schedule(new ClickCountTask(), mActionsHandler.multiTapTimeout);
							}

						} else {

							// Without multi-tap, a tap fires only if no direction was ever armed
							// during the touch; a disarmed -1 also blocks it.
							if (checkNegLeft == 0 && checkNegUp == 0
									&& checkNegRight == 0 && checkNegDown == 0) {
								performAction(mActionsHandler.tapAction, 4);
							}

						}
					}

					// Marks the release time for the tap-then-drag window checked on the next
					// move.
					lastUp = System.currentTimeMillis();
					if (mActionsHandler.autoFade) {
						mHandler.postDelayed(hideRunnable,
								mActionsHandler.fadeDelay);
					}
					break;
				// A cancelled touch only stops the long press; no other state is reset.
				case MotionEvent.ACTION_CANCEL:

					Log.i("Flow_Float", "CanceledAction");
					timer2.cancel();
					break;

			}
			return false;
		}

		/**
		 * Runs on the long-press timer thread. Bumping mode keeps release from firing a tap, and
		 * the action is posted to the main thread.
		 */
		class LongPressTask extends TimerTask {
			@Override
			public void run() {
				if (mode == 0) {


					mode++;
					mHandler.post(new Runnable() {//get off the timer thread
						@Override
						public void run() {
							performAction(mActionsHandler.holdAction, 7);
						}
					});
					if (mActionsHandler.dragAfterHold)
						mGestureDrag = true;
					consecutiveCount = 0;

				}
			}
		}

		/**
		 * Runs on the tap timer thread once the multi-tap timeout passes with no new tap, and
		 * resolves the series by its count. A touch already used, or one that armed a direction,
		 * fires nothing.
		 */
		class ClickCountTask extends TimerTask {
			@Override
			public void run() {
				readyToReceiveDoubleClick = false;
				if (mode != 0)
					mode = 0;
				else if (checkNegLeft == 0 && checkNegUp == 0
						&& checkNegRight == 0 && checkNegDown == 0) {
					if (mActionsHandler.doubleTap && consecutiveCount == 2) {
						consecutiveCount = 0;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								performAction(mActionsHandler.doubleTapAction, 5);
							}
						});
					} else if (mActionsHandler.tripleTap && consecutiveCount == 3) {
						consecutiveCount = 0;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								performAction(mActionsHandler.tripleTapAction, 6);
							}
						});
					} else if (consecutiveCount == 1) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								performAction(mActionsHandler.tapAction, 4);
							}
						});
					}
					consecutiveCount = 0;
				}
			}
		}

	}

	/**
	 * type selects which setting changes and direction whether it goes up or down; other action
	 * codes do nothing here.
	 */
	private void adjustSetting(int type, int hand, boolean direction) {
		if (type == Actions.ADJUST_VOLUME) {
			try {
				// Music volume moves one step and shows the system volume UI; exceptions are
				// printed and ignored.
				int vol = mInputThread.getAudioManager()
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (direction)
					mInputThread.getAudioManager().setStreamVolume(
							AudioManager.STREAM_MUSIC, ++vol,
							AudioManager.FLAG_SHOW_UI);
				else
					mInputThread.getAudioManager().setStreamVolume(
							AudioManager.STREAM_MUSIC, --vol,
							AudioManager.FLAG_SHOW_UI);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type == Actions.ADJUST_BRIGHTNESS) {
			// From API 23, writing system settings needs the user's grant; without it the grant
			// screen opens and nothing changes.
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				if (Settings.System.canWrite(this)) {
					try {
						int bright = Settings.System.getInt(getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS);
						if (direction)
							bright += 12;
						else
							bright -= 12;
						// Steps of 12 are clamped to 1 through 255: 250 up gives 255 and 5 down
						// gives 1.
						if (bright < 1)
							bright = 1;
						if (bright > 255)
							bright = 255;
						// Brightness mode is set to manual before the level is written.
						Settings.System.putInt(getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS_MODE,
								Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						Settings.System.putInt(getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, bright);
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} else {
				try {
					int bright = Settings.System.getInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS);
					if (direction)
						bright += 12;
					else
						bright -= 12;
					if (bright < 1)
						bright = 1;
					if (bright > 255)
						bright = 255;
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, bright);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}

			}
		} else if (type == Actions.ADJUST_RING) {
			try {
				// Ring volume during calls and ringing, music volume otherwise
				int stream = AudioManager.STREAM_MUSIC;
				// The stream is chosen by the audio mode, then moved one step like the music
				// volume.
				if (mInputThread.getAudioManager().getMode() == AudioManager.MODE_IN_CALL
						|| mInputThread.getAudioManager().getMode() == AudioManager.MODE_RINGTONE) {
					stream = AudioManager.STREAM_RING;
				}
				int vol = mInputThread.getAudioManager()
						.getStreamVolume(stream);
				if (direction)
					mInputThread.getAudioManager().setStreamVolume(stream,
							++vol, AudioManager.FLAG_SHOW_UI);
				else
					mInputThread.getAudioManager().setStreamVolume(stream,
							--vol, AudioManager.FLAG_SHOW_UI);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When animated, the copy is pulled onto the delete icon, both shrink, and the service stops
	 * at the end of that animation.
	 */
	private void dismiss(final boolean animated) {
		if (animated) {

			// Animate the button to the center of the delete button

			animateToCenter(new EndAnimationListener() {
				@Override
				public void onFinished() {
					hideDeleteBox();

					// Show the button being crushed

					mDeleteIcon.animate().scaleX(0.3f).scaleY(0.3f);
					// The copy shrinks and drops using the icon animator's duration and a default
					// ValueAnimator's interpolator, so both move together.
					mStopButtonView
							.animate()
							.scaleX(0.3f)
							.scaleY(0.3f)
							.translationYBy(mActionsHandler.deleteSlideDistance)
							.setDuration(
									mDeleteIcon.animate().getDuration())
							.setInterpolator(
									new ValueAnimator().getInterpolator())
							.setListener(new EndAnimationListener() {
								@Override
								public void onFinished() {
									// Stopping the service triggers onDestroy, which removes the
									// windows.
									stopSelf();
								}
							});

				}
			});
		} else
			stopSelf();
	}

	/**
	 * Guarded by mShowingDeleteBox, so only the first call after a show animates the box out.
	 */
	public void hideDeleteBox() {
		if (mShowingDeleteBox) {
			mShowingDeleteBox = false;
			if (mDeleteContainer != null) {

				// Animate the box out

				mDeleteContainer.animate().alpha(0);
				mDeleteIcon
						.animate()
						.translationYBy(mActionsHandler.deleteSlideDistance)
						.setListener(new EndAnimationListener() {

							@Override
							public void onFinished() {

								if (mDeleteContainer != null) {
									mDeleteContainer.setVisibility(View.GONE);
								}
								// Once the animation ends, the container is detached and nulled,
								// so the next drag inflates a new one.
								mLayoutContainer.removeView(mDeleteContainer);
								mDeleteContainer = null;
							}
						});
			}
		}
	}

	/**
	 * Turns a byte count over an interval into a rate string. 3,000,000 bytes over 1500 ms is
	 * 2,000,000 B/s, which divided by 1024 twice gives "1.91Mb/s"; 600 bytes gives "400B/s". Each
	 * unit step happens once the rate reaches 999, and a zero count gives "0B/s".
	 */
	public String formatSpeed(long bytes, long intervalInmillis) {
		String speed;
		if (bytes == 0)
			speed = "0B/s";
		else {
			final long bytesPerSecond = bytes * 1000 / intervalInmillis;
			double rate = bytesPerSecond;
			DecimalFormat format = new DecimalFormat("#.00");
			if (rate < 999)
				speed = bytesPerSecond + "B/s";
			else {
				rate = rate / 1024;
				if (rate < 999)
					speed = format.format(rate) + "Kb/s";
				else {
					rate = rate / 1024;
					if (rate < 999)
						speed = format.format(rate) + "Mb/s";
					else
						speed = "1G/s+";
				}
			}
		}
		return speed;
	}

	@Override
	public void onDestroy() {
		// Both orientation positions are saved, including the one restored to the touch-down point
		// after a delete drop.
		mPreferences.edit().putInt("currentVerticalX", mActionsHandler.portraitX)
				.putInt("currentVerticalY", mActionsHandler.portraitY).apply();
		mPreferences.edit().putInt("currentHorizontalX", mActionsHandler.landscapeX)
				.putInt("currentHorizontalY", mActionsHandler.landscapeY).apply();

		Intent i = new Intent(Actions.RUNNING_STATE);
		i.putExtra("RUNNING", false);
		sendBroadcast(i);
		// The running notification is replaced, under the same id, by one that is not ongoing and
		// restarts the service when tapped.
		if (mActionsHandler.showNotification) {
			stopForeground(true);
			Intent restart = new Intent(this, Flow.class);

			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					restart, 0);

			Notification.Builder builder = new Notification.Builder(this);

			builder.setSmallIcon(R.drawable.ic_radio_button_unchecked_white_24dp);
			builder.setTicker(getString(R.string.noti_close));
			builder.setContentTitle(getString(R.string.closed));
			builder.setContentText(getString(R.string.restartflow));
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false);
			if (android.os.Build.VERSION.SDK_INT >= 21)
				builder.setColor(mActionsHandler.backgroundColor);
			if (!mActionsHandler.visibleNotification) {
				builder.setPriority(Notification.PRIORITY_MIN);

			}

			if (mNotificationManager != null)
				mNotificationManager.notify(233,
						builder.build());
		}

		// A single unregister removes the receiver from both filters registered in onCreate.
		if (mRunningActionListener != null) {
			unregisterReceiver(mRunningActionListener);
			mRunningActionListener = null;
		}

		// Each window is removed only if it was added; after the permission branch in onCreate,
		// none were.
		if (mLayoutContainer != null) {
			mWindowManager.removeView(mLayoutContainer);
			mLayoutContainer = null;
		}

		if (mStartButtonView != null) {
			mWindowManager.removeView(mStartButtonView);
			mStartButtonView = null;
		}

		if (mShowingHiddenView) {
			mWindowManager.removeView(mHiddenView);
			mHiddenView = null;
		}

		// Cancels any snap animation so its end listener does not touch views that are now
		// removed.
		if (mSnapStrategy != null) {
			mSnapStrategy.cancel();
			mSnapStrategy = null;
		}

		((TouchHandler) touchListener).timer.cancel();
		((TouchHandler) touchListener).timer2.cancel();

		// Stops the repeating loops, which would otherwise keep reposting themselves.
		if (mHandler != null) {
			mHandler.removeCallbacks(mKeepAliveLooper);
			mHandler.removeCallbacks(mTrafficSpeedLooper);
		}

		// Quitting the input thread's looper drops any actions still queued there.
		if (mInputThread != null) {
			inputHandler.getLooper().quit();
		}

		super.onDestroy();

		// A final broadcast is sent after the platform teardown.
		sendBroadcast(new Intent("com.bradaza.flow.destroyed"));
	}

	@Override
	public IBinder onBind(Intent intent) {return null;}

	/**
	 * Treats the 90 and 270 degree rotations as landscape, whatever the device's natural
	 * orientation.
	 */
	public boolean isLandscape() {
		Display display = mWindowManager.getDefaultDisplay();
		return display.getRotation() == Surface.ROTATION_90
				|| display.getRotation() == Surface.ROTATION_270;
	}

}
