/*
 * Drives CoinTossActivity under Robolectric with simulated touches, accelerometer readings and a
 * paused frame clock. It checks the coin animation, sideways and vertical swipes, the help and
 * feedback dialogs, and how the sound player follows pause and resume. The setup method registers
 * media info and an accelerometer before building the activity, so the activity finds both when it
 * starts. Each test then works on the shared fields and moves time on through idle. Helpers read
 * state back from views, and from the activity's m_Sound field by reflection.
 */
package com.syleno.entertainment.ucointoss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.menue.adlibs.openxad.OpenXAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoinTossActivityTest {

	private SensorManager sensors;
	private Sensor accelerometer;
	private ActivityController<CoinTossActivity> controller;
	private CoinTossActivity activity;
	private ViewAnimator scroller;

	/** Starts the activity as the README does, with the host's media and accelerometer declared first. */
	@Before
	public void start() {
		// Frames run as the clock moves on, as on a device, rather than moving the clock on themselves.
		ShadowChoreographer.setPaused(true);
		// Every data source reports a 400 ms duration with no preparation delay, so the player can
		// be prepared and started without real media.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(400, 0));
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before setup so that the activity can find an accelerometer when it
		// starts.
		shadowOf(sensors).addSensor(accelerometer);
		controller = Robolectric.buildActivity(CoinTossActivity.class).setup();
		activity = controller.get();
		scroller = activity.findViewById(R.id.coin_scroller);
		// Lets pending main-looper work from startup run before any test looks at the views.
		idle(20);
	}

	@Test
	public void startsWithFirstCoinWoodAndBanner() {
		assertEquals("Chinese yuan", ShadowToast.getTextOfLatestToast());
		assertEquals(0, scroller.getDisplayedChild());
		assertBackground(R.drawable.ctscrbg_wood, 0);
		ViewGroup ad = activity.findViewById(R.id.openxad);
		View banner = ((ViewGroup) ad.getChildAt(0)).getChildAt(0);
		assertTrue(banner instanceof OpenXAdView);
		// The banner, the current coin and both buttons must each have an on-screen visible
		// rectangle.
		for (View v : new View[] {banner, coin(), button("Help"), button("Feedback")}) {
			assertTrue(v.getGlobalVisibleRect(new Rect()));
		}
	}

	@Test
	public void tapFlipsTheCoinUntilTheTimerStopsItOnAFaceOrTheEdge() {
		drag(50, 55);
		assertTrue(frames().isRunning());
		assertNotNull(coin().getAnimation());
		assertEquals(State.STARTED, shadowOf(sound()).getState());
		// Still running at 3100 ms and stopped by 3200 ms, so the stop timer fires within that
		// window after the tap.
		idle(3100);
		assertTrue(frames().isRunning());
		idle(100);
		assertFalse(frames().isRunning());
		assertNull(coin().getAnimation());
		// Frames 0, 2 and 4 are the accepted resting frames, which the test name calls the faces
		// or the edge.
		assertTrue(Arrays.asList(0, 2, 4).contains(shownFrame()));
	}

	@Test
	public void tapWhileSpinningStopsOnAFaceAndReadiesTheSound() {
		// A drag of zero length is a tap: down and up at the same point.
		drag(0, 0);
		idle(1000);
		drag(0, 0);
		assertFalse(frames().isRunning());
		// A tap that stops a spin lands only on frame 0 or 4, and leaves the player PREPARED
		// rather than released.
		assertTrue(Arrays.asList(0, 4).contains(shownFrame()));
		assertEquals(State.PREPARED, shadowOf(sound()).getState());
	}

	@Test
	public void shakeFlipsAndAReadingOfExactlySeventeenCountsForNothing() {
		// After 20, 17 and 5 no flip has started, yet one more reading of 5 starts one, so the 17
		// changes nothing.
		shake(20, 17, 5);
		assertFalse(frames().isRunning());
		shake(5);
		assertTrue(frames().isRunning());
	}

	@Test
	public void swipesSidewaysChangeTheCoinAndWrap() {
		drag(0, 0);
		// A 60 px leftward swipe stops the first coin's animation and moves to child 1.
		drag(-60, 0);
		assertFalse(((AnimationDrawable) ((ImageView) scroller.getChildAt(0)).getDrawable()).isRunning());
		assertEquals(1, scroller.getDisplayedChild());
		assertEquals("German euro", ShadowToast.getTextOfLatestToast());
		drag(60, 0);
		drag(60, 0);
		// Two rightward swipes go 1 to 0 to 5, so the index wraps from the first coin to the last
		// of six.
		assertEquals(5, scroller.getDisplayedChild());
		assertEquals("US dollar", ShadowToast.getTextOfLatestToast());
		drag(-60, 0);
		assertEquals(0, scroller.getDisplayedChild());
	}

	@Test
	public void swipesUpOrDownChangeTheBackgroundAndWrap() {
		drag(0, 60);
		// Layer 0 keeps the old background and layer 1 gets the new one, so the transition runs
		// from old to new.
		assertBackground(R.drawable.ctscrbg_wood, 0);
		assertBackground(R.drawable.ctscrbg_tile, 1);
		drag(0, -60);
		drag(0, -60);
		// From tile, two upward swipes pass wood and wrap to concrete2.
		assertBackground(R.drawable.ctscrbg_concrete2, 1);
		// A diagonal swipe with equal offsets changes both the background and the coin.
		drag(-60, 60);
		assertBackground(R.drawable.ctscrbg_wood, 1);
		assertEquals(1, scroller.getDisplayedChild());
	}

	@Test
	public void helpButtonShowsTheHelp() {
		button("Help").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.help_msg_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.help_msg), shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void feedbackSendsAMailThroughAChooserAndCloseOnlyDismisses() {
		button("Feedback").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button only closes the dialog; no activity is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(20);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		button("Feedback").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(20);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Ultimate Coin Toss Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void pauseReleasesTheSoundAndIgnoresShakesUntilResume() {
		MediaPlayer before = sound();
		controller.pause();
		// Pausing leaves the old player in the END state, and resume creates a new one.
		assertEquals(State.END, shadowOf(before).getState());
		shake(20, 5, 5);
		assertFalse(frames().isRunning());
		controller.resume();
		assertNotSame(before, sound());
		shake(20, 5, 5);
		assertTrue(frames().isRunning());
		assertEquals(State.STARTED, shadowOf(sound()).getState());
	}

	@Test
	public void aStopTimerFromBeforeAPauseDoesNotCutTheNextSpinShort() {
		drag(0, 0);
		idle(500);
		controller.pause().resume();
		drag(0, 0);
		drag(0, 0);
		// A timer left from the first tap would fire by 3200 ms counted from that tap; the spin
		// started by the third tap must still run then and stop within 500 ms more.
		idle(2700);
		assertTrue(frames().isRunning());
		idle(500);
		assertFalse(frames().isRunning());
	}

	/** Moves the clock on a frame at a time, so that each frame is drawn as the time comes. */
	private void idle(long ms) {
		// Steps of 10 ms, so a duration that is not a multiple of 10 is rounded up, and zero runs
		// nothing.
		for (long t = 0; t < ms; t += 10) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	private void drag(float dx, float dy) {
		// Both events share time 0, so only the offset between down and up decides the gesture.
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	private void shake(float... z) {
		for (float value : z) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {0, 0, value}).build());
		}
	}

	private View button(String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match; throws if no view shows the text.
		return found.get(0);
	}

	private ImageView coin() {
		return (ImageView) scroller.getCurrentView();
	}

	private AnimationDrawable frames() {
		return (AnimationDrawable) coin().getDrawable();
	}

	private int shownFrame() {
		// The loop has no bound and relies on the current drawable being one of the frames;
		// otherwise getFrame fails past the end.
		for (int i = 0; ; i++) {
			if (frames().getFrame(i) == frames().getCurrent()) {
				return i;
			}
		}
	}

	private MediaPlayer sound() {
		// Reads a private field by name, so renaming it in the activity breaks these tests.
		return ReflectionHelpers.getField(activity, "m_Sound");
	}

	private void assertBackground(int drawable, int layer) {
		TransitionDrawable background = (TransitionDrawable) activity.findViewById(android.R.id.content).getBackground();
		// Constant states are compared because each getDrawable call returns a new drawable that
		// shares the resource's constant state.
		assertSame(activity.getDrawable(drawable).getConstantState(), background.getDrawable(layer).getConstantState());
	}
}
