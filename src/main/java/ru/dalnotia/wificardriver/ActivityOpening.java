/*
 * Splash screen that first shows a still image and, 1.5 s later, hides it and starts a rotation on
 * one image and a loaded move animation on the program name image. When the rotation ends, the
 * screen closes itself and opens the main menu. The activity acts as the listener for the rotation
 * only, so the end of the name animation triggers nothing.
 */
package ru.dalnotia.wificardriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ActivityOpening extends Activity implements Animation.AnimationListener {

	private ImageView	ivLeonardo;
	private ImageView	ivRotationHouses;
	private ImageView	ivProgName;

	private Animation	animation_rotate	= null;
	private Animation	animation_trans	= null;

	/**
	 * The Handler is created with the activity on the main thread, so the delayed runnable also
	 * runs there and may change views.
	 */
	private Handler	handler				= new Handler();

	private final ActivityOpening	splashScreen		= this;

	/**
	 * Runs once, 1500 ms after onCreate posts it, using the views and animations that onCreate has
	 * already set up by then.
	 */
	Runnable			animationStartRunner	= new Runnable() {
		
		@Override
		public void run() {
			ivLeonardo.setVisibility(View.INVISIBLE);
			ivRotationHouses.startAnimation(animation_rotate);
			ivProgName.startAnimation(animation_trans);
		}
	};

	// *********************************************************************************
	// ********************************* PROCEDURE *************************************
	// *********************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opening);

		// получаем иконки через findViewById
		ivLeonardo = (ImageView) findViewById(R.id.ivLeonardo);
		ivRotationHouses = (ImageView) findViewById(R.id.ivHousesRotate);

		// создаём анимацию вращения и задаем ей слушателя
		animation_rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// A repeat count of 1 plays the turn twice, 2 × 2000 ms = 4000 ms, so the menu opens about
		// 5.5 s after onCreate.
		animation_rotate.setRepeatCount(1);
		animation_rotate.setDuration(2000);
		animation_rotate.setAnimationListener(this);

		ivProgName = (ImageView) findViewById(R.id.ivProgName);

		animation_trans = AnimationUtils.loadAnimation(this, R.anim.prog_name_move);

		ivLeonardo.setVisibility(View.VISIBLE);

		// запускаем анимацию лого
		handler.postDelayed(animationStartRunner, 1500);

		// Убрать статус бар
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// По окончании анимации вращения закрываем заставку и переходим в главное меню

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Finishing before opening the menu keeps the splash out of the back stack, so back from
		// the menu does not return here.
		finish();
		Intent intent = new Intent();
		intent.setClass(splashScreen, ActivityMainMenu.class);
		startActivity(intent);
	}

}
