package org.raltalix.dorian2;

// Class to process touch movement delay rule
// Touch movement is performed if user sliding for distance larger than delta
class DelayedTouchMoveInfo {
	public static final int STATE_NONE = 0;	
	public static final int STATE_TOUCHED = 1;	
	public static final int STATE_MOVING = 2;
	
	public float mClickX;
	public float mClickY;
	
	public int mState = STATE_NONE;
	
	public void stop() {
		mState = STATE_NONE;
	}
	
	/**
	 * Only the first touch records the origin. Later touches are ignored until stop().
	 */
	public void doTouch(float x, float y) {
		if (mState == STATE_NONE) {
			mState = STATE_TOUCHED;
			mClickX = x;
			mClickY = y;
		};
	}
	
	public boolean doMove(float x, float y) {
		switch (mState) {
		case STATE_TOUCHED:
			// Squared distance compared against a delta of 10
			if (((mClickX - x) * (mClickX - x) + (mClickY - y) * (mClickY - y)) > 10*10)
				mState = STATE_MOVING;
			else
				break;
		// Falls through from TOUCHED once past the threshold, then stays true until stop(). An
		// offset of 6,8 gives 100, not over 100, so it stays TOUCHED.
		case STATE_MOVING:
			return true;
		}
		return false;
	}	
}
