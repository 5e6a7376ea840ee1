/*
 * Checks that UserRole.fromString maps the stored docente and studente strings, and a role's own
 * string, to their roles, and returns null for an empty string, for null, and for the PLUS level
 * string.
 */
package it.galvenex.MondadoriEDU.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRoleTest {

	@Test
	public void readsTheStoredRoleStringsAndNothingElse() {
		assertSame(UserRole.PROFESSOR, UserRole.fromString(AccessLevel.DOCENTE.toString()));
		assertSame(UserRole.STUDENT, UserRole.fromString(AccessLevel.STUDENTE.toString()));
		assertSame(UserRole.PROFESSOR, UserRole.fromString(UserRole.PROFESSOR.toString()));
		// Unknown input yields null rather than an exception, including null itself.
		assertNull(UserRole.fromString(""));
		assertNull(UserRole.fromString(AccessLevel.PLUS.toString()));
		assertNull(UserRole.fromString(null));
	}
}
