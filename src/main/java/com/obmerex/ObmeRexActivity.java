/*
 * Lets the user enter a username and password and shows the values already saved in the
 * preferences file named by ObmeRexService.PREFS_NAME. On the Start button it writes the values
 * back there under the keys username and password, shows a short toast and starts ObmeRexService.
 * onCreate must run first, since it binds the two fields that savePreferences reads. The options
 * menu handles only the About item, which opens a dialog, and passes every other item to the base
 * Activity.
 */
package com.obmerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class ObmeRexActivity extends Activity {

	// ==================================
	// Fields
	// ==================================

	private EditText m_EditTextUser;

	/**
	 * Both fields stay null until onCreate binds them; savePreferences reaches them only through
	 * the Start click listener set up after binding.
	 */
	private EditText m_EditTextPass;

	// ==================================
	// Life cycle
	// ==================================
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		m_EditTextUser = findViewById(R.id.editTextUser);
		m_EditTextPass = findViewById(R.id.editTextPass);

		// Show what is saved, under the names that ObmeRexService reads
		SharedPreferences settings = getSharedPreferences(ObmeRexService.PREFS_NAME, MODE_PRIVATE);
		// A key that was never saved gives the empty default, so a first launch shows blank
		// fields.
		m_EditTextUser.setText(settings.getString("username", ""));
		m_EditTextPass.setText(settings.getString("password", ""));

		findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePreferences();
			}
		});
	}

	// ==================================
	// Menu
	// ==================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.menu, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			new AlertDialog.Builder(this).setIcon(R.drawable.icon60).setTitle(R.string.about_title)
					.setMessage(R.string.about_message).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ==================================
	// Methods
	// ==================================

	private void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences(ObmeRexService.PREFS_NAME, MODE_PRIVATE).edit();
		editor.putString("username", m_EditTextUser.getText().toString());
		editor.putString("password", m_EditTextPass.getText().toString());
		// commit() writes before it returns, so the values are stored by the time the service
		// below is started.
		editor.commit();

		Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();

		// The service reads the preferences when it is created
		startService(new Intent(this, ObmeRexService.class));
	}
}
