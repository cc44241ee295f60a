/**
 * Form for entering a password. Its text fields are edited in place: TextInputItem opens no
 * native editor on a PasswordForm, neither on select nor on the clear key of a read-only field.
 */
public class PasswordForm extends BaseForm {
	public PasswordForm(String title, Attributes attrs) {
		super(title, attrs, (byte) 0);
	}
}
