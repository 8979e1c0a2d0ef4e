/*
 * Robolectric tests of the settings screen. The first saves credentials through ObmeRexRun.save,
 * then checks the stored preferences, the started service intent and that a newly created activity
 * shows the values again. The second picks the About item through the window's options panel and
 * checks the dialog's title and message.
 */
package com.obmerex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ObmeRexActivityTest {

	@Test
	public void saveStoresCredentialsAndStartsService() {
		// Compares the literal toast text, so changing the settings_saved string breaks this
		// assertion.
		assertEquals("Settings saved", ObmeRexRun.save("student", "secret"));

		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(ObmeRexService.PREFS_NAME, 0);
		assertEquals("student", settings.getString("username", null));
		assertEquals("secret", settings.getString("password", null));
		// getNextStartedService takes the intent off the queue, so a second call here would not
		// see it again.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ObmeRexService.class.getName(), started.getComponent().getClassName());

		// A fresh activity fills its fields in onCreate from the preferences, which shows the
		// values were stored and not just left in the old views.
		ObmeRexActivity reopened = Robolectric.setupActivity(ObmeRexActivity.class);
		assertEquals("student", ((EditText) reopened.findViewById(R.id.editTextUser)).getText().toString());
		assertEquals("secret", ((EditText) reopened.findViewById(R.id.editTextPass)).getText().toString());
	}

	@Test
	public void aboutOpensDialog() {
		ObmeRexActivity activity = Robolectric.setupActivity(ObmeRexActivity.class);
		// The window creates the options menu from the activity and picks the About item
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title is compared as literal text, while the message is looked up from resources.
		assertEquals("About ObmeRex", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.about_message), shadowOf(dialog).getMessage().toString());
	}
}
