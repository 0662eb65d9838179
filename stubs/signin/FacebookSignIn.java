// Stand-in for Facebook sign-in: the sign-in service is not rebuilt here (the app only sends
// provider=Facebook), so this returns the account the run configures, or none as on a cancel.
package signin;

/**
 * The account comes from the system properties galvedex.signin.id, galvedex.signin.email,
 * galvedex.signin.name and galvedex.signin.token. With no id set there is no account.
 */
public final class FacebookSignIn {

	private FacebookSignIn() {
	}

	/** The configured account, or null when the person cancels (no id set). */
	public static Account logIn() {
		String id = System.getProperty("galvedex.signin.id");
		if (id == null || id.length() == 0) {
			return null;
		}
		return new Account(id, System.getProperty("galvedex.signin.email"),
				System.getProperty("galvedex.signin.name"), System.getProperty("galvedex.signin.token"));
	}

	public static final class Account {

		public final String id;
		public final String email;
		public final String name;
		public final String token;

		public Account(String id, String email, String name, String token) {
			this.id = id;
			this.email = email;
			this.name = name;
			this.token = token;
		}
	}
}
