/*
 * Animates one fly as an image view inside an AbsoluteLayout overlay. start() launches a thread
 * that sleeps timerTime each tick and, while the fly walks, advances x and y along the heading. It
 * then posts to moveHandler, which on the main thread moves the view and steps the animation
 * frame. The flyStatus string drives a cycle shared by the thread and both handlers: walking, a
 * pause after 50 steps, a turn on resuming, and at times a slower hand-rubbing phase. The first
 * setLayoutParams call, made when the fly is added to the layout, must come before start() because
 * it sets the position and size.
 */
package com.peldevo.onscreen.as;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.Random;

public class Fly extends ImageView {

	/**
	 * Centre of the display, half the display size given to the constructor; setFlyParams steers
	 * back towards it.
	 */
	private int dCentreX;
	private int dCentreY;
	private double flyRotation=0;
	private Thread flyMoveThread;
	public static final String FLY_MOVE="f1";
	public static final String FLY_MOVE_HANDES="g1";
	public static final String FLY_STOPED="Stopedf1";
	/**
	 * Current mode, one of FLY_MOVE, FLY_MOVE_HANDES or FLY_STOPED; read by the move thread and
	 * both handlers, and it picks the drawable prefix.
	 */
	public String flyStatus=FLY_MOVE;
	public int flyTempStopped=FLY_TEMP_STOPPED;
	/**
	 * Milliseconds the move thread sleeps per tick: 10 while walking, 100 while rubbing hands, 50
	 * to 849 while paused.
	 */
	public int timerTime=FLY_MOVING;
	public static final int FLY_MOVING=10;
	public static final int FLY_MOVING_HANDES=100;
	public static final int FLY_TEMP_STOPPED=2000;
	public static final int FLY_MOVE_PIC_COUNT=6;
	public static final int FLY_MOVE_HANDES_PIC_COUNT=5;
	/**
	 * Position in overlay pixels; -1 for both means setLayoutParams has not yet recorded a
	 * position.
	 */
	public double x=-1;
	public double y=-1;
	private int dwidth=0;
	private int dheight=0;
	public int width;
	public int height;
	private int flyStep=1;
	public int rotationChangeTimes = 0;
	public boolean isFlyShakeHandes = false;
	/**
	 * Ticks handled by moveHandler; every 50th walking tick pauses the fly, and a multiple of 40
	 * in the other modes resumes walking.
	 */
	int handlerRunCount = 0;

	public static String FLAG_ADD_FLY = "add.fly.intent";
	public static String FLAG_REMOVE_FLY = "remove.fly.intent";
	public static String FLAG_LAST_FLY_REMOVED = "last.gly.removed";

	Context context;
	public Fly(Context context,int rotation,int dwidth,int dheight) 
	{
		super(context);
		this.context=context;
		this.dwidth=dwidth;
		this.dheight=dheight;
		dCentreX=dwidth/2;
		dCentreY=dheight/2;
		setFlyRotation(rotation);
	}

	public Fly(Context context, AttributeSet attrs,int rotation,int dwidth,int dheight) 
	{
		super(context, attrs);
		this.context=context;
		this.dwidth=dwidth;
		this.dheight=dheight;
		dCentreX=dwidth/2;
		dCentreY=dheight/2;
		setFlyRotation(rotation);
	}

	public Fly(Context context, AttributeSet attrs, int defStyle,int rotation,int dwidth,int dheight) 
	{
		super(context, attrs, defStyle);
		this.context=context;
		this.dwidth=dwidth;
		this.dheight=dheight;
		dCentreX=dwidth/2;
		dCentreY=dheight/2;
		setFlyRotation(rotation);
	}

	private int getPicCount()
	{
		if(getFlyStatus().equals(Fly.FLY_MOVE))
			return Fly.FLY_MOVE_PIC_COUNT;
		else
			return Fly.FLY_MOVE_HANDES_PIC_COUNT;
	}
	// Turns randomly inside the screen, or heads back towards the centre when near an edge
	private void setFlyParams()
	{
		// The inner box leaves a tenth of the display as margin on each side; e.g. on a 1080-wide
		// display x must lie between 108 and 972.
		if(x>dwidth/10 && x<dwidth-dwidth/10 && y>dheight/10 && y<dheight-dheight/10)
		{
			setFlyRotation(getFlyRotation()+(new Random().nextDouble()*120-60));
		}
		else
		{
			double angle = 0;
			if(x>dCentreX)
			{
				// Right of centre, atan gives the slope angle and subtracting 180 turns the fly
				// left; at the centre's height the result is -180, so cos is -1 and x falls.
				angle = -180+Math.toDegrees(Math.atan((y-dCentreY)/(x-dCentreX)));
				setFlyRotation(angle);
			}
			else
			{
				// Left of centre the net angle is minus atan(dy/dx), pointing right and back
				// towards the centre's height; at equal height it is 0.
				angle = 180 - Math.toDegrees(Math.atan((y-dCentreY)/(dCentreX-x)));
				angle -= 180;
				setFlyRotation(angle);
			}
		}
	}

	public String getFlyStatus() 
	{
		return flyStatus;
	}

	public void setFlyStatus(String flyStatus) 
	{
		this.flyStatus = flyStatus;
	}
	public void setFlyMoveHandes() 
	{
		setFlyStatus(FLY_MOVE_HANDES);
		timerTime=FLY_MOVING_HANDES;
		handlerRunCount = 0;
	}	

