/*
 * Runs a coin-toss screen where a tap or an upward jolt of the device spins the current coin, and
 * horizontal or vertical swipes change the coin or the background. A spin starts a view animation,
 * a frame animation and a sound, and it ends either by a second tap or by a timer posted on a
 * Handler. Both paths call determineOutcome to pick the frame to show. The fields m_Coin and
 * m_FrameAnim always point at the child currently shown by the ViewAnimator, so refreshCoin must
 * run after every change of that child. Sound and sensor listening are set up in onResume and
 * released in onPause.
 */
package com.syleno.entertainment.ucointoss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.menue.adlibs.openxad.OpenXAdView;
import com.menue.adlibs.openxad.OpenXad;

public class CoinTossActivity extends Activity implements SensorEventListener {

	private static final double UCT_HALFPOINT = 0.5;
	private static final double UCT_LUCKTHRESH = 0.0001;
	/**
	 * Spin length in milliseconds before m_SpinTimerTask stops the coin on its own.
	 */
	private static final long UCT_STOP_TIMER = 3133;
	private static final int BG_WOOD = 0;
	private static final int BG_CONCRETE2 = 3;
	private static final int COIN_ZH = 0;
	private static final int COIN_DE = 1;
	private static final int COIN_JA = 2;
	private static final int COIN_PH = 3;
	private static final int COIN_GB = 4;
	private static final int COIN_US = 5;
	/**
	 * Frame indices into the coin's AnimationDrawable that selectDrawable jumps to when a spin
	 * ends.
	 */
	private static final int FRAME_FACE1 = 0;
	private static final int FRAME_EDGE = 2;
	private static final int FRAME_FACE2 = 4;
	/**
	 * Compared against the accelerometer's z-axis value in m/s², so a device at rest under gravity
	 * (about 9.8) never passes it.
	 */
	private static final float FLIP_SENS_THRESHOLD = 17f;
	private float m_StartX;
	private float m_StartY;
	private float m_DisplayWidth;
	private float m_DisplayHeight;
	private float m_MinDragDistX;
	private float m_MinDragDistY;
	/**
	 * Counts sensor readings in the current jolt, so one stray reading alone cannot trigger a
	 * flip.
	 */
	private int m_TossFlag = 0;
	/**
	 * Index into m_Beegees, kept between BG_WOOD and BG_CONCRETE2 by the background methods.
	 */
	private int m_CurrentBg = BG_WOOD;
	/**
	 * Mirrors the ViewAnimator's position, assuming its children are laid out in the COIN_ZH to
	 * COIN_US order.
	 */
	private int m_CurrentCoin = COIN_ZH;
	private MediaPlayer m_Sound;
	private ImageView m_Coin;
	private ViewAnimator m_CoinScroller;
	private View m_ParentView;
	private Animation  m_Anim;
	private Animation  m_SlideInLeft;
	private Animation  m_SlideOutLeft;
	private Animation  m_SlideInRight;
	private Animation  m_SlideOutRight;
	private Drawable[] m_Beegees;
	private TransitionDrawable m_Backgrounds;
	private AnimationDrawable m_FrameAnim;
	private Handler m_StopHandler;
	private SensorManager m_SensorManager;
	private OpenXad ad;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cointoss_main);
        m_Anim = AnimationUtils.loadAnimation(this, R.anim.cointoss_anim);
        m_ParentView = findViewById(android.R.id.content);
        m_CoinScroller = findViewById(R.id.coin_scroller);
        m_StopHandler = new Handler();
		// m_ParentView must already be set for loadBackgrounds, and m_CoinScroller for
		// refreshCoin, which binds m_Coin and m_FrameAnim before any touch or sensor event can use
		// them.
		loadBackgrounds();
		loadAnimations();
        refreshCoin();
        m_CoinScroller.setOnTouchListener(m_CoinTouchListener);
        m_SensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // Initialize OpenXAd
        
        ad = new OpenXad(this);
    	
    	// Setting app id and calling start method
    	ad.Start("YOUR_OPENXAD_APP_ID",this,Gravity.TOP);

    	// Show a banner in the openxad container of this activity
    	LinearLayout openXAdlayout = new LinearLayout(this);
    	openXAdlayout.addView(new OpenXAdView(this,null));
    	
    	((ViewGroup) this.findViewById(R.id.openxad)).addView(openXAdlayout);

    }

    @Override
	protected void onResume() {
    	super.onResume();
    	DisplayMetrics m = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(m);
    	m_DisplayWidth = m.widthPixels;
    	m_DisplayHeight = m.heightPixels;
    	// Drag thresholds are a fraction of the display, recomputed on every resume. On a 720x1280
    	// screen a swipe must exceed 120 px across or 160 px down.
    	m_MinDragDistX = m_DisplayWidth / 6f;
    	m_MinDragDistY = m_DisplayHeight / 8f;
    	m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		// The player is created here and released in onPause, so it exists only while the activity
		// is in the foreground.
		m_Sound = MediaPlayer.create(CoinTossActivity.this, R.raw.coin_toss);
    }

	@Override
	protected void onPause() {
		super.onPause();
        m_Sound.release();
		m_SensorManager.unregisterListener(this);
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			// Values exactly equal to the threshold fall into neither branch and leave the counter
			// unchanged.
			if(event.values[2] > FLIP_SENS_THRESHOLD){
				m_TossFlag++;
			}
			else if(event.values[2] < FLIP_SENS_THRESHOLD && m_TossFlag > 0){
				if(m_TossFlag < 2){
					m_TossFlag++;
				}
				else{
					m_TossFlag = 0;
					launchCoinFlip(m_ParentView);
				}
			}
		}
	}
	
	public void launchCoinFlip(View v){
		// Acts as a toggle, so a second trigger while spinning stops the coin as a tapped stop,
		// which cannot land on the edge.
		if(m_FrameAnim.isRunning()){
			stopCoin();
		}
		else{
			// Removing any pending stop first means only one timer is ever queued per spin.
			m_StopHandler.removeCallbacks(m_SpinTimerTask);
			m_StopHandler.postDelayed(m_SpinTimerTask, UCT_STOP_TIMER);
			// Resetting lets the view animation restart from its beginning even if it ran before.
			m_Anim.reset();
			m_Coin.startAnimation(m_Anim);
			m_FrameAnim.start();
			try{
				m_Sound.start();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Linked as onClick handlers from the layout, which is why these take a View they do not use.
	 */
	public void launchHelpMsg(View v){
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		aBuilder.setTitle(R.string.help_msg_title);
		aBuilder.setMessage(R.string.help_msg);
		aBuilder.setPositiveButton(R.string.btn_ok, null);
		aBuilder.show();
	}
	
	public void launchFeedbackMsg(View v){
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		aBuilder.setTitle(R.string.fdbk_title);
		aBuilder.setMessage(R.string.fdbk_msg);
		aBuilder.setPositiveButton(R.string.fdbk_send, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends a plain-text share intent through a chooser, with the recipient and
				// subject filled in.
				Intent fdbk = new Intent(Intent.ACTION_SEND);
				fdbk.setType("text/plain");
				String[] email = {"support@feedback.example"};
				fdbk.putExtra(Intent.EXTRA_EMAIL, email);
				fdbk.putExtra(Intent.EXTRA_SUBJECT, "Ultimate Coin Toss Support");
				startActivity(Intent.createChooser(fdbk, null));
			}
		});
		aBuilder.setNegativeButton(R.string.fdbk_close, null);
		aBuilder.show();
	}
 
	
	private void loadAnimations() {
    	m_SlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        m_SlideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        m_SlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        m_SlideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
	}

	@SuppressWarnings("deprecation")
	private void loadBackgrounds() {
    	// Four slots; indices 1 and 2 have no named constants, but the cycling logic steps through
    	// them by arithmetic.
    	m_Beegees = new Drawable[4];
    	m_Beegees[BG_WOOD] = getResources().getDrawable(R.drawable.ctscrbg_wood);
    	m_Beegees[1] = getResources().getDrawable(R.drawable.ctscrbg_tile);
    	m_Beegees[2] = getResources().getDrawable(R.drawable.ctscrbg_concrete1);
    	m_Beegees[BG_CONCRETE2] = getResources().getDrawable(R.drawable.ctscrbg_concrete2);
    	m_Backgrounds = new TransitionDrawable(m_Beegees);
    	m_ParentView.setBackgroundDrawable(m_Backgrounds);
	}

	private View.OnTouchListener m_CoinTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				m_StartX = event.getX();
				m_StartY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Start minus end, so a negative deltaX means the finger moved right and a
				// negative deltaY means it moved down.
				float deltaX = m_StartX-event.getX();
				float deltaY = m_StartY-event.getY();
				// The horizontal and vertical checks are independent, so a diagonal swipe can
				// change both coin and background.
				if(deltaX < -m_MinDragDistX){
					showPrevCoin();
				}
				else if(deltaX > m_MinDragDistX){
					showNextCoin();
				}
				if(deltaY < -m_MinDragDistY){
					showNextBackground();
				}
				else if(deltaY > m_MinDragDistY){
					showPrevBackground();
				}
				// A tap needs both deltas strictly inside the thresholds. A move of exactly 120 px
				// on a 120 px threshold is neither a swipe nor a tap.
				if(deltaY > -m_MinDragDistY && deltaY < m_MinDragDistY && deltaX > -m_MinDragDistX && deltaX < m_MinDragDistX){
					launchCoinFlip(v);
				}
			}
			return true;
		}
	};
	
	/**
	 * Picks which frame the stopped coin shows. Below 0.5 gives FRAME_FACE2, 0.5 or above gives
	 * FRAME_FACE1, so the two are even. Only when the spin times out untapped and the draw is at
	 * most 0.0001 (about 1 in 10,000) is FRAME_EDGE shown instead of FRAME_FACE2.
	 */
	private void determineOutcome(boolean wasTapped){
		double randomNum = Math.random();
		if(randomNum < UCT_HALFPOINT){
			if(randomNum <= UCT_LUCKTHRESH && !wasTapped){
				m_FrameAnim.selectDrawable(FRAME_EDGE);
			}
			else{
				m_FrameAnim.selectDrawable(FRAME_FACE2);
			}
		}
		else{
			m_FrameAnim.selectDrawable(FRAME_FACE1);
		}
	}

	private void showPrevCoin() {
		// Stopping first means the coin leaving the screen also gets a new face picked, as a
		// tapped stop.
		stopCoin();
		m_CoinScroller.setInAnimation(m_SlideInLeft);
		m_CoinScroller.setOutAnimation(m_SlideOutRight);
		m_CoinScroller.showPrevious();
		// Wraps from the first coin to the last, keeping the index in step with ViewAnimator's own
		// wrap-around.
		if(m_CurrentCoin == COIN_ZH){
			m_CurrentCoin = COIN_US;
		}
		else{
			m_CurrentCoin--;
		}
		refreshCoin();
	}

	private void showNextCoin() {
		stopCoin();
		m_CoinScroller.setInAnimation(m_SlideInRight);
		m_CoinScroller.setOutAnimation(m_SlideOutLeft);
		m_CoinScroller.showNext();
		if(m_CurrentCoin == COIN_US){
			m_CurrentCoin = COIN_ZH;
		}
		else{
			m_CurrentCoin++;
		}
		refreshCoin();
	}

	private void stopCoin() {
		m_StopHandler.removeCallbacks(m_SpinTimerTask);
		// Cancels the timer so it cannot fire later against a coin that has already stopped.
		m_Coin.clearAnimation();
		m_FrameAnim.stop();
		try{
			// After stop, the MediaPlayer must be prepared again before it can restart. Any
			// exception from the player is ignored so the coin still stops.
			m_Sound.stop();
			m_Sound.prepare();
		}
		catch (Exception e) {}
		determineOutcome(true);
	}

	private void refreshCoin() {
		// Zero would only remain for an index outside 0..5, which the coin-cycling methods never
		// produce.
		int coinTextRes = 0;
		// Assumes each child is an ImageView whose drawable is an AnimationDrawable of coin
		// frames.
		m_Coin = (ImageView)m_CoinScroller.getCurrentView();
		m_FrameAnim = (AnimationDrawable)m_Coin.getDrawable();
		switch (m_CurrentCoin){
		case COIN_ZH:
			coinTextRes = R.string.cointxt_zh;
			break;
		case COIN_DE:
			coinTextRes = R.string.cointxt_de;
			break;
		case COIN_JA:
			coinTextRes = R.string.cointxt_ja;
			break;
		case COIN_PH:
			coinTextRes = R.string.cointxt_ph;
			break;
		case COIN_GB:
			coinTextRes = R.string.cointxt_gb;
			break;
		case COIN_US:
			coinTextRes = R.string.cointxt_us;
			break;
		}
		Toast.makeText(this, coinTextRes, Toast.LENGTH_SHORT).show();
	}

	private void showPrevBackground() {
		if(m_CurrentBg==BG_WOOD){
			// Builds a two-layer transition from the current background to the one before,
			// wrapping from wood to the last concrete image.
			m_Backgrounds = new TransitionDrawable(new Drawable[]{m_Beegees[m_CurrentBg], m_Beegees[BG_CONCRETE2]});
			m_CurrentBg = BG_CONCRETE2;
		}
		else{
			m_Backgrounds = new TransitionDrawable(new Drawable[]{m_Beegees[m_CurrentBg], m_Beegees[m_CurrentBg-1]});
			m_CurrentBg--;
		}
		m_ParentView.setBackgroundDrawable(m_Backgrounds);
		// Animates the fade between the two layers over 333 ms.
		m_Backgrounds.reverseTransition(333);
	}

	private void showNextBackground() {
		if(m_CurrentBg==BG_CONCRETE2){
			// Wraps from the last background back to wood, mirroring showPrevBackground.
			m_Backgrounds = new TransitionDrawable(new Drawable[]{m_Beegees[m_CurrentBg], m_Beegees[BG_WOOD]});
			m_CurrentBg = BG_WOOD;
		}
		else{
			m_Backgrounds = new TransitionDrawable(new Drawable[]{m_Beegees[m_CurrentBg], m_Beegees[m_CurrentBg+1]});
			m_CurrentBg++;
		}
		m_ParentView.setBackgroundDrawable(m_Backgrounds);
		m_Backgrounds.reverseTransition(333);
	}
	
	private Runnable m_SpinTimerTask = new Runnable() {
		public void run() {
			m_Coin.clearAnimation();
			m_FrameAnim.stop();
			// The timeout path passes false, the only case in which determineOutcome may choose
			// the edge frame.
			determineOutcome(false);
		}
	};
	
}
