/*
 * FIFO queue of input events: the push methods append at the tail and popEvent removes from the
 * head. Each event kind is an inner _Event subclass that answers true to its own is...Event test,
 * and the renderer uses that test to pick a cast. clone copies every event into a new list, which
 * lets the renderer take a snapshot under the lock and then work outside it.
 */
package org.raltalix.dorian2;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * List of input events passed from the UI thread to the GL thread.
 * The class itself is not synchronized; callers lock on the instance.
 *
 * Supports keyboard, logic, motion and multi touch motion events.
 */
public class GameInputEventList implements Cloneable {

    /**
     * Inner rather than static, so each event carries a reference to the list instance that
     * created it through the push methods.
     */
    abstract public class _Event implements Cloneable
    {
        public boolean isKeyboardEvent(){ return false;};
        public boolean isMotionEvent(){ return false;};
        public boolean isLogicEvent(){ return false; };
        public boolean isMultiTouchMotionEvent(){ return false; };
        public abstract Object clone();
    }

    public class _KeyboardEvent extends _Event
    {
        public int mKeyCode;
        public int mKeyChar;

        public _KeyboardEvent(int keyCode, int keyChar) {
            this.mKeyCode = keyCode;
            this.mKeyChar = keyChar;
        }

        public boolean isKeyboardEvent(){ return true;}
        public Object clone(){ return new _KeyboardEvent(mKeyCode, mKeyChar); }
    }

    public class _MotionEvent extends _Event
    {
        public int   mMotionAction;
        public float mX;
        public float mY;

        public _MotionEvent(int mMotionAction, float mX, float mY) {
            this.mMotionAction = mMotionAction;
            this.mX = mX;
            this.mY = mY;
        }

        public boolean isMotionEvent(){ return true;};
        public Object clone(){ return new _MotionEvent(mMotionAction, mX, mY); }
    }

    public class _MultiTouchMotionEvent extends _Event
    {
        public int   mMotionAction;
        /**
         * One entry per pointer, in the pointer order of the Android touch event.
         */
        public int[]   mX;
        public int[]   mY;

        public _MultiTouchMotionEvent(int mMotionAction, int[] mX, int[] mY) {
            this.mMotionAction = mMotionAction;
            this.mX = mX;
            this.mY = mY;
        }

        public boolean isMultiTouchMotionEvent(){ return true;};
        /**
         * The copy shares the mX and mY arrays with the original, while the other event kinds copy
         * only primitive fields.
         */
        public Object clone(){ return new _MultiTouchMotionEvent(mMotionAction, mX, mY); }
    }

    public class _LogicEvent extends _Event
    {
        public int   mEventID;

        public _LogicEvent(int mEventID) {
            this.mEventID = mEventID;
        }

        public boolean isLogicEvent(){ return true;}
        public Object clone(){ return new _LogicEvent(mEventID); }
    }

    /**
     * The head holds the oldest event still queued.
     */
    private LinkedList<_Event> mEventList;

    public GameInputEventList() {
        mEventList = new LinkedList<_Event>();
    }

    public void clear() {
        mEventList.clear();
    }

    /**
     * Clones the list by cloning each event.
     * @return a new list with copies of all events
     */
    public Object clone()
    {
        GameInputEventList ret = new GameInputEventList();
        ListIterator<_Event> it = mEventList.listIterator();
        // Events keep their order in the copy, and the source list is left unchanged.
        while(it.hasNext() )
            ret.mEventList.add( (_Event) it.next().clone() );
        return ret;
    }

    public boolean isEmpty()
    {
        return mEventList.isEmpty();
    }
    public _Event popEvent() {
        // Returns null on an empty list rather than throwing; the renderer checks isEmpty before
        // each pop.
        return isEmpty()? null : mEventList.remove(0);
    }

    public void pushKeyboardEvent(int keyCode, int keyChar) {
        mEventList.addLast(new _KeyboardEvent(keyCode, keyChar ));
    }
    public void pushMotionEvent(int motionAction, float x, float y) {
        mEventList.addLast(new _MotionEvent(motionAction, x, y ));
    }
    public void pushMultiTouchMotionEvent(int motionAction, int[] x, int[] y) {
        mEventList.addLast(new _MultiTouchMotionEvent(motionAction, x, y ));
    }
    public void pushLogicEvent(int numEvent) {
        mEventList.addLast(new _LogicEvent(numEvent));
    }


}
