package com.lorlenix.khelo.bd.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LorlenixRegisterActivityTest {

	private LorlenixRegisterActivity activity;

	@Before
	public void startScreen() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		activity = Robolectric.buildActivity(LorlenixRegisterActivity.class).setup().get();
	}

	private Object field(String name) throws Exception {
		Field field = LorlenixRegisterActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private EditText edit(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void opensWithEveryViewFoundAndStyled() throws Exception {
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
		assertEquals("", username.getText().toString());
		username.setText("abc");
		username.getText().append("\t");
		assertEquals("abc", username.getText().toString());
	}

	@Test
	public void emailFocusPicksGoogleAccount() {
		EditText email = edit(R.id.Email);
		email.requestFocus();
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
		register.performClick();
		assertEquals("Mobile number is required", edit(R.id.Number).getError().toString());
		assertNull(edit(R.id.Password).getError());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backControlsOpenLoginWithFade() {
		for (Runnable back : new Runnable[] {
				() -> activity.findViewById(R.id.Img1).performClick(),
				() -> activity.findViewById(R.id.Tv9).performClick(),
				activity::onBackPressed}) {
			back.run();
			assertEquals(LorlenixLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		}
	}
}
