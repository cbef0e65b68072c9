/*
 * Shows a sign-up form, requires username, email, mobile number, password and a ticked terms box,
 * then posts them with the device's ANDROID_ID and Firebase token to "/register.php" under the
 * base URL kept in the "Lorlenix" preferences. onCreate binds views and listeners in initialize(),
 * then initializeLogic() styles the views, reads the device id and starts the asynchronous token
 * fetch that fills FcmId. The map LorlenixUser carries the request parameters and is then replaced
 * by the parsed reply. A "success" status stores the session in preferences, subscribes to a topic
 * named by the username and opens the home screen, while any other status is shown as a message.
 */
package com.lorlenix.khelo.bd.tour;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LorlenixRegisterActivity extends AppCompatActivity {

	private Timer _timer = new Timer();
	
	private LinearLayout RegisterBG;
	private LinearLayout Bg7;
	private LinearLayout Bg8;
	private LinearLayout Bg9;
	private LinearLayout Bg10;
	private ImageView Img1;
	private TextView Tv5;
	private TextView Tv6;
	private LinearLayout Bg11;
	private LinearLayout Bg12;
	private LinearLayout Bg13;
	private LinearLayout Bg14;
	private LinearLayout Bg15;
	private LinearLayout Bg16;
	private CheckBox Agree;
	private LinearLayout Register;
	private LinearLayout Bg17;
	private TextView Tv7;
	private EditText Username;
	private EditText Email;
	private EditText Number;
	private EditText Password;
	private EditText ReferCode;
	private TextView Tv8;
	private TextView Tv9;
	
	private ProgressDialog prog;
	private MediaPlayer Play;
	private SharedPreferences Lorlenix;
	private RequestNetwork Lorlenix_Register;
	private RequestNetwork.RequestListener _Lorlenix_Register_request_listener;
	private TimerTask Lorlenix_Timee;
	private OnCompleteListener LorlenixNotice_onCompleteListener;
	
	/**
	 * Holds the outgoing request parameters, and after a reply the map Gson parsed from it, or
	 * null when the reply could not be parsed.
	 */
	private HashMap<String, Object> LorlenixUser = new HashMap<>();
	/**
	 * "Agree" while the terms box is ticked and "Not Allow" otherwise; the Register tap sends only
	 * when it equals "Agree".
	 */
	private String Check = "";
	private HashMap<String, Object> Headers = new HashMap<>();
	private String Lorlenix_Device = "";
	private String Token = "";
	private String FcmId = "";
	/**
	 * One Intent reused for every screen change; setClass is called before each startActivity so
	 * it points at the right target.
	 */
	private Intent sGO = new Intent();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.lorlenix_register);
		initialize(_savedInstanceState);
		// Firebase is set up before initializeLogic() runs, because _FcmDeviceID() there asks
		// Firebase for the instance token.
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		RegisterBG = findViewById(R.id.RegisterBG);
		Bg7 = findViewById(R.id.Bg7);
		Bg8 = findViewById(R.id.Bg8);
		Bg9 = findViewById(R.id.Bg9);
		Bg10 = findViewById(R.id.Bg10);
		Img1 = findViewById(R.id.Img1);
		Tv5 = findViewById(R.id.Tv5);
		Tv6 = findViewById(R.id.Tv6);
		Bg11 = findViewById(R.id.Bg11);
		Bg12 = findViewById(R.id.Bg12);
		Bg13 = findViewById(R.id.Bg13);
		Bg14 = findViewById(R.id.Bg14);
		Bg15 = findViewById(R.id.Bg15);
		Bg16 = findViewById(R.id.Bg16);
		Agree = findViewById(R.id.Agree);
		Register = findViewById(R.id.Register);
		Bg17 = findViewById(R.id.Bg17);
		Tv7 = findViewById(R.id.Tv7);
		Username = findViewById(R.id.Username);
		Email = findViewById(R.id.Email);
		Number = findViewById(R.id.Number);
		Password = findViewById(R.id.Password);
		ReferCode = findViewById(R.id.ReferCode);
		Tv8 = findViewById(R.id.Tv8);
		Tv9 = findViewById(R.id.Tv9);
		// Private preferences read for the base "URL" and written with "FCM", "S_ID" and "Log"
		// after a successful registration.
		Lorlenix = getSharedPreferences("Lorlenix", Activity.MODE_PRIVATE);
		Lorlenix_Register = new RequestNetwork(this);
		
		Img1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				sGO.setClass(getApplicationContext(), LorlenixLoginActivity.class);
				startActivity(sGO);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		Agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
			}
		});
		
		Agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _param1, boolean _isChecked) {
				if (_isChecked) {
					// Purple tint while ticked; the unchecked branch restores the grey set at
					// startup.
					Agree.getButtonDrawable().setColorFilter(Color.parseColor("#674FA3"), PorterDuff.Mode.SRC_IN);
					Check = "Agree";
				}
				else {
					Check = "Not Allow";
					Agree.getButtonDrawable().setColorFilter(Color.parseColor("#49464E"), PorterDuff.Mode.SRC_IN);
				}
				
			}
		});
		
		Register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Fields are checked in order and only the first empty one gets an error mark. A
				// value of only spaces counts as filled, except in Username, where the filter
				// blocks whitespace. Then the agreement box must be ticked.
				if (Username.getText().toString().equals("")) {
					Username.setError("Username is required");
				}
				else {
					if (Email.getText().toString().equals("")) {
						Email.setError("Email is required");
					}
					else {
						if (Number.getText().toString().equals("")) {
							Number.setError("Mobile number is required");
						}
						else {
							if (Password.getText().toString().equals("")) {
								Password.setError("Password is required");
							}
							else if (!Check.equals("Agree")) {
								SketchwareUtil.showMessage(getApplicationContext(), "Please agree to the terms and conditions");
							}
							else {
								// Fresh maps on each tap, so no value from an earlier attempt or
								// reply is carried into the new request.
								Headers = new HashMap<>();
								Headers.put("host-server", "server-host.example");
								LorlenixUser = new HashMap<>();
								LorlenixUser.put("username", Username.getText().toString());
								LorlenixUser.put("email", Email.getText().toString());
								LorlenixUser.put("phone", Number.getText().toString());
								LorlenixUser.put("password", Password.getText().toString());
								LorlenixUser.put("refer_by", ReferCode.getText().toString());
								// Lorlenix_Device is set in initializeLogic() before any tap can
								// happen. FcmId arrives asynchronously, so a very early tap sends
								// it as "".
								LorlenixUser.put("device_id", Lorlenix_Device);
								LorlenixUser.put("user_fcm", FcmId);
								Lorlenix_Register.setHeaders(Headers);
								Lorlenix_Register.setParams(LorlenixUser,0);
								// The target is the stored "URL" value with "/register.php"
								// appended; with no "URL" saved the default "" leaves just
								// "/register.php". The tag "Lorlenix" comes back as _tag but the
								// listener does not read it.
								Lorlenix_Register.startRequestNetwork("POST", Lorlenix.getString("URL", "").concat("/register.php"), "Lorlenix", _Lorlenix_Register_request_listener);
								Headers.clear();
								LorlenixUser.clear();
								// The dialog stays up with no way to cancel it until onResponse or
								// onErrorResponse hides it.
								_Loading(true, "Checking Details");
							}
						}
					}
				}
			}
		});
		
		Tv9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				sGO.setClass(getApplicationContext(), LorlenixLoginActivity.class);
				startActivity(sGO);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		// Built after the Register listener, which is safe because that listener reads this field
		// only when tapped, after initialize() has finished.
		_Lorlenix_Register_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				// Hidden first so the dialog is closed on every reply path, including the early
				// return for a parse failure.
				_Loading(false, "Checking Details");
				// Gson parses the reply into a fresh map that replaces the request map. A reply that
				// is empty or no JSON object gives an error toast. The "status" key must be present,
				// and "session" must be present on success.
				try {
					LorlenixUser = new Gson().fromJson(_response, new TypeToken<HashMap<String, Object>>(){}.getType());
				} catch (JsonSyntaxException e) {
					LorlenixUser = null;
				}
				if (LorlenixUser == null) {
					SketchwareUtil.showMessage(getApplicationContext(), "Server error. Please try again.");
					return;
				}
				if (LorlenixUser.get("status").toString().equals("success")) {
					// On success the notification permission is asked for again if still denied,
					// using request code 1111.
					if (Build.VERSION.SDK_INT >= 23) {if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)== PackageManager.PERMISSION_DENIED) {requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1111);}}
					//FCM
					if (SketchwareUtil.isConnected(getApplicationContext())) {
						// The topic name is the username the server returned. The outcome is not
						// acted on.
						FirebaseMessaging.getInstance().subscribeToTopic(LorlenixUser.get("username").toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> _param1) {
							}
						});
					}
					
					// commit() writes each value synchronously, so the session id is saved before
					// the home screen starts. Each edit() opens its own editor and commits one
					// key.
					Lorlenix.edit().putString("FCM", "true").commit();
					Lorlenix.edit().putString("S_ID", LorlenixUser.get("session").toString()).commit();
					Lorlenix.edit().putString("Log", "ed").commit();
					sGO.setClass(getApplicationContext(), LorlenixHomeActivity.class);
					startActivity(sGO);
					SketchwareUtil.showMessage(getApplicationContext(), "Registration Successful ! Logging In ");
				}
				else {
					// Status strings are matched exactly, case included; any status not listed is
					// shown to the user as the server sent it.
					if (LorlenixUser.get("status").toString().equals("email already used")) {
						SketchwareUtil.showMessage(getApplicationContext(), "Email already exists");
					}
					else {
						if (LorlenixUser.get("status").toString().equals("username already used")) {
							SketchwareUtil.showMessage(getApplicationContext(), "Username Already Exists");
						}
						else {
							if (LorlenixUser.get("status").toString().equals("Device limit reached")) {
								SketchwareUtil.showMessage(getApplicationContext(), "Device Is Already 3 Accounts Registered");
							}
							else {
								if (LorlenixUser.get("status").toString().equals("Invalid phone number")) {
									SketchwareUtil.showMessage(getApplicationContext(), "Invalid phone number");
								}
								else {
									if (LorlenixUser.get("status").toString().equals("Username too short")) {
										SketchwareUtil.showMessage(getApplicationContext(), "Username Minimum 4 Digits");
									}
									else {
										if (LorlenixUser.get("status").toString().equals("Password too short")) {
											SketchwareUtil.showMessage(getApplicationContext(), "Password Minimum 6 Digits");
										}
										else {
											SketchwareUtil.showMessage(getApplicationContext(), LorlenixUser.get("status").toString());
										}
									}
								}
							}
						}
					}
				}
			}
			
			@Override 
			public void onErrorResponse(String _tag, String _message) {
				// A transport failure only hides the dialog and shows a message; the form keeps
				// its values so the user can tap again.
				_Loading(false, "Checking Details");
				SketchwareUtil.showMessage(getApplicationContext(), "Network error. Please try again.");
			}
		};
	}
	
	private void initializeLogic() {
		// Read here once, before any tap can happen, and sent as "device_id" with each request.
		Lorlenix_Device = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// Lets the layout draw under a transparent status bar and asks for dark status bar icons
		// so they show on the light background.
		if (Build.VERSION.SDK_INT >= 21) {
			Window w = LorlenixRegisterActivity.this.getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.TRANSPARENT);
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		// Each input row gets its own drawable with a 15 px corner radius, a 2 px grey stroke and
		// a white fill.
		Bg12.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) {setCornerRadius(a);setStroke(b, c);setColor(d);return this;}}.getIns(15, 2, 0xFF9E9E9E, 0xFFFFFFFF));
		Bg13.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) {setCornerRadius(a);setStroke(b, c);setColor(d);return this;}}.getIns(15, 2, 0xFF9E9E9E, 0xFFFFFFFF));
		Bg14.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) {setCornerRadius(a);setStroke(b, c);setColor(d);return this;}}.getIns(15, 2, 0xFF9E9E9E, 0xFFFFFFFF));
		Bg15.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) {setCornerRadius(a);setStroke(b, c);setColor(d);return this;}}.getIns(15, 2, 0xFF9E9E9E, 0xFFFFFFFF));
		Bg16.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) {setCornerRadius(a);setStroke(b, c);setColor(d);return this;}}.getIns(15, 2, 0xFF9E9E9E, 0xFFFFFFFF));
		GradientDrawable gd = new GradientDrawable();
		// The density is cut to an int, so a density of 2.75 gives 2 and the rounded corners
		// become 60 px.
		int density = (int) getApplicationContext().getResources().getDisplayMetrics().density;
		gd.setColor(0xFFFFFFFF);
		// The eight values are x and y radii for the top-left, top-right, bottom-right and
		// bottom-left corners, so only the top two corners are rounded.
		gd.setCornerRadii(new float[] {30*density,30*density,30*density,30*density, 0*density,0*density,0*density,0*density});
		Bg8.setBackground(gd);
		GradientDrawable shape = new GradientDrawable();
		int radius = (int) getApplicationContext().getResources().getDisplayMetrics().density;
		shape.setColor(0xFFFFFFFF);
		shape.setCornerRadii(new float[] {30*radius,30*radius,30*radius,30*radius, 0*radius,0*radius,0*radius,0*radius});
		// Replaces the drawable set on Bg8 just above with an equal one; this second shape is the
		// one that stays.
		Bg8.setBackground(shape);
		Email.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if (hasFocus)
				{
					// Focus is dropped at once so no keyboard opens, and so a later tap gains
					// focus again and reopens the chooser.
					Email.clearFocus();
					// Lists only accounts of type "com.google"; request code 94 routes the result
					// back in onActivityResult.
					Intent googlePicker = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
					startActivityForResult(googlePicker, 94);
				}
			}
		});
		// Dark pill-shaped background with a grey ripple: radius 360 px and no stroke.
		_RippleRound(Register, "#1E1E1E", "#979797", 360, 0, "#FFFFFF");
		// Spaces cannot be typed or pasted into Username, so a username never contains whitespace.
		_RejectWhitespace(Username);
		// Starts in the unticked look and state, which matches Check until the user taps the box.
		Agree.getButtonDrawable().setColorFilter(Color.parseColor("#49464E"), PorterDuff.Mode.SRC_IN);
		Check = "Not Allow";
		_FcmDeviceID();
		if (Build.VERSION.SDK_INT >= 23) {if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)== PackageManager.PERMISSION_DENIED) {requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1111);}}
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		
		switch (_requestCode) {
			case 94:
			if (_resultCode == Activity.RESULT_OK) {
				// "authAccount" carries the chosen account name. A cancelled chooser gives another
				// result code and leaves the field as it was.
				Email.setText(_data.getStringExtra("authAccount"));
			}
			break;
			default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer's thread when the screen is destroyed.
		_timer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the login screen with a fade instead of calling super, so the default back
		// handling does not run.
		sGO.setClass(getApplicationContext(), LorlenixLoginActivity.class);
		startActivity(sGO);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	
	public void _RippleRound(final View _view, final String _focus, final String _pressed, final double _round, final double _stroke, final String _strokeclr) {
		// Builds a filled shape with _round as corner radius and a _stroke-wide border, then wraps
		// it in a RippleDrawable whose one empty state set matches every state, so _pressed is the
		// ripple color. The stroke color has any "#" stripped and one added back, so "FFFFFF" and
		// "#FFFFFF" both parse.
		android.graphics.drawable.GradientDrawable shape =new android.graphics.drawable.GradientDrawable();shape.setColor(Color.parseColor(_focus));shape.setCornerRadius((float)_round);shape.setStroke((int)_stroke,Color.parseColor("#"+_strokeclr.replace("#", "")));android.graphics.drawable.RippleDrawable ripple=new android.graphics.drawable.RippleDrawable(new android.content.res.ColorStateList(new int[][]{new int[]{}},new int[]{ Color.parseColor(_pressed)} ), shape, null);_view.setBackground(ripple);
	}
	
	
	public void _Loading(final boolean _visible, final String _text) {
		if (_visible) {
			{
				// The dialog is made once and reused; later calls only change the message and show
				// it again.
				if (prog == null) {
					prog = new ProgressDialog(this);
					prog.setMax(100);
					prog.setIndeterminate(true);
					prog.setCancelable(false);
					prog.setCanceledOnTouchOutside(false);
				}
				prog.setMessage(_text);
				prog.show();
				// Looks up the platform's "progress" view id to tint the spinner. If it is not
				// found, findViewById gives null and the tint is skipped, and any exception is
				// ignored so the dialog still shows.
				try { int progressId = this.getResources().getIdentifier("progress", "id", "android"); 
							ProgressBar progressBar = prog.findViewById(progressId); 
							if (progressBar != null) {
								progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#147368"), PorterDuff.Mode.SRC_IN);
							}
					 }catch(Exception e){} 
				
			}
		}
		else {
			// Hiding before the dialog was ever created does nothing.
			if (prog != null) {
				prog.dismiss();
			}
		}
	}
	
	
	// Rejects any input that contains whitespace
	public void _RejectWhitespace(final TextView _textview) {
		// Returning "" drops the whole inserted chunk when any character in it is whitespace, so
		// pasting "ab c" inserts nothing; returning null keeps the input as typed. setFilters
		// replaces any filters the view had.
		InputFilter SPACE_FILTER = new InputFilter() {   @Override public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {   for (int index = start; index < end; index++) {  if (Character.isWhitespace(source.charAt(index))) {  return ""; } }  return null;  } };  _textview.setFilters(new InputFilter[] { SPACE_FILTER }); 
	}
	
	
	public void _FcmDeviceID() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				// Only a successful fetch sets FcmId; on failure it stays "".
				if (task.isSuccessful()) {
					FcmId = task.getResult().getToken();
				}
			}
		});
	}
	
}
