/*
 * Robolectric tests that drive the register screen as a user would and check its views, input
 * rules, back navigation and its round trip to an in-memory RegisterServer. Each test gets a fresh
 * activity whose device ID is fixed to device-1 and a new server on a free loopback port, stopped
 * afterwards. Tests that need the server first store its address under URL in the Lorlenix
 * preferences. Replies come back on a background thread, so register() waits on the main looper
 * for the toast they produce.
 */
package com.lorlenix.khelo.bd.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import registerserver.RegisterServer;

@RunWith(RobolectricTestRunner.class)
public class LorlenixRegisterActivityTest {

	private static final String SUCCESS = "Registration Successful ! Logging In ";
	private LorlenixRegisterActivity activity;
	private RegisterServer server;

	@Before
	public void startScreen() throws Exception {
		// Set before the activity is built, since the screen reads ANDROID_ID during setup into
		// Lorlenix_Device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		activity = Robolectric.buildActivity(LorlenixRegisterActivity.class).setup().get();
		// Port 0 lets the system pick a free port; port() reports the one it chose.
		server = new RegisterServer(0);
	}

	@After
	public void stopServer() {
		server.server.stop(0);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("Lorlenix", Activity.MODE_PRIVATE);
	}

	/** Types the form as a user would, taps Register and waits for the toast that the reply gives. */
	private String register(String username, String email, String phone, String password) throws InterruptedException {
		edit(R.id.Username).setText(username);
		edit(R.id.Email).setText(email);
		edit(R.id.Number).setText(phone);
		edit(R.id.Password).setText(password);
		((CheckBox) activity.findViewById(R.id.Agree)).setChecked(true);
		int shown = ShadowToast.shownToastCount();
		activity.findViewById(R.id.Register).performClick();
		// The count taken before the click tells a new toast from an old one. Polls up to 400
		// times at 25 ms, about ten seconds; idling the main looper each pass runs the callback
		// the network thread posted with runOnUiThread.
		for (int i = 0; i < 400 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private Object field(String name) throws Exception {
		// Reads a private field by name, so renaming a field in the screen breaks these tests.
		Field field = LorlenixRegisterActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private EditText edit(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void opensWithEveryViewFoundAndStyled() throws Exception {
		// Every declared field of a View type must be non-null after setup, so every view lookup
		// in the screen has to find its id.
		for (Field field : LorlenixRegisterActivity.class.getDeclaredFields()) {
			if (View.class.isAssignableFrom(field.getType())) {
				assertNotNull(field.getName(), field(field.getName()));
			}
		}
		assertEquals("device-1", field("Lorlenix_Device"));
		assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
		assertTrue(activity.findViewById(R.id.Bg16).getBackground() instanceof GradientDrawable);
		assertTrue(activity.findViewById(R.id.Bg8).getBackground() instanceof GradientDrawable);
		assertTrue(activity.findViewById(R.id.Register).getBackground() instanceof RippleDrawable);
		assertEquals(1, edit(R.id.Username).getFilters().length);
		assertEquals("Not Allow", field("Check"));
		assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void agreeCheckboxTintsAndSetsCheck() throws Exception {
		CheckBox agree = activity.findViewById(R.id.Agree);
		agree.setChecked(true);
		assertEquals("Agree", field("Check"));
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#674FA3"), PorterDuff.Mode.SRC_IN), agree.getButtonDrawable().getCurrent().getColorFilter());
		agree.setChecked(false);
		assertEquals("Not Allow", field("Check"));
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#49464E"), PorterDuff.Mode.SRC_IN), agree.getButtonDrawable().getCurrent().getColorFilter());
	}

	@Test
	public void usernameRefusesWhitespace() {
		EditText username = edit(R.id.Username);
		username.setText("ab c");
		// Input containing whitespace is rejected whole rather than stripped: "ab c" leaves the
		// field empty, and an appended tab leaves "abc" as it was.
		assertEquals("", username.getText().toString());
		username.setText("abc");
		username.getText().append("\t");
		assertEquals("abc", username.getText().toString());
	}

	@Test
	public void emailFocusPicksGoogleAccount() {
		EditText email = edit(R.id.Email);
		email.requestFocus();
		// Focusing the email field starts an account chooser for result with request code 94; a
		// cancel leaves the field empty, and an OK result fills it from the authAccount extra.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(94, chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", email.getText().toString());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@gmail.com"));
		assertEquals("user@gmail.com", email.getText().toString());
	}

	@Test
	public void registerMarksFirstEmptyFieldAndSendsNothing() {
		View register = activity.findViewById(R.id.Register);
		register.performClick();
		assertEquals("Username is required", edit(R.id.Username).getError().toString());
		edit(R.id.Username).setText("alice");
		edit(R.id.Email).setText("alice@example.com");
		edit(R.id.Password).setText("secret1");
		// With username, email and password filled, the empty number gets the error and the filled
		// password gets none.
		register.performClick();
		assertEquals("Mobile number is required", edit(R.id.Number).getError().toString());
		assertNull(edit(R.id.Password).getError());
		edit(R.id.Number).setText("01712345678");
		register.performClick();
		assertEquals("Please agree to the terms and conditions", ShadowToast.getTextOfLatestToast());
		// No dialog means no request was started, since the progress dialog is shown when the form
		// is sent.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backControlsOpenLoginWithFade() {
		// Img1, Tv9 and the system back each open login with a fade; getNextStartedActivity takes
		// the intent off the queue, so each pass checks its own start.
		for (Runnable back : new Runnable[] {
				() -> activity.findViewById(R.id.Img1).performClick(),
				() -> activity.findViewById(R.id.Tv9).performClick(),
				activity::onBackPressed}) {
			back.run();
			assertEquals(LorlenixLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		}
	}

	@Test
	public void registrationReachesServerAndLogsIn() throws Exception {
		// commit writes at once, so the stored URL is there when the click reads it.
		prefs().edit().putString("URL", "http://127.0.0.1:" + server.port()).commit();
		edit(R.id.ReferCode).setText("R1");
		assertEquals(SUCCESS, register("alice1", "alice@example.com", "01712345678", "secret1"));
		// The Checking Details dialog was shown while the request ran and is dismissed once the
		// reply arrives.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Checking Details", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		Map<String, String> account = server.accounts.get("alice1");
		// The server keeps the form as posted, so this checks the field names the screen sends,
		// with refer_by from the refer code and device_id from ANDROID_ID.
		assertEquals("alice@example.com|01712345678|secret1|R1|device-1", String.join("|", account.get("email"),
				account.get("phone"), account.get("password"), account.get("refer_by"), account.get("device_id")));
		assertFalse(account.get("user_fcm").isEmpty());
		assertEquals("true", prefs().getString("FCM", ""));
		// On success the screen keeps the server's session as S_ID, sets FCM to true and Log to
		// ed, subscribes to the username as a topic and opens home.
		assertEquals(account.get("session"), prefs().getString("S_ID", ""));
		assertEquals("ed", prefs().getString("Log", ""));
		assertEquals("subscribed to topic alice1", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
		assertEquals(LorlenixHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		prefs().edit().putString("URL", "http://127.0.0.1:" + server.port()).commit();
		// The server's own statuses, such as Username too short, reach the user reworded by the
		// screen; the phone 1712345678 has ten digits, one short of the eleven the server
		// requires.
		assertEquals("Username Minimum 4 Digits", register("abc", "a@example.com", "01712345678", "secret1"));
		assertEquals("Password Minimum 6 Digits", register("user1", "a@example.com", "01712345678", "short"));
		assertEquals("Invalid phone number", register("user1", "a@example.com", "1712345678", "secret1"));
		// Three accounts from device-1 fill the server's limit of three per device, so the last
		// call is refused even with a new username and email.
		for (int i = 1; i <= 3; i++) {
			assertEquals(SUCCESS, register("user" + i, i + "@example.com", "01712345678", "secret1"));
		}
		assertEquals("Username Already Exists", register("user1", "new@example.com", "01712345678", "secret1"));
		// Email is checked before the device limit, so a taken email is the refusal given here.
		assertEquals("Email already exists", register("user4", "1@example.com", "01712345678", "secret1"));
		assertEquals("Device Is Already 3 Accounts Registered", register("user4", "4@example.com", "01712345678", "secret1"));
	}

	@Test
	public void noReplyOrErrorPageShowsErrorAndFreesScreen() throws Exception {
		// With no URL stored the request cannot reach the server and fails, giving the network
		// error; the dialog is dismissed after a failure too.
		assertEquals("Network error. Please try again.", register("alice1", "alice@example.com", "01712345678", "secret1"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Under /app the request path no longer starts with the server's /register.php context, so
		// HttpServer answers 404 and the screen shows its server error.
		prefs().edit().putString("URL", "http://127.0.0.1:" + server.port() + "/app").commit();
		assertEquals("Server error. Please try again.", register("alice1", "alice@example.com", "01712345678", "secret1"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
