/*
 * A view that, only while bSplash is set, stretches the download bitmap over its whole measured
 * area and draws a grey track with a gold fill and a centred install message. onMeasure stores the
 * size that onDraw scales against, and SetProgress stores the fraction and flag, then invalidates
 * so onDraw runs again.
 */
package com.tencent.tmgp.pingpong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

class FullScreemProgressBar extends View {
	
	private Bitmap image = null;
	private boolean bShowLoadingProgress = false;
	private final Rect dst = new Rect();
	private final Rect mBackRect = new Rect();
	private final Rect mFrontRect = new Rect();
	private final Paint mPaint = new Paint();
	public int TotalWidth = 0;
	public int TotalHeight = 0;
	public float Progress = 0.0f;
	public boolean bSplash = false;
	private UE3JavaApp CallingActivity; 


	public FullScreemProgressBar(Context context) {
		super(context);
		// The context is cast to UE3JavaApp, so this view can only be built from that activity;
		// the reference is used to fetch the install message string.
		CallingActivity = (UE3JavaApp)context;
    	image = BitmapFactory.decodeResource(context.getResources(), R.drawable.download);
	}
	
	public void SetProgress(float InProgress, boolean Splash) {
		Progress = InProgress;
		bSplash = Splash;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		TotalWidth = MeasureSpec.getSize(widthMeasureSpec);
		TotalHeight =  MeasureSpec.getSize(heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if( bSplash) {
			// Text scales against a 1280-wide reference, unlike the 800-wide bar layout, so at a
			// width of 1280 the text is 26 px.
			float FontScaleX = TotalWidth/1280.0f;

			
			// Layout is authored for an 800x480 reference screen
			float ScaleX = TotalWidth/800.0f;
			float ScaleY = TotalHeight/480.0f;
			
			int PosLeft = 0;
			int PosRight = 800;
			int PosTop = 416;
			int PosBottom = 428;
	
			dst.set(0, 0, TotalWidth, TotalHeight);			
			canvas.drawBitmap(image, null, dst, null);				
			
			// Progress is clamped only above 1, so the gold fill never runs past the track; values
			// below 0 are not clamped.
			if( Progress > 1.0f) {
				Progress = 1.0f;
			}
			
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setARGB(255,70,70,70);
			mPaint.setTextSize(26*FontScaleX);
			// The grey track runs across the full reference width, from y 416 to 428 in reference
			// units.
			mBackRect.set( (int)(PosLeft*ScaleX), (int)(PosTop*ScaleY), (int)(PosRight*ScaleX), (int)(PosBottom*ScaleY) );
			canvas.drawRect(mBackRect, mPaint);
			
			mPaint.setARGB(255,213,164,43);
			// The fill's right edge is the left edge plus the track width times Progress; at a
			// width of 1600 (ScaleX 2) and Progress 0.5 it ends at 0 + 800*0.5*2 = 800.
			mFrontRect.set( (int)(PosLeft*ScaleX), (int)(PosTop*ScaleY), (int)(PosLeft*ScaleX + PosRight*Progress*ScaleX), (int)(PosBottom*ScaleY) );
			canvas.drawRect(mFrontRect, mPaint);

			mPaint.setARGB(255,255,201,22);
			mPaint.setTextAlign(Paint.Align.CENTER);
			// The text baseline sits at reference y 438, just below the bar, and is centred
			// horizontally because of the CENTER alignment.
			canvas.drawText(CallingActivity.getString(R.string.InstallMessage), TotalWidth/2,(int)(438.0f*ScaleY), mPaint);
		
			
			super.onDraw(canvas);
		}
	}
}
