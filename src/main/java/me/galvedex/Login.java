package me.galvedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import signin.FacebookSignIn;

/**
 * Launcher screen. Signing in with Facebook fills HomeActivity's user and opens it; a cancelled
 * sign-in leaves the user here.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FacebookSignIn.Account account = FacebookSignIn.logIn();
				if (account == null) {
					Toast.makeText(Login.this, "Facebook login was cancelled.", Toast.LENGTH_SHORT).show();
					return;
				}
				HomeActivity.setUser(account.id, account.email, account.name, account.token);
				startActivity(new Intent(Login.this, HomeActivity.class));
				finish();
			}
		});
	}
}
