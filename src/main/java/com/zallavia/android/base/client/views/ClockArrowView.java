/*
 * Moves and turns an arrow image around a clock face to match the hour hand for a given time.
 * getRotateDeg turns a time into degrees clockwise from twelve, and calculateItemCords places the
 * image on a circle of radius RADIUS at that angle. refresh builds a combined rotate-and-translate
 * animation from the last stored angle and position to the new ones. The helpers move and rotate
 * also overwrite lastCords and lastRotation, so each refresh starts where the previous one ended.
 */
package com.zallavia.android.base.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zallavia.android.base.helpers.Mlog;

import java.util.Date;

public class ClockArrowView extends ImageView {
	/**
	 * With a zero duration, each refresh jumps straight to the new pose.
	 */
	private final int ANIMATION_DURATION = 0;
	final int RADIUS = 83;
	Bitmap origArrowBitmap;
	Bitmap arrowBitmap;
	AnimationSet animationSet;
	float lastRotation;
	int[] lastCords;
	public ClockArrowView(Context context) {
		super(context);
		// The starting values come from the current time, so the first refresh animates from now.
		lastRotation = getRotateDeg(new Date());
		lastCords = calculateItemCords(lastRotation);
	}

	public void refresh(Date time){
		
		animationSet = new AnimationSet(true);
		//set rotation animation
		float nextRotation = getRotateDeg(time);
		Animation rotationAnim = rotate(lastRotation, nextRotation);
		animationSet.addAnimation(rotationAnim);
		
		//set move animation
		int[] nextCords = calculateItemCords(nextRotation);
		Animation moveAnim = move(lastCords, nextCords);
		animationSet.addAnimation(moveAnim);
		
		// Fill-after keeps the final transform after the animation ends, because the view's own
		// layout position never changes.
		animationSet.setFillAfter(true);
		this.startAnimation(animationSet);
	}
	
	private Animation move(int lastCords[], int[] nextCords){
		Mlog.d("move", "from: " +lastCords[0]+ "/"+lastCords[1] + " to: "+ nextCords[0] + "/"+nextCords[1]);
		Animation move = new TranslateAnimation(lastCords[0], nextCords[0], lastCords[1], nextCords[1]); 
		move.setDuration(ANIMATION_DURATION);
		this.lastCords = nextCords;
		return move;
	}
	
	private Animation rotate(float lastRotation, float nextRotation){
		// The pivot is the centre of the view as measured when refresh is called.
		RotateAnimation rotation = new RotateAnimation(lastRotation, nextRotation, this.getWidth()/2, this.getHeight()/2);
		rotation.setDuration(ANIMATION_DURATION);
		this.lastRotation = nextRotation;
		return rotation;
	}
	
	/**
	 * returns the rotation deg according to time
	 * Z(CW)
	 */
	public float getRotateDeg(Date time){
		int hour = time.getHours();
		if(hour >= 12){
			hour = hour - 12;
		}
		int min = time.getMinutes();

		// Each hour adds 30 degrees and each minute adds 0.5. For example, 15:30 becomes hour 3,
		// giving 90 + 15 = 105.
		float deg = (float) (hour* 30 + min *0.5);
		Mlog.d("getRotateDeg","hour="+hour + " min="+min+" deg="+deg);
		return deg;
	}

	private int[] calculateItemCords(float deg){
		int[] cords = new int[2];
		
		// (x,y) = (sin(deg) , cos(deg)) * (radius)
		cords[0] = ((int)(Math.sin(Math.toRadians(deg))*RADIUS))+1;
		cords[1] = ((int)(-Math.cos(Math.toRadians(deg))*RADIUS))+5; //*-1 because CW
		Mlog.d("calculateItemCords", "calculated cords: "+cords[0] + " "+cords[1]);
		return cords;
	}
}