	public int getFlyFootPosition() 
	{
		return flyStep;
	}

	public void setFlyFootPosition(int flyFootPosition) 
	{
		// Maps any count to a frame from 1 to picCount: with 6 frames, 7 gives 0, which becomes 1.
		// flyStep keeps pic modulo the count, so 6 stores 0 and the next frame is 1.
		int pic = (flyFootPosition%(getPicCount()+1));
		if(pic==0)
			pic=1;
		flyStep=pic%getPicCount();
		String name = getFlyStatus()+"_"+pic;
		if(getFlyStatus().equals(FLY_STOPED))
			name = FLY_MOVE+"_"+pic;
		// The drawable is looked up by name as status, underscore, frame number; a paused fly
		// reuses the walking frames.
		int resId = context.getResources().getIdentifier(name, "drawable",context.getPackageName());
		setBackgroundResource(resId);
	}

	public void setFlyRotation(double flyRotation) 
	{
		// Only one turn of 360 is removed or added, e.g. 400 becomes 40.
		if(flyRotation > 360) {
			flyRotation = flyRotation - 360;
		} else if(flyRotation < -360) {
			flyRotation = flyRotation + 360;
		}
		setRotation((float)flyRotation);
		this.flyRotation = flyRotation;
	}

	public double getFlyRotation() 
	{
		return flyRotation;
	}	

	public void start() {

		flyMoveThread = new Thread(
				new Runnable() {

					@SuppressWarnings("static-access")
					@Override
					public void run() {
						// Runs until stop() interrupts the thread, which makes sleep throw
						// InterruptedException and ends the loop.
						while(true)
						{
							boolean isFlyMove=true;
							try {
								if(getFlyStatus().equals(Fly.FLY_STOPED))
								{
									isFlyMove=false;
								}
								Thread.currentThread().sleep(timerTime);
								// Uses the status read before sleeping. Two of every three paused
								// ticks turn the fly and resume walking. On the third the fly
								// stays still and has a one-in-three chance of switching to hand
								// rubbing.
								if(!isFlyMove)
								{									
									rotationChangeTimes++;								
									if(rotationChangeTimes == 3) {
										rotationChangeTimes = 0;
										int roll = new Random().nextInt(3);
										if(roll==0) {
											setFlyMoveHandes();
										}
									} else {
										setParamsHandler.sendEmptyMessage(0);
										setFlyMoving();
									}
								} 
							}
							catch (InterruptedException e) {
								break;
							}
							if(getFlyStatus().equals(FLY_MOVE))
							{
								// Each step is a thirtieth of the view size along the heading, so
								// a 60-pixel fly moves 2 pixels per tick; the view itself is moved
								// on the main thread.
								x=x + (width*Math.cos(Math.toRadians(getFlyRotation())))/30;
								y=y + (height*Math.sin(Math.toRadians(getFlyRotation())))/30;	
								Message msg = new Message();
								msg.arg1 = (int) x;
								msg.arg2 = (int) y;
								moveHandler.sendMessage(msg);
							}
							else
							{								
								moveHandler.sendEmptyMessage(0);
							}
						}
					}
				});
		flyMoveThread.start();
	}	
	public void stop() {
		if(flyMoveThread!=null)
			flyMoveThread.interrupt();
	}
	public void setFlyTempStopped()
	{
		setFlyStatus(Fly.FLY_STOPED);
		// Each paused tick lasts 50 to 849 ms.
		timerTime=new Random().nextInt(800)+50;		
	}
	public void setFlyMoving()
	{
		setFlyStatus(Fly.FLY_MOVE);
		timerTime=Fly.FLY_MOVING; 
	}
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) 
	{
		super.setLayoutParams(params);
		// Only the first params, supplied when the fly is added to the layout, set the position,
		// size and click handler; later calls from setXY only relocate the view.
		if(x==-1 && y==-1)
		{
			setOnClickListener(listener);
			AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams)params;
			x=param.x;
			y=param.y;
			height=param.height;
			width=param.width;
		}		
	} 
	public void setXY(int x,int y)
	{
		setLayoutParams(new AbsoluteLayout.LayoutParams(width,height, x, y));
	}
	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View view) 
		{
			// A tap stops the thread, detaches the view and drops it from the service list, so the
			// context must be the OnScreenServer.
			Fly.this.stop();
			((AbsoluteLayout)Fly.this.getParent()).removeView(Fly.this);
			((OnScreenServer)context).flies.remove(Fly.this);
		}
	};
	/**
	 * Runs setFlyParams on the thread that created the fly, because the move thread posts here
	 * instead of turning the view itself.
	 */
	Handler setParamsHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) 
		{
			setFlyParams();
			return true;
		}
	});
	Handler moveHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) 	
		{	
			if(getFlyStatus().equals(Fly.FLY_MOVE))
			{	
				setXY(msg.arg1, msg.arg2);
				setFlyFootPosition(getFlyFootPosition()+1);
				handlerRunCount++;
				if(handlerRunCount % 50 == 0) {
					setFlyTempStopped();
					// After a pause begins, the animation restarts from frame 1.
					setFlyFootPosition(1);
				}
			}
			else
			{	
				handlerRunCount++;
				setFlyFootPosition(getFlyFootPosition()+1);
				// Hand rubbing resets the counter to 0, so it lasts 40 frames, about 4 seconds at
				// 100 ms per tick.
				if(handlerRunCount % 40 == 0) {
					setFlyMoving();	
				}		
			}
			return true;
		}
	});

}
