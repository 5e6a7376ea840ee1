package it.galvenex.MondadoriEDU.core;

/**
 * The role of a user in social reading. The strings are those of AccessLevel, with which the
 * "userRole" preference is written, and they are stored in the shareuser role column.
 */
public enum UserRole {

	PROFESSOR	("docente"),
	STUDENT		("studente");

	private final String userRoleString;

	private UserRole(String userRoleString) {
		this.userRoleString = userRoleString;
	}

	@Override
	public String toString() {
		return this.userRoleString;
	}

	/**
	 * Matching is exact. Any other value, "" (logged out) and null included, gives null, which is
	 * neither role.
	 */
	public static UserRole fromString(String userRoleString) {
		for (UserRole userRole : values()) {
			if (userRole.userRoleString.equals(userRoleString))
				return userRole;
		}
		return null;
	}
}
