package org.raltalix.dorian2;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends GameTestBase {
	@Test
	public void startsAndReachesEngine() {
		start();
		assertSame(activity, GameEngineInterface.appActivity);
		assertTrue(logs("Engine").toString(), logs("Engine").contains("nativeInitActivity com.telvator.boctlhmgoogfull en"));
		network(false, false);
		assertFalse(BFGInterface.hasInternetConnection());
		network(true, false);
		assertTrue(BFGInterface._bfgHasWiFi());
		network(false, true);
		assertTrue(BFGInterface.hasInternetConnection());
		assertFalse(BFGInterface._bfgHasWiFi());
	}
}
