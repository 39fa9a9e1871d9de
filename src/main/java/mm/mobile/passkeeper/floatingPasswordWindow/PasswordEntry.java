package mm.mobile.passkeeper.floatingPasswordWindow;

/**
 * One overlay row; isPassword decides masking and whether the eye toggle shows.
 */
class PasswordEntry {
	String label;
	String text;
	Boolean isPassword;
	PasswordEntry (String label, String text, Boolean isPassword)
	{
		this.label = label;
		this.text = text;
		this.isPassword = isPassword;
	}
}
