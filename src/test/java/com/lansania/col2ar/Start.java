package com.lansania.col2ar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (mvn test -Dtest=Start): Android, played by Robolectric, launches col from
 * the app's own manifest and resources, with the stand-ins in stubs/ running, and the app's log
 * goes to the console.
 */
public class Start extends AppHost
{
	@Test
	public void launchCol()
	{
		ShadowLog.stream = System.out;
		launch(null);
		idle();
	}
}
