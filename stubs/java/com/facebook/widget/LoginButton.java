// Stand-in for the Facebook SDK 3 LoginButton: a Button that opens a plain sign-in dialog standing
// in for the provider's page. The dialog's fields carry the tags "first_name", "last_name",
// "email", "birthday" (MM/dd/yyyy) and the radio buttons "gender_male" / "gender_female".
// OK opens the active Session (its StatusCallbacks are called first), then the
// UserInfoChangedCallback gets the GraphUser. The user id and the access token are derived from
// the e-mail, so the same e-mail always signs in as the same user. Cancel, or an empty e-mail,
// opens no session.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in with Facebook");
		}
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the SDK's button, which starts Facebook's own login, a click only shows a
				// local form and nothing is sent over the network.
				showSignInDialog();
			}
		});
	}

	// The dialog asks for every field, so the permissions change nothing.
	public void setReadPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	private void showSignInDialog() {
		Context context = getContext();
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		form.setPadding(padding, padding, padding, 0);

		final EditText firstName = addField(form, "first_name", "First name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		final EditText lastName = addField(form, "last_name", "Surname", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		final EditText email = addField(form, "email", "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText birthday = addField(form, "birthday", "Birthday (MM/dd/yyyy)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);

		RadioGroup gender = new RadioGroup(context);
		gender.setOrientation(RadioGroup.HORIZONTAL);
		RadioButton male = new RadioButton(context);
		male.setId(View.generateViewId());
		male.setTag("gender_male");
		male.setText("Male");
		final RadioButton female = new RadioButton(context);
		female.setId(View.generateViewId());
		female.setTag("gender_female");
		female.setText("Female");
		gender.addView(male);
		gender.addView(female);
		gender.check(male.getId());
		form.addView(gender);

		new AlertDialog.Builder(context)
			.setTitle("Sign in to Facebook")
			.setView(form)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> signIn(text(firstName), text(lastName), text(email),
				text(birthday), female.isChecked() ? "female" : "male"))
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> Session.loginFailed(new Exception("Sign-in cancelled")))
			.setOnCancelListener(dialog -> Session.loginFailed(new Exception("Sign-in cancelled")))
			.show();
	}

	private static EditText addField(LinearLayout form, String tag, String hint, int inputType) {
		EditText field = new EditText(form.getContext());
		field.setTag(tag);
		field.setHint(hint);
		field.setInputType(inputType);
		form.addView(field);
		return field;
	}

	private static String text(EditText field) {
		return field.getText().toString().trim();
	}

	private void signIn(String firstName, String lastName, String email, String birthday, String gender) {
		if (email.length() == 0) {
			Session.loginFailed(new Exception("No e-mail given"));
			return;
		}
		// Token and id come from a SHA-256 of the lower-cased e-mail rather than from Facebook, so
		// "Ann@x" and "ann@x" are one user: the token is all 32 bytes as 64 hex digits, and the id
		// is the first 7 bytes read as an unsigned decimal, at most 2^56 - 1, so it fits in a
		// long.
		byte[] digest = sha256(email.toLowerCase(Locale.US));
		String accessToken = String.format("%064x", new BigInteger(1, digest));
		String id = new BigInteger(1, Arrays.copyOf(digest, 7)).toString();

		Session.openWithToken(accessToken);
		if (userInfoChangedCallback != null) {
			// The SDK fetches the user with a Graph request after sign-in; here the user is built
			// straight from the form's trimmed text, with no check on the birthday format.
			userInfoChangedCallback.onUserInfoFetched(new SignedInUser(id, firstName, lastName, email, gender, birthday));
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class SignedInUser implements GraphUser {
		private final String id, firstName, lastName, email, gender, birthday;

		SignedInUser(String id, String firstName, String lastName, String email, String gender, String birthday) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.gender = gender;
			this.birthday = birthday;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getFirstName() {
			return firstName;
		}

		@Override
		public String getLastName() {
			return lastName;
		}

		@Override
		public String getBirthday() {
			return birthday;
		}

		@Override
		public Object getProperty(String propertyName) {
			switch (propertyName) {
				case "id": return id;
				case "first_name": return firstName;
				case "last_name": return lastName;
				case "email": return email;
				case "gender": return gender;
				case "birthday": return birthday;
				default: return null;
			}
		}
	}
}
