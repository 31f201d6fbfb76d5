package jp.co.calrotec.angeldrop.debug;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
	@Test
	public void silentWhileDebugLogIsOff() {
		Debug.log("DebugTest", "log");
		Debug.error("DebugTest", "error");
		Debug.warning("DebugTest", "warning");
		assertTrue(ShadowLog.getLogsForTag("DebugTest").isEmpty());
	}
}
