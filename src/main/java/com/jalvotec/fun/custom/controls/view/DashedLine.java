/*
 * View that draws one horizontal dashed line across its full width at half its height. The color
 * comes from the lineColor attribute of the dashedline styleable, with gray as the default.
 */
package com.jalvotec.fun.custom.controls.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.jalvotec.fun.R;

/**
 * 虚线，颜色取自dashedline样式的lineColor属性
 */
public class DashedLine extends View {

	private final Paint paint = new Paint();

	public DashedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The TypedArray is recycled right after the color is read, as the attribute API requires.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dashedline);
		paint.setColor(a.getColor(R.styleable.dashedline_lineColor, Color.GRAY));
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// Dashes are 8 px long with 4 px gaps on a 2 px stroke. These are raw pixels, not dp.
		paint.setPathEffect(new DashPathEffect(new float[] { 8, 4 }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		// Vertical centre is getHeight()/2f; for example, a height of 10 puts the line at y 5.
		path.moveTo(0, getHeight() / 2f);
		path.lineTo(getWidth(), getHeight() / 2f);
		canvas.drawPath(path, paint);
	}
}
