/*
 * Checks where a launch lands: the wizard when nothing is stored, and home for a stored guest
 * session.
 */
package com.elvovel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void withNoStoredSessionTheAppOpensTheWizard() {
		assertTrue(device.launch() instanceof WizardStartActivity);
	}

	@Test
	public void aStoredGuestSessionReachesHomeOnceTheConstantsAnswer() {
		storeGuest("7", "Red Lions");
		assertTrue(device.launch() instanceof HomeActivity);
	}
}
