/*
 * Plots a series of values against time offsets on a fixed scale, in meters or feet. Behind the
 * plot it paints colored height bands; the time axis ends at offset 0 on the right. Callers pass
 * two parallel arrays, offsets and values, through the constructor or setData. setData keeps any
 * array passed as null and queues a redraw. Each onDraw rereads the distunit preference and rounds
 * the largest value up to a whole scale. It then paints bands, Y labels and gridlines, time labels
 * and gridlines, and the samples, all with one shared Paint whose shader, alpha and alignment are
 * reset between stages.
 */
package com.jalronix.android.foudre;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Locale;

public class ChartView extends View {

    /**
     * Parallel arrays: values[i] is the height plotted for the sample at offsets[i]. offsets must
     * be at least as long as values. An offset of -1 marks a sample that gets no marker and no
     * connecting line.
     */
    private int[] values, offsets;
    /**
     * Marker drawn at each sample; onDraw needs it whenever some offset is not -1.
     */
    private Bitmap bitmap;
    private Paint paint;
    private Context ctxt;
    private String distanceUnit, minuteUnit;

    public ChartView(Context ctxt,int[] offsets, int[] values, Bitmap bitmap) {
	super(ctxt);


	if(values != null) {
	    this.values = values;
	}
	if(offsets != null) {
	    this.offsets = offsets;
	}
	this.bitmap = bitmap;
	distanceUnit = getResources().getString(R.string.shortmeter);
	minuteUnit = getResources().getString(R.string.shortminute);

	paint = new Paint();
	// Text size is 10 density-independent pixels scaled by the screen density, plus 0.5.
	paint.setTextSize(10*getContext().getResources().getDisplayMetrics().density+0.5f);
	this.ctxt = ctxt;
    }

    /**
     * Returns the largest entry but never less than 0. An empty array, or one holding only
     * negatives or -1 markers, gives 0.
     */
    private int maxValue(int[] numbers){
	int maxValue = 0;
	for(int number : numbers){
	    if(number > maxValue){
		maxValue = number;
	    }
	}
	return maxValue;
    }

    /**
     * Replaces only the arrays that are not null. invalidate() then queues a redraw so the new
     * data shows at the next onDraw.
     */
    public void setData(int[] offsets, int[] values) {
	if(values != null) {
	    this.values = values;
	}
	if(offsets != null) {
	    this.offsets = offsets;
	}
	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
	// Read on every draw, so a unit change in the settings shows at the next redraw.
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctxt);

	// Layout: 30 px margin at top and bottom and a 60 px left margin (padding) for the Y labels;
	// chartwidth also drops 5 px on the right.
	float padding = 30*2;
	float viewheight = this.getHeight();
	float viewwidth = this.getWidth()-1;

	int max = maxValue(values);

