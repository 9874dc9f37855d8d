package org.raltalix.dorian2;

/**
 * A request from the engine or BFGInterface, run later on the UI thread.
 */
public class SyncHandler implements Runnable {
	public enum SyncHandlerActions {
		actProgress,
		actShowMessageSavePicOk,
		actBFGRestore,
		actBFGPurchase,
		actTurnBannerBFG
	}

	private final SyncHandlerActions mAction;
	private final int mArg1;
	private final int mArg2;

	public SyncHandler(SyncHandlerActions action, int arg1, int arg2) {
		mAction = action;
		mArg1 = arg1;
		mArg2 = arg2;
	}

	/**
	 * arg2 is read only by actProgress. For actShowMessageSavePicOk and actTurnBannerBFG, only
	 * arg1 == 1 means on; any other value means off.
	 */
	public void run() {
		switch (mAction) {
		// An arg1 other than 0, 1 or 2 does nothing.
		case actProgress:
			// arg1: 0 opens the restore dialog, 1 sets its progress to arg2, 2 closes it.
			if (mArg1 == 0)
				GameEngineInterface._doStartRestoreProgress();
			else if (mArg1 == 1)
				GameEngineInterface._doRestoreProgress(mArg2);
			else if (mArg1 == 2)
				GameEngineInterface._doFinishRestoreProgress();
			break;
		case actShowMessageSavePicOk:
			GameEngineInterface.doShowMessageSavePicOk(mArg1 == 1);
			break;
		case actBFGRestore:
			BFGInterface.sharedInstance().DoRestore();
			break;
		case actBFGPurchase:
			BFGInterface.sharedInstance().DoPurchase();
			break;
		case actTurnBannerBFG:
			if (mArg1 == 1)
				BFGInterface.sharedInstance().GetBigFishAdController().showBanner();
			else
				BFGInterface.sharedInstance().GetBigFishAdController().hideBanner();
			break;
		}
	}
}
