/*
 * Android view that hosts the game's OpenGL ES 2.0 surface and turns UI-thread input into queued
 * events for GameGLRenderer. Key and touch handlers write into the static mEventList under its own
 * lock, and the renderer drains it once per frame. D-pad keys also set flags in the
 * KeyboardKeysPressed singleton, which the renderer reads to move the engine's cursor. The center
 * key and A button act as a touch at the current cursor position. The constructor sets m_state to
 * Running, and the renderer checks that state against Finished each frame.
 */
package org.raltalix.dorian2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class GameGLSurfaceView extends GLSurfaceView {
    private final String TAG = "GameGLSurfaceView";

    /**
     * Created in the constructor and handed to GLSurfaceView, which calls it on the GL thread.
     */
    public GameGLRenderer mRenderer;

    //queue shared between UI thread and GL thread, guarded by synchronizing on it
    public static GameInputEventList mEventList = new GameInputEventList();
    
    /**
     * Lazily created singleton holding which D-pad and center keys are down. It is written on key
     * down and key up and read by the renderer, and every accessor is synchronized on the
     * instance.
     */
    public static class KeyboardKeysPressed{
    	static KeyboardKeysPressed instance;
        private KeyboardKeysPressed(){};

        /**
         * Indices into Keys, one per tracked key.
         */
        final int CENTER_KEY = 0;
        final int LEFT_KEY = 1;
        final int RIGHT_KEY = 2;
        final int DOWN_KEY = 3;
        final int UP_KEY = 4;

    	/**
    	 * All flags start false. A flag becomes true on its key down and stays true until the
    	 * matching key up.
    	 */
    	boolean[] Keys = new boolean[5];
        
        /**
         * Synchronized on the class, so two threads calling first at the same moment still share
         * one instance.
         */
        public static synchronized KeyboardKeysPressed GetInstance(){
        	if(instance == null)
        		instance = new KeyboardKeysPressed();
        	return instance;
        }
        public synchronized void PressCenter(boolean result){
        	Keys[CENTER_KEY] = result;
        }
        public synchronized void PressLeft(boolean result){
        	Keys[LEFT_KEY] = result;
        }
        public synchronized void PressRight(boolean result){
        	Keys[RIGHT_KEY] = result;
        }
        public synchronized void PressUp(boolean result){
        	Keys[UP_KEY] = result;
        }
        public synchronized void PressDown(boolean result){
        	Keys[DOWN_KEY] = result;
        }
        public synchronized boolean IsCenterPressed(){
        	return Keys[CENTER_KEY];
        }
        public synchronized boolean IsLeftPressed(){
        	return Keys[LEFT_KEY];
        }
        public synchronized boolean IsRightPressed(){
        	return Keys[RIGHT_KEY];
        }
        public synchronized boolean IsUpPressed(){
        	return Keys[UP_KEY];
        }
        public synchronized boolean IsDownPressed(){
        	return Keys[DOWN_KEY];
        }
    }
    

    // Game state, used to synchronize UI thread with rendering thread.
    public static Object m_sync_obj = new Object();
    /**
     * Static, so it is shared by every view instance; each constructor sets it back to Running.
     */
    public static GLGameState m_state = GLGameState.Initialized;
    
    
    public GameGLSurfaceView(Context context) {
        super(context);
        Log.i("GameGLSurfaceView","GameGLSurfaceView(Context)");

        mTouchInfo = new DelayedTouchMoveInfo();

        //OpenGL ES 2.0
        mRenderer = new GameGLRenderer();
        // The client version has to be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);

        // Allows focus in touch mode, so key events and the input connection still reach this view
        // after the user touches the screen.
        this.setFocusableInTouchMode(true);

        m_state = GLGameState.Running;
    }

    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Soft keyboard text goes through GameInputConnection straight to the native engine,
        // except Enter, which is queued for the renderer.
        return new GameInputConnection(this, true);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // Android reports a character string as KEYCODE_UNKNOWN, with the text in getCharacters.
        // The first character is queued as both code and character, and the renderer passes it on
        // to nativeOnKeyDown. Returning false leaves the event unconsumed.
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN)
        {
            synchronized(mEventList) {
                //NOTE: only the first character of the event is pushed.
                mEventList.pushKeyboardEvent(event.getCharacters().charAt(0), event.getCharacters().charAt(0) );
            }
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // The press is queued as an ACTION_DOWN motion event at the engine's current cursor
            // position, so the center key or A button acts as a tap where the cursor stands. The
            // matching key up queues ACTION_UP at the same kind of position.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                synchronized(KeyboardKeysPressed.GetInstance()){
                	KeyboardKeysPressed.GetInstance().PressCenter( true );
                }
                synchronized(mEventList) {
                    mEventList.pushMotionEvent(MotionEvent.ACTION_DOWN, GameEngineInterface.nativeGetMousePosX(),
                    		GameEngineInterface.nativeGetMousePosY());
                }
                                
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
            	synchronized(mEventList) {
	            	// Each D-pad press sets its flag, queues the key code for the renderer's
	            	// cursor move and queues logic event 104225. Returning true consumes the
	            	// event.
	            	KeyboardKeysPressed.GetInstance().PressUp(true);
	                mEventList.pushKeyboardEvent(keyCode, 0);
	                mEventList.pushLogicEvent(104225);
	                return true;
            	}

            case KeyEvent.KEYCODE_DPAD_DOWN:
            	synchronized(mEventList) {
	            	KeyboardKeysPressed.GetInstance().PressDown(true);
	                mEventList.pushKeyboardEvent(keyCode, 0);
	                mEventList.pushLogicEvent(104225);
	                return true;
            	}

            case KeyEvent.KEYCODE_DPAD_LEFT:
            	synchronized(mEventList) {

	                KeyboardKeysPressed.GetInstance().PressLeft(true);
	                mEventList.pushKeyboardEvent(keyCode, 0);
	                mEventList.pushLogicEvent(104225);
	                return true;
            	}

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	synchronized(mEventList) {

	                KeyboardKeysPressed.GetInstance().PressRight(true);
	                mEventList.pushKeyboardEvent(keyCode, 0);
	                mEventList.pushLogicEvent(104225);
	                return true;
            	}

            default:
                // Keys not handled above keep the default view handling.
                return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            	synchronized(KeyboardKeysPressed.GetInstance()) {
                    KeyboardKeysPressed.GetInstance().PressCenter(false);
                                    	
            	}
            	synchronized(mEventList) {
                    mEventList.pushMotionEvent(MotionEvent.ACTION_UP, GameEngineInterface.nativeGetMousePosX(),
                    		GameEngineInterface.nativeGetMousePosY());
                }
                            	
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
            	// Releasing a direction only clears its flag and queues nothing. The cursor
            	// therefore moves only when a press is processed, using the flags held at that
            	// moment.
            	synchronized(KeyboardKeysPressed.GetInstance()) {
	            	KeyboardKeysPressed.GetInstance().PressUp(false);
	                //NOTE: as we never push here do not need to have a synchronize on mEventList
	                return true;
            	}

            case KeyEvent.KEYCODE_DPAD_DOWN:
            	synchronized(KeyboardKeysPressed.GetInstance()) {
	            	KeyboardKeysPressed.GetInstance().PressDown(false);
	                return true;
            	}

            case KeyEvent.KEYCODE_DPAD_LEFT:
            	synchronized(KeyboardKeysPressed.GetInstance()) {
	                KeyboardKeysPressed.GetInstance().PressLeft(false);
	                return true;
            	}
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	synchronized(KeyboardKeysPressed.GetInstance()) {
	                KeyboardKeysPressed.GetInstance().PressRight(false);
	                return true;
            	}
            default:
                return super.onKeyUp(keyCode, msg);
        }

    }

    /**
     * Click tracker for single-pointer touches, created in the constructor.
     */
    private DelayedTouchMoveInfo mTouchInfo;
    public boolean onTouchEvent(final MotionEvent event) {
        final int touchState = mTouchInfo.mState; // the tracker's state before this event
        if(event.getPointerCount() == 1) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {  //distinguish click from a simple touch.
                 mTouchInfo.doTouch(event.getX(), event.getY());
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                 mTouchInfo.stop();
            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                // When the tracker rejects a move, the event is neither queued nor consumed.
                if(!mTouchInfo.doMove(event.getX(), event.getY()))
                    return false;
            }
        }
        else //more than one pointer: reset the click tracking.
            mTouchInfo.stop();

        //thread safe push of events.
        synchronized(mEventList) {
            int x[] = null;
            int y[] = null;
            // For two or more pointers, every coordinate is truncated to int and the raw getAction
            // value is queued with its pointer-index bits; the renderer masks those off.
            if(event.getPointerCount() != 1) {
                x = new int[event.getPointerCount()];
                y = new int[event.getPointerCount()];
                for(int i =0 ; i < event.getPointerCount(); i++) {
                    x[i] = (int) event.getX(i);
                    y[i] = (int) event.getY(i);
                }
                mEventList.pushMultiTouchMotionEvent(event.getAction(), x, y);
            }
            else {
                // On a single-pointer release with the tracker in STATE_TOUCHED (read before
                // stop() above), the stored click point is sent instead of the release point.
                if(touchState == DelayedTouchMoveInfo.STATE_TOUCHED && event.getAction() == MotionEvent.ACTION_UP) {
                    mEventList.pushMotionEvent(event.getAction(), mTouchInfo.mClickX, mTouchInfo.mClickY);
                }
                else {
                    // All other single-pointer events keep their float coordinates.
                    mEventList.pushMotionEvent(event.getAction(), event.getX(), event.getY());
                }
            }
        }

        // Every event that reaches this point is consumed, including multi-pointer ones.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Each surface callback runs GLSurfaceView's own version first, since that class uses
    	// these callbacks to manage its GL thread and surface. It then only logs.
    	super.surfaceChanged(holder, format, width, height);
        Log.i(TAG, "GameGLSurfaceView.surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
       super.surfaceCreated(holder);
        Log.i(TAG,"GameGLSurfaceView.surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
       super.surfaceDestroyed(holder);
        Log.i(TAG, "GameGLSurfaceView.surfaceDestroyed");
    }
}
