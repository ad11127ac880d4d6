package com.jalronix.android.foudre;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical level meter 3 units wide and 11 tall. The user drags on it to set the threshold, and
 * the action listener fires whenever the level reaches it.
 */
public class SoundView extends View
{
	// Listener notified when the level reaches the threshold
	public interface ActionListener
	{
		public void onAction();
	}
	private ActionListener actionListener = null;
	public void setOnActionListener(ActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
	
	// Interface for receiving threshold changes
	public interface SeuilListener
	{
		public void onSeuilChanged(float seuil);
	}
	private SeuilListener seuilListener = null;
	public void setOnSeuilListener(SeuilListener seuilListener)
	{
		this.seuilListener = seuilListener;
	}
	  
	private Bitmap redBar;
	private Bitmap greenBar;
	private Bitmap arrowBitmap;
	
	private Paint paint;
	private float unitSize;
	// Level
	private float level = 0;
	// Threshold
	private float threshold = 10;
    public SoundView(Context context) {
        super(context);
		initPaint();
    }

    public SoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
		initPaint();
    }

    public SoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initPaint();
    }
    
	/**
	 * The height comes before the width in the parameters. If reading the source size fails, 10 by
	 * 10 is assumed.
	 */
	private Bitmap scaleBitmap(Bitmap initialBitmap, int newHeight, int newWidth)
	{
		int bitmapWidth = 10;
		int bitmapHeight = 10 ;
		try
		{
			bitmapWidth = initialBitmap.getWidth();
			bitmapHeight = initialBitmap.getHeight();
		}
		catch (Exception e)
		{

		}
            // calculate the scale
            float scaleWidth = ((float) newWidth) / bitmapWidth;
            float scaleHeight = ((float) newHeight) / bitmapHeight;
            // create matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            return Bitmap.createBitmap(initialBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

	}
	
	private void initPaint()
	{
		paint = new Paint();
		paint.setColor(Color.argb(153, 0, 0, 0));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Draw a rectangle which is used as a background
		canvas.drawRect(0, 0, 2*unitSize, 11*unitSize, paint);
		// Draw the scale (red from floor(threshold) upwards)
		for(int i=0; i<=level; i++)
		{
			if(i<Math.floor(threshold))
			{
				canvas.drawBitmap(greenBar, 0, (10-i)*unitSize, null);
			}
			else
			{
				canvas.drawBitmap(redBar,0, (10-i)*unitSize, null);
			}
		}
		// The arrow is centred half a unit on the threshold: a threshold of 5 puts its top at 5.5
		// units.
		canvas.drawBitmap(arrowBitmap, unitSize, (10.5f-threshold)*unitSize, null);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Size the bitmap depending on the layout
		if (height/11f >width/3f)
		{
			setMeasuredDimension(width, (int)(width/3f*11));
			unitSize = width/3f;
		}
		// The two conditions are complementary, so exactly one branch sets unitSize.
		if (height/11f <=width/3f)
		{
			setMeasuredDimension((int)(height/11f*3), height);
			unitSize = height/11f;
		}
		// Load the bitmap
		redBar = BitmapFactory.decodeResource(this.getResources(), R.drawable.redbar);
		greenBar = BitmapFactory.decodeResource(this.getResources(), R.drawable.greenbar);
		arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.flechejaune);
		// Resize the bitmap
		redBar = scaleBitmap(redBar, (int)unitSize, (int)(2*unitSize));
		greenBar = scaleBitmap(greenBar, (int)unitSize, (int)(2*unitSize));
		arrowBitmap = scaleBitmap(arrowBitmap, (int)unitSize, (int)(2*unitSize));
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Converts the touch height into threshold units counted from the bottom: y = 0 gives 11,
		// and the bottom edge gives 0.
		threshold = -event.getY()/unitSize+11;
		if (threshold > 11)threshold = 11;
		if (threshold < 0)threshold = 0;
		if (seuilListener != null) seuilListener.onSeuilChanged(threshold);
		invalidate();  // Redraw the view
		return true;
	}
	
	// Set (or reset) the scale value
	public void setLevel(float level)
	{
		if (level > 11) level = 11;  // Scale is from 0 to 11
		// The listener fires on every call while the level is at or above the threshold, even if
		// the level is unchanged. Levels above 11 are capped first.
		if (level >= threshold)  // Notify the listener when the threshold is reached
		{
			if (actionListener != null) actionListener.onAction();
		}
		if (level != this.level)  // Update the view only if the level has changed
		{
			this.level = level;
			invalidate();
		}
	}
	
	// Set the new threshold
	public void setseuil(float seuil)
	{
		this.threshold = seuil;
		invalidate();
	}
}