	int maxfeet = 0,maxmeter = 0;
	// The first entry of distanceunit_array selects meters and any other value selects feet. The
	// scale rounds up to the next whole 1000 in that unit and always adds a step. In meters, 2350
	// gives 3000, and exactly 2000 also gives 3000. In feet, 2350 m is 7825.5 ft, giving maxfeet
	// 8000 and maxmeter round(8000/3.33) = 2402.
	if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
	    maxmeter = ((int)(max/1000f)+1)*1000;
	}else {
	    maxfeet = ((int)(max*3.33f/1000f)+1)*1000;
	    maxmeter = Math.round((maxfeet)/3.33f);
	}
	// From here max equals maxmeter, which is at least 1000 in meters and 300 in feet.
	max = maxmeter;


	int maxOffset = maxValue(offsets);
	// Rounds up to the next whole 100 with a floor of 400: a largest offset of 250 gives 300,
	// raised to 400; 430 gives 500. The labels show maxOffset/100 as minutes.
	maxOffset = ((int)(maxOffset/100f)+1)*100;
	if(maxOffset < 400)
	    maxOffset= 400;

	// Chart area: y runs from 30 at the top to 30+chartheight at the bottom, where the value is 0;
	// x runs from 60 to 60+chartwidth. A value v sits chartheight*v/max above the bottom.
	float chartheight = viewheight -2*30;
	float chartwidth = viewwidth -2*30 - 5;

	// Bands by height in meters: red below 800, a red-to-yellow gradient from 800 to 1300, then
	// yellow. Above an 11000 scale, yellow stops at 9000, a yellow-to-green gradient fills 9000 to
	// 11000, and green fills the rest. A scale of 1300 or less is red throughout.
	if(maxmeter > 1300) {
	    float gradientTop = chartheight*(1300f/max);
	    float gradientBottom = chartheight*(800f/max);
	    // The gradient is clamped, so while this shader stays set the next rectangles take its end
	    // colors: red below 800 and yellow above 1300, the same colors set for them.
	    paint.setShader(new LinearGradient(0, 30+chartheight-gradientTop ,0 , 30+chartheight-gradientBottom, Color.rgb(255, 255, 160),Color.rgb(240,110,110), Shader.TileMode.CLAMP));
	    paint.setAlpha(120);
	    canvas.drawRect(new RectF(2*30, 30 + chartheight-gradientTop, 2*30 + chartwidth, 30+chartheight-gradientBottom), paint);
	    paint.setColor(Color.rgb(240,110,110));
	    paint.setAlpha(120);
	    canvas.drawRect(new RectF(2*30, 30+chartheight-(800f/max)*chartheight, 2*30 + chartwidth, 30+chartheight), paint);
	    if(maxmeter > 11000) {
		paint.setColor(Color.rgb(255, 255, 160));
		paint.setAlpha(120);
		canvas.drawRect(new RectF(2*30, 30+chartheight-(9000f/max)*chartheight, 2*30 + chartwidth, 30+chartheight-(1300f/max)*chartheight), paint);
		float zenith = chartheight*(11000f/max);
		float nadir = chartheight*(9000f/max);
		paint.setShader(new LinearGradient(0, 30+chartheight-zenith ,0 , 30+chartheight-nadir, Color.rgb(110, 245, 110),Color.rgb(255,255,160), Shader.TileMode.CLAMP));
		paint.setAlpha(120);
		canvas.drawRect(new RectF(2*30, 30 + chartheight-zenith, 2*30 + chartwidth, 30+chartheight-nadir), paint);
		// Cleared so the green top band uses its plain color.
		paint.setShader(null);	
		paint.setColor(Color.rgb(110, 245, 110));	
		paint.setAlpha(120);	
		canvas.drawRect(new RectF(2*30, 30+chartheight-((float)(maxmeter)/max)*chartheight, 2*30 + chartwidth, 30+chartheight-(11000f/max)*chartheight), paint);
	    }else {
		paint.setColor(Color.rgb(255, 255, 160));
		paint.setAlpha(120);
		canvas.drawRect(new RectF(2*30, 30+chartheight-((float)(maxmeter)/max)*chartheight, 2*30 + chartwidth, 30+chartheight-(1300f/max)*chartheight), paint);
	    }
	}else {
	    paint.setColor(Color.rgb(240,110,110));
	    paint.setAlpha(120);
	    canvas.drawRect(new RectF(2*30, 30+chartheight-((float)(maxmeter)/max)*chartheight, 2*30 + chartwidth, 30+chartheight), paint);
	}
	// Reset before drawing text: full opacity, no shader, and left alignment for Y labels drawn at
	// x = 2.
	paint.setAlpha(255);
	paint.setShader(null);
	paint.setTextAlign(Paint.Align.LEFT);
	// Fixed label at the 10000 m height, shown as 33000ft in feet mode, drawn only for scales
	// above 11000 m. It is skipped for the listed maxima, where a gridline label falls near it: a
	// 13000 m scale puts its three-quarter line at 9750.
	if (maxmeter > 11000) {
	    paint.setColor(Color.rgb(100, 245, 100));
	    float thirdlevel = chartheight-(10000f/max)*chartheight;
	    if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
		if(maxmeter != 13000 && maxmeter != 19000 && maxmeter != 21000) {
		    canvas.drawText("10000"+distanceUnit, 2, 30+thirdlevel, paint);
		}
	    }else {
		if(maxfeet != 43000 && maxfeet != 44000 && maxfeet != 45000 && maxfeet != 46000 && maxfeet < 63000) {
		    canvas.drawText("33000ft", 2, 30+thirdlevel, paint);
		}
	    }
	}
	// Same for 1000 m (3300ft). With maxfeet 13000 the quarter line falls at 3250ft, so this label
	// is left out.
	if(maxmeter > 1100) {
	    paint.setColor(Color.rgb(255, 255, 112));
	    float firstlevel = chartheight-(1000f/max)*chartheight;
	    if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
		canvas.drawText("1000"+distanceUnit, 2, 30+firstlevel, paint);
	    }else {
		if(maxfeet != 7000 && maxfeet != 12000 && maxfeet != 13000 && maxfeet != 14000 && maxfeet != 15000) {
		    canvas.drawText("3300ft", 2, 30+firstlevel, paint);
		}
	    }
	}
	paint.setColor(Color.rgb(240,100,100));
	if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
	    canvas.drawText("0"+distanceUnit, 2, 30+chartheight, paint);
	}else {
	    canvas.drawText("0ft", 2, 30+chartheight, paint);
	}
	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(padding, 30+chartheight, padding+ chartwidth, 30+chartheight, paint);

	// Always 0 because max equals maxmeter, so this label and line mark the chart top.
	float zerolevel = chartheight-((float)(maxmeter)/max)*chartheight;

	// Each gridline label takes the color of the band its height falls in: green above 10000,
	// yellow above 1000, red otherwise.
	if(maxmeter >1000){
	    if(maxmeter > 10000)
		paint.setColor(Color.rgb(100, 245, 100));
	    else
		paint.setColor(Color.rgb(255, 255, 112));
	}else
	    paint.setColor(Color.rgb(240,100,100));
	if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
	    canvas.drawText(String.valueOf(Math.round(maxmeter))+distanceUnit, 2, 30 + zerolevel, paint);
	}else {
	    canvas.drawText(String.valueOf(Math.round(maxfeet))+"ft", 2, 30 + zerolevel, paint);
	}
	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(padding, 30+zerolevel, padding + chartwidth, 30+zerolevel, paint);	

	// Half, quarter and three-quarter gridlines follow. Feet labels divide maxfeet by the same
	// fraction, so with maxfeet 8000 the half line reads 4000ft at a height of 1201 m.
	float first= chartheight-(((float)(maxmeter)/2)/max)*chartheight;	    
	if (maxmeter/2.f > 1000){	    
	    if (maxmeter/2.f > 10000)
		paint.setColor(Color.rgb(100, 245, 100));
	    else
		paint.setColor(Color.rgb(255, 255, 112));
	}else
	    paint.setColor(Color.rgb(240,100,100));
	if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
	    canvas.drawText(String.valueOf(Math.round(maxmeter/2.f))+distanceUnit, 2, 30 + first, paint);
	}else {
	    canvas.drawText(String.valueOf(Math.round(maxfeet/2.f))+"ft", 2, 30 + first, paint);
	}
	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(padding, 30+first, padding + chartwidth, 30+ first, paint);


	first= chartheight-(((float)(maxmeter)/4)/max)*chartheight;	    
	if (maxmeter/4.f > 1000){	    
	    if (maxmeter/4.f > 10000)
		paint.setColor(Color.rgb(100, 245, 100));
	    else
		paint.setColor(Color.rgb(255, 255, 112));
	}else
	    paint.setColor(Color.rgb(240,100,100));
	if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
	    canvas.drawText(String.valueOf(Math.round(maxmeter/4.f))+distanceUnit, 2, 30 + first, paint);
	}else {
	    canvas.drawText(String.valueOf(Math.round(maxfeet/4.f))+"ft", 2, 30 + first, paint);
	}
	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(padding, 30+first, padding + chartwidth, 30+ first, paint);

	first= chartheight-((3*(maxmeter/4.f))/max)*chartheight;	    
	if ((3*(maxmeter/4.f)) > 1000){	    
	    if ((3*(maxmeter/4.f)) > 10000)
		paint.setColor(Color.rgb(100, 245, 100));
	    else
		paint.setColor(Color.rgb(255, 255, 112));
	}else
	    paint.setColor(Color.rgb(240,100,100));
	if(sharedPreferences.getString("distunit", getResources().getStringArray(R.array.distanceunit_array)[0]).contentEquals(getResources().getStringArray(R.array.distanceunit_array)[0])) {
	    canvas.drawText(String.valueOf(Math.round(3*maxmeter/4.f))+distanceUnit, 2, 30 + first, paint);
	}else {
	    canvas.drawText(String.valueOf(Math.round(3*maxfeet/4.f))+"ft", 2, 30 + first, paint);
	}
	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(padding, 30+first, padding + chartwidth, 30+ first, paint);



	paint.setColor(Color.rgb(255, 255, 112));
	paint.setTextAlign(Paint.Align.LEFT);

	// Language sets the word order of the bottom-left time label: English and Russian put the
	// minutes first, every other language puts the string first.
	String deviceLanguage = Locale.getDefault().getLanguage();

	if(deviceLanguage.contentEquals("en") || deviceLanguage.contentEquals("ru"))
	    canvas.drawText(String.valueOf(Math.round(maxOffset / 100f))+ minuteUnit +" "+ ctxt.getString(R.string.Ilya), 30, viewheight-10, paint);
	else
	    canvas.drawText(ctxt.getString(R.string.Ilya)+" "+ String.valueOf(Math.round(maxOffset / 100f))+ minuteUnit, 30, viewheight-10, paint);
	paint.setColor(Color.rgb(180, 180, 50));
	// Y axis along the left edge of the chart area.
	canvas.drawLine(2*30, viewheight-30, 2*30, 30, paint);
	paint.setColor(Color.rgb(255, 255, 112));	
	// Time runs right to left: the right edge is offset 0 and the left edge is maxOffset ago.
	float level= ((float)(maxOffset)/maxOffset)*chartwidth;
	paint.setTextAlign(Paint.Align.RIGHT);

	canvas.drawText("0"+ minuteUnit, 2*30 + level, viewheight-10, paint);

	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(2*30 + level, viewheight-30+1, 2*30 + level, 30, paint);
	paint.setColor(Color.rgb(255, 255, 112));
	// Middle time gridline, labelled half the span: a maxOffset of 400 gives 2 minutes.
	level= (((float)(maxOffset)/2)/maxOffset)*chartwidth;	    	
	paint.setTextAlign(Paint.Align.CENTER);
	canvas.drawText(String.valueOf(Math.round(maxOffset / 200f))+ minuteUnit, 2*30 + level, viewheight-10, paint);

	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(2*30 + level, viewheight-30, 2*30 + level, 30, paint);

	// This integer division is exact because maxOffset is a multiple of 100.
	int threeQuarters = 3*maxOffset/4;
	level= (((float)(threeQuarters)/maxOffset))*chartwidth;	    

	canvas.drawLine(level + 2*30, viewheight-30, level + 2*30, 30, paint);
	paint.setColor(Color.rgb(255, 255, 112));
	// The quarter positions are swapped on purpose: at 3/4 of the width from the left lies one
	// quarter of maxOffset.
	canvas.drawText(String.valueOf(Math.round(maxOffset/400f))+ minuteUnit, 2*30 + level, viewheight-10, paint);

	level= ((float)(maxOffset/4)/maxOffset)*chartwidth;	    
	canvas.drawText(String.valueOf(Math.round(3*maxOffset/400f))+ minuteUnit, 2*30 + level, viewheight-10, paint);

	paint.setColor(Color.rgb(180, 180, 50));
	canvas.drawLine(2*30 + level, viewheight-30, 2*30 + level, 30, paint);

	// Walks the samples from the last index to the first and joins each point to the previous one
	// in that walk (index i+1) when both offsets are not -1. Here x =
	// chartwidth*(maxOffset-offset)/maxOffset: with maxOffset 400, an offset of 100 lands three
	// quarters of the way across. Because maxOffset is rounded up from the largest offset, no
	// offset falls left of the axis.
	if(max != 0){
	    paint.setColor(Color.rgb(255, 255, 112));
	    float x, y,xold =0,yold = 0;
	    for (int i = values.length - 1; i > -1; i--) {

		y = chartheight * ((float) (values[i]) / max);
		x = chartwidth * ((float) (-1 * offsets[i] + maxOffset) / maxOffset);
		if (i < values.length - 1 && offsets[i + 1] != -1 && offsets[i] != -1) {
		    canvas.drawLine(2 * 30 + xold, 30 + chartheight - yold, 2 * 30 + x, 30  + chartheight - y, paint);
		}
		// The marker's bottom edge sits on the point, and it is shifted left by 55% of its width.
		if(offsets[i] != -1)
		    canvas.drawBitmap(bitmap, 2 * 30+x-bitmap.getWidth()*0.55f, 30+chartheight-y-bitmap.getHeight(), paint);   
		// Saved even for a -1 sample; the -1 check on the next step keeps a line from starting
		// there.
		xold = x;
		yold = y;
	    }
	}		
    }
}
