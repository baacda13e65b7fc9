/*
 * Drives the dashboard's needle and warning-light animations, chosen by name through
 * StartAnimation. Each needle keeps its own from, to and current angle fields, and its rotation
 * animations write the current angle on every frame, so the next move starts where the needle
 * visibly is. The RPM needle chains animations: a rise or a gear move ends in a listener that
 * starts an endless two-degree wobble lasting 50 ms per swing, which stays until another animation
 * is started on that arrow. setArrows and setLights must be called before any animation, because
 * every path uses those views.
 */
package ru.dalnotia.wificardriver;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class CarAnimations {
    private CarSounds carSound;
    private ImageView arrowRPM, arrowSpeed, arrowPower;
    /**
     * Light views in the order given to setLights. Only indices 0 to 5 are read: 0 fades with
     * engine start or stop, 1 to 5 get the shared fade-in-fade-out, and 4 and 5 are then shown or
     * hidden.
     */
    private View[] viewsArray = new View[8];
    /**
     * Angle state in degrees for each needle (r for RPM, p for power, s for speed). From and To
     * bound the running animation, and Current is written on every frame so that a later animation
     * can start from the visible angle.
     */
    private float rFromDegrees, rToDegrees, rCurrentDegree;
    private float pFromDegrees, pToDegrees, pCurrentDegree;
    private float sFromDegrees, sToDegrees, sCurrentDegree;
    /**
     * These durations persist between calls, so a gear value missing from a switch reuses the
     * previous duration.
     */
    private int pDuration, rDuration;
    /**
     * Holds the RPM wobble; rpmArrowOscillateStop reuses this field for its return-to-zero move.
     */
    private RotateAnimation needleRPMOscillate;

    private Animation.AnimationListener alStartStopEngine = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when view 0's fade ends, so lights 4 and 5 change only after the main light has
            // settled. It reads CarData.isEngineRunning again at that moment rather than when the
            // fade started.
            if (CarData.isEngineRunning) {
                viewsArray[4].setVisibility(View.VISIBLE);
                viewsArray[5].setVisibility(View.VISIBLE);
            } else {
                viewsArray[4].setVisibility(View.INVISIBLE);
                viewsArray[5].setVisibility(View.INVISIBLE);
            }
        }
    };

    private Animation.AnimationListener oscillListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Starts the idle wobble at a fixed 21 degrees, whatever angle the finished animation
            // stopped at. It moves from 21 to 19 in 50 ms, then REVERSE with INFINITE repeats
            // swings it 21→19→21 until another animation replaces it.
            rFromDegrees = 21;
            rToDegrees = rFromDegrees - 2;
            int _duration = 50;
            // The pivot sits 23.4375% of the width in from the right edge and 26.0869% of the
            // height down. For a 128 px wide arrow that gives x = 128 − 30 = 98 px. The same
            // factors appear wherever the RPM needle rotates, so they must change together.
            float xPivot = 	    arrowRPM.getWidth() - (arrowRPM.getWidth() * 0.234375f);
            float yPivot = 	    arrowRPM.getHeight() * (0.260869f);
            needleRPMOscillate = new RotateAnimation(rFromDegrees, rToDegrees, xPivot, yPivot) {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Repeats the base class's linear interpolation and records the angle, so
                    // rpmArrowOscillateStop can start from the visible wobble angle.
                    rCurrentDegree = rFromDegrees + (rToDegrees - rFromDegrees) * interpolatedTime;
                    super.applyTransformation(interpolatedTime, t);
                }
            };

            needleRPMOscillate.setDuration(_duration);
            needleRPMOscillate.setRepeatMode(Animation.REVERSE);
            needleRPMOscillate.setRepeatCount(Animation.INFINITE);
            // fillAfter keeps the needle at its last angle instead of snapping back to unrotated
            // when the animation ends.
            needleRPMOscillate.setFillAfter(true);
            arrowRPM.startAnimation(needleRPMOscillate);
            arrowRPM.refreshDrawableState();
        }
    };

    Animation.AnimationListener oscillListenerMax = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Fires when any gear move other than 99 ends. It plays the RPM_max sound and wobbles
            // two degrees below the angle where the needle stopped; after gear 1, for example, the
            // needle swings 160↔158 every 50 ms.
            carSound.play("RPM_max");
            rFromDegrees = rCurrentDegree;
            rToDegrees =  rFromDegrees - 2;
            int _duration = 50;
            float xPivot = 	       arrowRPM.getWidth() - (arrowRPM.getWidth() * 0.234375f);
            float yPivot = 	       arrowRPM.getHeight() * (0.260869f);
            needleRPMOscillate = new RotateAnimation(rFromDegrees, rToDegrees, xPivot, yPivot) {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    rCurrentDegree = rFromDegrees + (rToDegrees - rFromDegrees) * interpolatedTime;
                    super.applyTransformation(interpolatedTime, t);
                }
            };
            needleRPMOscillate.setDuration(_duration);
            needleRPMOscillate.setRepeatMode(Animation.REVERSE);
            needleRPMOscillate.setRepeatCount(Animation.INFINITE);
            needleRPMOscillate.setFillAfter(true);
            arrowRPM.startAnimation(needleRPMOscillate);
            arrowRPM.refreshDrawableState();
        }
    };

    protected CarAnimations(CarSounds cs) {
        carSound = cs;
    }

    protected void finalize() {
        viewsArray = null;
    }

    /**
     * Expects at least three arrows, in the order RPM, speed, power; any further arguments are
     * ignored.
     */
    public void setArrows(ImageView... _arrows) {
        arrowRPM =      _arrows[0];
        arrowSpeed =    _arrows[1];
        arrowPower =    _arrows[2];
    }

    /**
     * Copies the views into slots 0 onward. At most eight fit, and the animations need at least
     * six.
     */
    public void setLights(View... _lights) {
        for (int i = 0; i < _lights.length; i++)
            viewsArray[i] = _lights[i];
    }

    /**
     * Dispatches by name, and an unknown name does nothing. _gear is read only by the three rotate
     * cases and _context only by start_stop_engine, so other calls may pass any value.
     */
    public void StartAnimation(String _animName, Context _context, int _gear) {
        switch (_animName) {
            case "start_stop_engine":           startStopEngineVisualize(_context); break;
            case "rpm_arrow_oscillate_no_load_start": rpmArrowOscillateBegin(); break;
            case "rpm_arrow_oscillate_no_load_stop": rpmArrowOscillateStop(); break;
            case "rpm_arrow_rotate":			rpmArrowRotate(_gear); break;
            case "speedo_arrow_rotate":         speedArrowRotate(_gear); break;
            case "power_arrow_rotate":			powerArrowRotate(_gear); break;
            default: break;
        }
    }

    private void startStopEngineVisualize(Context _context) {
        int i;
        // One Animation instance is shared by lights 1 to 5, so they fade in step.
        Animation lightFadeInOut = AnimationUtils.loadAnimation(_context, R.anim.fade_in_fade_out);
        for (i = 1; i < 6; i++)
            viewsArray[i].startAnimation(lightFadeInOut);
        if (CarData.isEngineRunning) {
            Animation lightFadeIn = AnimationUtils.loadAnimation(_context, R.anim.fade_in);
            lightFadeIn.setAnimationListener(alStartStopEngine);
            // Visibility is set before the fade, so the view's final state matches the engine
            // state once the fade is over.
            viewsArray[0].setVisibility(View.VISIBLE);
            viewsArray[0].startAnimation(lightFadeIn);
        } else {
            Animation lightFadeOut = AnimationUtils.loadAnimation(_context, R.anim.fade_out);
            lightFadeOut.setAnimationListener(alStartStopEngine);
            viewsArray[0].setVisibility(View.INVISIBLE);
            viewsArray[0].startAnimation(lightFadeOut);
        }
    }

    private void speedArrowRotate(int _gear) {
        int duration = 0;
        RotateAnimation needleRotation;
        // Gear 99 returns the needle to 0 in 2 s. Any other unlisted gear leaves sToDegrees at its
        // last target and the duration at 0.
        switch (_gear) {
            case 0:     sToDegrees = 250; duration = 14000; break;
            case 1:     sToDegrees = 140; duration = 10000; break;
            case 2:     sToDegrees = 90; duration = 7000; break;
            case 99:	sToDegrees = 0; duration = 2000; break;
            default: break;
        }
        // Starting from the last recorded angle lets a gear change continue mid-sweep. For
        // example, interrupting gear 0 at 125° and then calling gear 99 sweeps 125→0 over 2000 ms.
        sFromDegrees = sCurrentDegree;
        float xPivot = 	   arrowSpeed.getWidth() - (arrowSpeed.getWidth() * 0.22413f);
        float yPivot = 	   arrowSpeed.getHeight() * (0.26829f);
        needleRotation = new RotateAnimation(sFromDegrees, sToDegrees, xPivot, yPivot) {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                sCurrentDegree = sFromDegrees + (sToDegrees - sFromDegrees) * interpolatedTime;
                super.applyTransformation(interpolatedTime, t);
            }
        };
        needleRotation.setDuration(duration);
        needleRotation.setFillAfter(true);
        arrowSpeed.startAnimation(needleRotation);
        arrowSpeed.refreshDrawableState();
    }

    private void powerArrowRotate(int _gear) {
        RotateAnimation needleRotation;
        // Unlike the speed needle, an unlisted gear here keeps the previous pDuration as well as
        // the previous target.
        switch (_gear) {
            case 0:     pToDegrees = 200; pDuration = 14000; break;
            case 1:     pToDegrees = 180; pDuration = 10000; break;
            case 2:     pToDegrees = 135; pDuration = 7000; break;
            case 99:	pToDegrees = 0; pDuration = 2000; break;
            default: break;
        }
        pFromDegrees = pCurrentDegree;
        float xPivot = 	 arrowPower.getWidth() - (arrowPower.getWidth() * 0.22413f);
        float yPivot = 	 arrowPower.getHeight() * (0.26829f);
        needleRotation = new RotateAnimation(pFromDegrees, pToDegrees, xPivot, yPivot) {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                pCurrentDegree = pFromDegrees + (pToDegrees - pFromDegrees) * interpolatedTime;
                super.applyTransformation(interpolatedTime, t);
            }
        };
        needleRotation.setDuration(pDuration);
        needleRotation.setFillAfter(true);
        arrowPower.startAnimation(needleRotation);
        arrowPower.refreshDrawableState();
    }

    private void rpmArrowRotate(int _gear) {
        RotateAnimation needleRotation;
        // Gears 2 and 98 reach the same 245° but over 7350 and 9800 ms respectively. Gear 99
        // returns the needle to the 21° idle angle.
        switch (_gear) {
            case 0:     rToDegrees = 115; rDuration = 13915; break;
            case 1:     rToDegrees = 160; rDuration = 11040; break;
            case 2:     rToDegrees = 245; rDuration = 7350; break;
            case 98:	rToDegrees = 245; rDuration = 9800; break;
            case 99:	rToDegrees = 21; rDuration = 2000; break;
            default: break;
        }
        // For example, gear 1 from idle at 21° sweeps 21→160 over 11040 ms.
        rFromDegrees = rCurrentDegree;
        float xPivot =       arrowRPM.getWidth() - (arrowRPM.getWidth() * 0.234375f);
        float yPivot =       arrowRPM.getHeight() * (0.260869f);
        needleRotation = new RotateAnimation(rFromDegrees, rToDegrees, xPivot, yPivot) {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                rCurrentDegree = rFromDegrees + (rToDegrees - rFromDegrees) * interpolatedTime;
                super.applyTransformation(interpolatedTime, t);
            }
        };
        needleRotation.setDuration(rDuration);
        needleRotation.setFillAfter(true);
        // Gear 99 ends in the idle wobble at 21°. Every other gear ends in the wobble just below
        // the angle it reached, with the RPM_max sound.
        if (_gear == 99)
            needleRotation.setAnimationListener(oscillListener);
        else
            needleRotation.setAnimationListener(oscillListenerMax);
        arrowRPM.startAnimation(needleRotation);
        arrowRPM.refreshDrawableState();
    }

    private void rpmArrowOscillateBegin() {
        float xPivot = 	  arrowRPM.getWidth() - (arrowRPM.getWidth() * 0.234375f);
        float yPivot = 	  arrowRPM.getHeight() * (0.260869f);
        // This is a plain RotateAnimation, so rCurrentDegree is not updated during the 250 ms rise
        // from 0 to 21; oscillListener therefore sets the wobble start to 21 itself.
        RotateAnimation needleRPMRaise = new RotateAnimation(0, 21, xPivot, yPivot);
        needleRPMRaise.setDuration(250);
        needleRPMRaise.setAnimationListener(oscillListener);
        needleRPMRaise.setFillAfter(true);
        arrowRPM.startAnimation(needleRPMRaise);
        arrowRPM.refreshDrawableState();
    }

    private void rpmArrowOscillateStop() {
        float xPivot = 	   arrowRPM.getWidth() - (arrowRPM.getWidth() * 0.234375f);
        float yPivot = 	   arrowRPM.getHeight() * (0.260869f);
        // Returns from the last recorded wobble angle, between 19 and 21, to 0 in 200 ms.
        needleRPMOscillate = new RotateAnimation(rCurrentDegree, 0, xPivot, yPivot);
        needleRPMOscillate.setDuration(200);
        needleRPMOscillate.setFillAfter(true);
        arrowRPM.startAnimation(needleRPMOscillate);
        arrowRPM.refreshDrawableState();
    }
}
