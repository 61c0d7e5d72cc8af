/*
 * Lets a test check that code calls System.exit(0). checkExit throws instead of exiting, the
 * message carries the status, and expectExit always removes the manager afterwards.
 */
package com.qualelor.starera91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.Permission;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Runs an action that must reach System.exit(0), without ending the test's JVM.
 */
@DoNotInstrument
@SuppressWarnings("removal")
final class ExitTrap extends SecurityManager {

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	}

	static void expectExit(Runnable action) {
		System.setSecurityManager(new ExitTrap());
		try {
			action.run();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}
}
