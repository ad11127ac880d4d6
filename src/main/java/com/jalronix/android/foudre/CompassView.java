/*
 * Draws a square compass dial with tick marks and a two-colour needle rotated by northOrientation.
 * setNorthOrientation does not jump to the new angle. It records start and target angles and posts
 * animationRunnable, which moves northOrientation linearly to the target over 200 ms, calls
 * invalidate every 4 ms, and goes the shorter way around the circle.
 */
package com.jalronix.android.foudre;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {


   private float northOrientation;

   /**
    * These are the endpoints of the running animation; one may be shifted by 360 to take the
    * shorter path.
    */
   private float startOrientation;
   private float targetOrientation;

   /**
    * The uptimeMillis value when the current animation began.
    */
   private long animStartTime;

   /**
    * Delay in ms between frames, and the total animation length in ms.
    */
   private final int frameInterval = 4;
   private final int animDuration = 200;

   private Path pointerPath;

   private Paint circlePaint;
   private Paint northPaint;
   private Paint southPaint;

   public CompassView(Context context) {
      super(context);
      northOrientation = 0f;
      initPaints();
   }

   public CompassView(Context context, AttributeSet attrs) {
      super(context, attrs);
      northOrientation = 0f;
      initPaints();
   }

   public CompassView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      northOrientation = 0f;
      initPaints();
   }

   public float getNorthOrientation() {
      return northOrientation;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final int width = measureDimension(widthMeasureSpec);
      final int height = measureDimension(heightMeasureSpec);
      // The smaller side wins so the view is square, e.g. 300 by 500 measures as 300 by 300.
      int dimension = Math.min(width, height);
      setMeasuredDimension(dimension, dimension);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      int centerX = getMeasuredWidth() / 2;
      int centerY = getMeasuredHeight() / 2;
      int radius = Math.min(centerX, centerY);
      canvas.drawCircle(centerX, centerY, radius, circlePaint);

      // Four 5-pixel ticks at the edge midpoints; they are drawn again below under a 45-degree
      // rotation for the diagonals.
      canvas.drawLine(0, centerY, 5, centerY, southPaint);
      canvas.drawLine(getMeasuredWidth(), centerY,
            getMeasuredWidth() - 5, centerY, southPaint);
      canvas.drawLine(centerX, 0, centerX, 5, southPaint);
      canvas.drawLine(centerX, getMeasuredHeight(), centerX,
            getMeasuredHeight() - 5, southPaint);
      canvas.save();
      canvas.rotate(45f, centerX, centerY);
      canvas.drawLine(0, centerY, 5, centerY, southPaint);
      canvas.drawLine(getMeasuredWidth(), centerY,
            getMeasuredWidth() - 5, centerY, southPaint);
      canvas.drawLine(centerX, 0, centerX, 5, southPaint);
      canvas.drawLine(centerX, getMeasuredHeight(), centerX,
            getMeasuredHeight() - 5, southPaint);

      // restore undoes the 45-degree turn before the needle is rotated.
      canvas.restore();
      // Rotating by the negative heading keeps the needle pointing north as the device turns.
      canvas.rotate(-northOrientation, centerX, centerY);
      pointerPath.reset();
      // The pointer is a triangle from 5 px below the top down to a 14 px base at the centre.
      pointerPath.moveTo(centerX, 5);
      pointerPath.lineTo(centerX - 7, centerY);
      pointerPath.lineTo(centerX + 7, centerY);
      canvas.drawPath(pointerPath, northPaint);
      // The same path turned 180 degrees draws the south half.
      canvas.rotate(180, centerX, centerY);
      canvas.drawPath(pointerPath, southPaint);
   }

   private int measureDimension(int measureSpec) {
      int result = 0;
      int specMode = MeasureSpec.getMode(measureSpec);
      int specSize = MeasureSpec.getSize(measureSpec);

      // UNSPECIFIED falls back to 100 px; AT_MOST and EXACTLY both take the spec size.
      if (specMode == MeasureSpec.UNSPECIFIED)
         result = 100;
      else
         result = specSize;

      return result;
   }


   private void initPaints() {
      Resources resources = getResources();
      circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      circlePaint.setColor(resources.getColor(R.color.compassCircle));
      northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      northPaint.setColor(resources.getColor(R.color.northPointer));
      southPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      southPaint.setColor(resources.getColor(R.color.southPointer));
      pointerPath = new Path();
   }


   public void setNorthOrientation(float newNorthOrientation) {
      // An unchanged angle starts no animation.
      if (newNorthOrientation != northOrientation) {
         // A pending frame is cancelled so only one animation runs at a time.
         removeCallbacks(animationRunnable);
         startOrientation = northOrientation;
         targetOrientation = newNorthOrientation;
         // Picks the short way round: from 350 to 10, 530 % 360 = 170 > 10 and the gap is 340, so
         // the target becomes 370. From 10 to 350, 190 is not above 350, so the start becomes 370.
         if ((startOrientation + 180) % 360 > targetOrientation) {
            if (startOrientation - targetOrientation > 180)
               targetOrientation += 360;
         } else if (targetOrientation - startOrientation > 180)
            startOrientation += 360;
         animStartTime = SystemClock.uptimeMillis();
         postDelayed(animationRunnable, frameInterval);
      }
   }


   private Runnable animationRunnable = new Runnable() {
      public void run() {
         long t = SystemClock.uptimeMillis() - animStartTime;
         // Past the duration it snaps to the target modulo 360, e.g. 370 becomes 10, and posts no
         // further frame.
         if (t > animDuration) {
            northOrientation = targetOrientation % 360;
            removeCallbacks(animationRunnable);
         } else {
            // Linear progress, e.g. t = 100 gives f = 0.5, so 350 to 370 yields 360.
            float f = (float) t / animDuration;
            f = Math.min(f, 1f); // cap to 1.0
            northOrientation = startOrientation
                  + ((targetOrientation - startOrientation) * f);
            postDelayed(this, frameInterval);
         }
         // Each frame requests a redraw so onDraw uses the new angle.
         invalidate();
      }
   };

}
