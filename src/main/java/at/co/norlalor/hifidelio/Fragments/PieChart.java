/*
 * Draws a pie of up to four slices for the disk usage popup. The constructor turns the raw values
 * into sweep angles that add up to 360 degrees, and onDraw paints them in order, each slice
 * starting where the last one ended, in one of four theme colours.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import at.co.norlalor.hifidelio.R;

public class PieChart extends View {


	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] COLORS = new int[4];
	/**
	 * Fixed 160 by 160 pixel bounds at the view's top-left corner.
	 */
	private RectF rectf = new RectF (0, 0, 160, 160);
	
	float values[];

	public PieChart(Context context, int[] values) 
	{
		super(context);
		float sum = 0;
		for(int value: values) {
			sum = sum + value;
		}
		
		COLORS[0] = context.getResources().getColor(R.color.piechart_color1);
		COLORS[1] = context.getResources().getColor(R.color.piechart_color2);
		COLORS[2] = context.getResources().getColor(R.color.piechart_color3);
		COLORS[3] = context.getResources().getColor(R.color.piechart_color4);
		// Value units per degree; with values {100, 100, 200, 0} the sum is 400 and degVal is
		// about 1.11.
		float degVal = sum/360;
		
		this.values = new float[values.length];
		for(int i=0; i < values.length; i++) {
			// Continuing that example, the sweeps become 90, 90, 180 and 0 degrees.
			this.values[i] = values[i]/degVal;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		// onDraw reads exactly four angles, so the constructor must receive at least four values;
		// arcs start at 0 degrees and run clockwise.
		paint.setColor(COLORS[0]);
		canvas.drawArc (rectf, 0, values[0], true, paint);

		paint.setColor(COLORS[1]);
		canvas.drawArc (rectf, values[0], values[1], true, paint);

		paint.setColor(COLORS[2]);
		canvas.drawArc (rectf, values[0] + values[1], values[2], true, paint);

		paint.setColor(COLORS[3]);
		canvas.drawArc (rectf, values[0] + values[1] + values[2], values[3], true, paint);
		
	}
}
