/*
 * Starts the app from its launcher intent under Robolectric with native graphics, so it can be run
 * by hand rather than checked.
 */
package com.dradetia.hot97summerjam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: mvn test -Dtest=StartApp (not part of the test run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		new AppRunner().run(AppRunner.launcherIntent(), 6, true);
	}
}
