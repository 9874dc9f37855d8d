package org.raltalix.dorian2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.util.Locale;

/**
 * The game's activity: starts the engine bridge and the publisher's library, shows the GL view,
 * and carries out on the UI thread the requests GameEngineInterface sends to its handler.
 */
public class MainActivity extends FragmentActivity {
	public GameGLSurfaceView mGLView;

	/** Message codes sent by GameEngineInterface and BFGInterface. */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// This Handler runs on the main looper, so the window and dialog calls below are on
			// the UI thread. Codes not listed here are ignored. The values must match what the
			// senders post.
			switch (msg.what) {
			case 13482:
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 13483:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 13486:
				GameEngineInterface.doShowActivity(true);
				break;
			case 13487:
				GameEngineInterface.doShowActivity(false);
				break;
			case 13489:
				BFGInterface.sharedInstance().bfgRate();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the bridge and library calls below reach the activity through it.
		GameEngineInterface.appActivity = this;
		// The shell names Japanese "jp"; Android's language code for it is "ja".
		String language = Locale.getDefault().getLanguage();
		// Must be set before nativeInitActivity, which receives it.
		GameEngineInterface.mLocale = language.equals("ja") ? "jp" : language;
		BFGInterface.sharedInstance().setActivity(this);
		// The download service picks its licence key by this activity's package name.
		DownloadExpantionFileService.appActivity = this;
		bfgManager.sharedInstance().startWithActivity(this);

		GameEngineInterface.nativeInitActivity(this, getPackageName(), GameEngineInterface.mLocale);
		GameEngineInterface.setExpantionStorageLocation();

		mGLView = new GameGLSurfaceView(this);
		setContentView(mGLView);

		// Registers BFGInterface's observers; onDestroy removes them.
		BFGInterface.sharedInstance().Init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BFGInterface.sharedInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		GameEngineInterface.nativeAppActivate(true);
		BFGInterface.sharedInstance().onResume();
	}

	@Override
	protected void onPause() {
		// The reverse of onResume's order: the engine is told it is inactive before the GL view
		// pauses.
		GameEngineInterface.nativeAppActivate(false);
		mGLView.onPause();
		BFGInterface.sharedInstance().onPause();
		// Saved on every pause, because the process can be killed after onPause without onDestroy
		// running.
		bfgSettings.write();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Taken on m_sync_obj so that anything reading m_state under that lock sees Finished
		// before the engine is closed.
		synchronized (GameGLSurfaceView.m_sync_obj) {
			GameGLSurfaceView.m_state = GLGameState.Finished;
		}
		GameEngineInterface.nativeOnCloseApp();
		BFGInterface.sharedInstance().onDestroy();
		// The next onCreate's Init registers them again.
		NSNotificationCenter.defaultCenter().removeObserver(BFGInterface.sharedInstance());
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The engine gets the back key first; the default handling runs only when it does not take it.
		if (keyCode == KeyEvent.KEYCODE_BACK && GameEngineInterface.nativeOnKeyUp(keyCode))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False both with no active network (null) and with one that is not yet connected.
		return info != null && info.isConnected();
	}

	/** Shows or hides the busy spinner, as GameEngineInterface._iosShowActivity does. */
	public void show(boolean isShow) {
		GameEngineInterface._iosShowActivity(isShow);
	}
}
