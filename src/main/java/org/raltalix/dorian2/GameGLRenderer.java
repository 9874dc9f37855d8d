/*
 * Runs once per frame on the GL thread. It stops when the shared game state is Finished.
 * Otherwise, once the surface is landscape, it drains the input queue filled by GameGLSurfaceView
 * and GameInputConnection, forwards each event to the native engine and then renders. The queue
 * and the state each have their own lock, so the UI thread can keep pushing events while a frame
 * is being processed. onSurfaceCreated and onSurfaceChanged turn all of this on and off through
 * mAccessibleResolution.
 */
package org.raltalix.dorian2;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Count of throttled frame logs written so far; logging stops once it reaches
     * mMaxOnDrawLogging.
     */
    private int            mCurrentOnDraw        = 0;
    private final int      mMaxOnDrawLogging     = 5;
    /**
     * Frames counted since the last frame log was written.
     */
    private int            mCurrentDeltaOnDrawLogging = 0;
    private final int      mDeltaOnDrawLogging   = 100;
    /**
     * True only while the latest surface size was wider than tall, and false after surface
     * creation until onSurfaceChanged reports such a size. While it is false, no input is
     * forwarded and nothing is rendered.
     */
    private boolean        mAccessibleResolution = false;

    public void onDrawFrame(GL10 gl) {

        // Logs every 101st frame, five times in all. The counter passes 100 on frame 101, resets
        // and logs "onDrawFrame1", then does the same at frames 202, 303, 404 and 505. After that
        // mCurrentOnDraw is 5 and the block is skipped.
        if(mCurrentOnDraw < mMaxOnDrawLogging) {
            mCurrentDeltaOnDrawLogging++;
            if(mCurrentDeltaOnDrawLogging > mDeltaOnDrawLogging) {
                mCurrentDeltaOnDrawLogging = 0;
                mCurrentOnDraw++;
                Log.i("GameGLRenderer", "onDrawFrame" + mCurrentOnDraw);
            }
        }

        // notifyAll must be called while holding m_sync_obj, which is why it sits inside this
        // block. It wakes any thread waiting on that object, and the frame then ends without
        // forwarding input or rendering.
        synchronized(GameGLSurfaceView.m_sync_obj)
        {
            if(GameGLSurfaceView.m_state == GLGameState.Finished)
            {
                Thread.currentThread().interrupt();
                GameGLSurfaceView.m_sync_obj.notifyAll();
                return;
            }
        }

        if(mAccessibleResolution)
        {
            // Runs on every drawn frame before any event is forwarded. nativeDoResume is called
            // only in frames where nativeInit returns false.
            if(!GameEngineInterface.nativeInit())
                GameEngineInterface.nativeDoResume();

            //loop to get input events.
            //NOTE: only the first event of each motion type per frame is processed,
            //later ones of the same type in that frame are dropped.
            GameInputEventList eventCurrentList = null;
            // Copying and clearing under the queue lock keeps the lock held only briefly. Events
            // pushed after this point wait for the next frame, and the copy is processed without
            // blocking the UI thread.
            synchronized(GameGLSurfaceView.mEventList) {
                eventCurrentList = (GameInputEventList) GameGLSurfaceView.mEventList.clone();
                GameGLSurfaceView.mEventList.clear();
            }
            // With ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2 this gives six flags. Slots 0 to 2
            // are for single-touch down, up and move, and slots 3 to 5 for multi-touch down, up
            // and move.
            boolean[] actionAssigned = new boolean[MotionEvent.ACTION_MOVE + 4];
            //instead of multiple events (one for each motion event) we use the first one
            for(int i = 0; i < (MotionEvent.ACTION_MOVE + 4); i++)
                actionAssigned[i] = false;

            // Events come out in the order they were pushed. Each event is tested against every
            // kind, but each subclass answers true to only one test.
            while(!eventCurrentList.isEmpty()) {
                GameInputEventList._Event ev = eventCurrentList.popEvent();
                if(ev.isLogicEvent())
                {
                    GameEngineInterface.nativeInsertEvent( ((GameInputEventList._LogicEvent)ev).mEventID );
                }

                if(ev.isKeyboardEvent())
                {
                    int keyCode = ((GameInputEventList._KeyboardEvent)ev).mKeyCode;

                    // Cursor position and screen size are fetched for every keyboard event, though
                    // only the D-pad cases use them.
                    int x = GameEngineInterface.nativeGetMousePosX();
                    int y = GameEngineInterface.nativeGetMousePosY();
                    int w = GameEngineInterface.nativeGetScreenWidth();
                    int h = GameEngineInterface.nativeGetScreenHeight();
                    switch(keyCode){
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // The offset depends on which direction keys are held when the event
                            // is processed, not on this event's key code. With left and up held,
                            // one D-pad event moves the cursor by (-15, -15); right and down step
                            // 18 instead.
                            if(GameGLSurfaceView.KeyboardKeysPressed.GetInstance().IsLeftPressed())
                                x -= 15;
                            if(GameGLSurfaceView.KeyboardKeysPressed.GetInstance().IsRightPressed())
                                x += 18;
                            if(GameGLSurfaceView.KeyboardKeysPressed.GetInstance().IsUpPressed())
                                y -= 15;
                            if(GameGLSurfaceView.KeyboardKeysPressed.GetInstance().IsDownPressed())
                                y += 18;

                            // Keeps the cursor within 0..w and 0..h inclusive. For example, x = 10
                            // with left held gives -5, which is clamped to 0.
                            if(x <0) x = 0;
                            if(x > w) x = w;
                            if(y <0) y = 0;
                            if(y > h) y = h;

                            GameEngineInterface.nativeMouseMove(x, y);
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            //carriage return
                            GameEngineInterface.nativeOnKeyDown(13);
                            break;
                        default:
                            // Any other code, including characters queued by onKeyMultiple in the
                            // view, goes to the engine unchanged.
                            GameEngineInterface.nativeOnKeyDown(keyCode);
                            break;

                    }
                }
                //process only the first motion event of each type in this frame.
                if(ev.isMotionEvent())
                {
                    GameInputEventList._MotionEvent e = (GameInputEventList._MotionEvent)ev;
                    switch(e.mMotionAction)
                    {
                        // A second ACTION_DOWN in the same frame is dropped, but a later ACTION_UP
                        // still goes through. So a down, up, down burst sends one down and one up.
                        case MotionEvent.ACTION_DOWN:
                            if(!actionAssigned[MotionEvent.ACTION_DOWN]) {
                                GameEngineInterface.nativeOnTouchDown(e.mX, e.mY);
                                actionAssigned[MotionEvent.ACTION_DOWN] = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if(!actionAssigned[MotionEvent.ACTION_UP]) {
                                GameEngineInterface.nativeOnTouchUp(e.mX, e.mY);
                                actionAssigned[MotionEvent.ACTION_UP] = true;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if(!actionAssigned[MotionEvent.ACTION_MOVE]) {
                                GameEngineInterface.nativeOnTouchMove(e.mX, e.mY);
                                actionAssigned[MotionEvent.ACTION_MOVE] = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if(ev.isMultiTouchMotionEvent())
                {
                    GameInputEventList._MultiTouchMotionEvent e = (GameInputEventList._MultiTouchMotionEvent)ev;
                    // A pointer going down or up comes as POINTER_DOWN or POINTER_UP with
                    // pointer-index bits, so the action is masked first.
                    switch(e.mMotionAction & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_DOWN:
                            // Multi-touch down, up and move use their own flags, so they never
                            // block single-touch events with the same action in this frame.
                            if(!actionAssigned[MotionEvent.ACTION_MOVE + 1]) {
                                GameEngineInterface.nativeOnMTouchDown(e.mX, e.mY); //e.mX and e.mY are arrays in integer.
                                actionAssigned[MotionEvent.ACTION_MOVE + 1] = true;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            if(!actionAssigned[MotionEvent.ACTION_MOVE + 2]) {
                                GameEngineInterface.nativeOnMTouchUp(e.mX, e.mY);
                                actionAssigned[MotionEvent.ACTION_MOVE + 2] = true;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if(!actionAssigned[MotionEvent.ACTION_MOVE + 3]) {
                                GameEngineInterface.nativeOnMTouchMove(e.mX, e.mY);
                                actionAssigned[MotionEvent.ACTION_MOVE + 3] = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }


            //rendering the game.
            synchronized (this) {
                // The render call holds this renderer's monitor, so any other code synchronizing
                // on the renderer cannot run during it.
                GameEngineInterface.nativeRender();
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("render", "onSurfaceChanged(GL10, " + width + ", " + height + ")");
        // Only sizes wider than tall are passed to the engine. A portrait or square size turns
        // input handling and rendering off until a wider size arrives.
        mAccessibleResolution = width > height;
        if(mAccessibleResolution)
            GameEngineInterface.nativeResize(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Cleared so that no frame reaches the engine until onSurfaceChanged has reported a
        // landscape size for the new surface.
        mAccessibleResolution = false;
        Log.w("OpenGL", "Version: " +  gl.glGetString(GL10.GL_VERSION));
    }

}
