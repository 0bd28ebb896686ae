/*
 * Lets the user enter a user name, password and server address, posts them to the server's login
 * endpoint on a background task, and on success stores the returned session key, the overview
 * address and the entered credentials before returning to the main screen. onCreate finds the
 * views, fills them from persistent storage and wires the buttons. Sign in runs attemptLogin,
 * which validates the form and starts UserLoginTask. The task reports its outcome through the
 * shared fields cErrorIndex and cErrorMessage and its own cResponse. onPostExecute then either
 * commits the session or marks the failing field, unless cCancelRequest was raised while the
 * request ran.
 */
package com.example.mobilealarm1.gui.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.communication.GetFromServer;
import com.example.mobilealarm1.communication.Parameters;
import com.example.mobilealarm1.communication.sax.logIn.EventXMLHandler;
import com.example.mobilealarm1.communication.sax.logIn.Response;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class SettingsLogin extends Activity implements iSettings {

	// *****************************************************************************************************
	// Global vari... 
	// *****************************************************************************************************
	
	private Context cContext;
	/**
	 * Raised by the Cancel button and cleared by Sign in. The request still runs to the end, but
	 * while this is set onPostExecute neither stores the session nor shows an error.
	 */
	private Boolean cCancelRequest = false;
	/**
	 * Message placed on whichever field cErrorIndex selects when a login fails.
	 */
	private String cErrorMessage;
	
	// UI references.
	private EditText cUserNameView;
	private EditText cPasswordView;
	private EditText cServerAddressView;
	private View cLoginFormView;
	private Button cSignIn;
	private View cLoginStatusView;
	private TextView cLoginStatusMessageView;
	private Button cLoginStatusCancel;
	
	/**
	 * Non-null while a login is in flight, so attemptLogin ignores further taps until
	 * onPostExecute or onCancelled resets it.
	 */
	private UserLoginTask cAuthTask = null;
	/**
	 * Chooses where a failure is shown. 1 covers HTTP, connection and parsing errors and goes on
	 * the server field; 2 is a refusal reported by the server and goes on the password field; any
	 * other value shows nothing.
	 */
	private Integer cErrorIndex = 0;
	
	
	// *****************************************************************************************************
	// Activity methods
	// *****************************************************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_login);
		
		this.cContext = this;
		
		// Views must be looked up first, because updateFormObjectsStatus and the listeners
		// dereference them.
		init();
		updateFormObjectsStatus();
		setFormObjectsListeners();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.settings_general, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean mResult;
		
		Intent mIntent;

		mIntent = StaticMethods.menuSelector_Settings(this, item);
		// A menu item that maps to another settings screen replaces this one rather than stacking
		// on it; items with no target fall through to the default handling.
		if (mIntent != null) {

			startActivityForResult(mIntent, 0);
			this.finish();

			mResult = true;
		} else {
			mResult = super.onOptionsItemSelected(item);
		}
		
		return mResult;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back opens the main screen and closes this one, then still passes the key on to the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent mIntent;
	    	mIntent = new Intent(this, MainActivity.class);
	    	startActivityForResult(mIntent,0);
	    	this.finish();
	    }
	    return super.onKeyDown(keyCode, event); 
	}
	
	
	// *****************************************************************************************************
	// iSetting methods
	// ***************************************************************************************************** 
	
	@Override
	public void init() {
		this.cUserNameView = (EditText) this.findViewById(R.id.Settings_Login_UserName_EditText);
		this.cPasswordView = (EditText) this.findViewById(R.id.Settings_Login_Password_EditText);
		this.cServerAddressView = (EditText) this.findViewById(R.id.Settings_Login_ServerAdress_EditText);
		this.cLoginFormView = this.findViewById(R.id.Settings_Login_LoginForm_ScrollView);
		this.cSignIn = (Button) this.findViewById(R.id.Settings_Login_SignIn_Button);
		this.cLoginStatusView = this.findViewById(R.id.Settings_Login_LoginStatus_LinearLayout);
		this.cLoginStatusMessageView = (TextView) this.findViewById(R.id.Settings_Login_Status_Message_TextView);
		this.cLoginStatusCancel = (Button) this.findViewById(R.id.Settings_Login_Cancel_Button);		
	}
	

	@Override
	public void updateFormObjectsStatus() {

		this.cUserNameView.setText((String) PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String));
		// The stored password is not copied into the field; the hint only signals that one exists,
		// so an untouched field is posted as an empty password.
		this.cPasswordView.setHint("**********");
		this.cServerAddressView.setText((String) PersistentData.get(ePersistentDataKey.Settings_Login_ServerAddress, ePersistentDataType.String));
	}	

	@Override
	public void setFormObjectsListeners() {
		this.cSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				cCancelRequest = false;
				attemptLogin();				
			}
		});
		
		this.cLoginStatusCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cCancelRequest = true;		
			}
		});
	}
	
	// *****************************************************************************************************
	// Local methods
	// *****************************************************************************************************
	void setPasswordError(String errorText) {
		// Joins the localized error label and the message with a colon, and moves focus to the
		// field so the error popup is shown.
		this.cPasswordView.setError(this.getString(R.string.error) + ":" + errorText);
		this.cPasswordView.requestFocus();
	}
	
	void setServerError(String errorText) {
		this.cServerAddressView.setError(this.getString(R.string.error) + ":" + errorText);
		this.cServerAddressView.requestFocus();
	}
	
	private Boolean isValidUserName(String userName) {

		Boolean mResult;

		// TextUtils.isEmpty treats both null and "" as empty, so any non-empty name passes,
		// including one made only of spaces.
		if (TextUtils.isEmpty(userName)) {
			mResult = false;
		} else {
			mResult = true;
		}
		return mResult;
	}
	
	private Boolean isValidPassword(String password) {
		
		Boolean mResult;
		
		// Any password is accepted, including an empty one.
		mResult = true;
		
		return mResult;
	}
	
	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {

		Boolean mCancel;
		View mFocusView;
		
		if (cAuthTask == null) {

			// Reset errors.
			this.cUserNameView.setError(null);
			this.cPasswordView.setError(null);
			this.cServerAddressView.setError(null);
	
			mCancel = false;
			mFocusView = null;
	
			// Check for a valid user name.
			if (!isValidUserName(this.cUserNameView.getText().toString())) {
				this.cUserNameView.setError(getString(R.string.error_field_required));
				mFocusView = this.cUserNameView;
				mCancel = true;
			}
	
			// Check for a valid password.
			if (!isValidPassword(this.cPasswordView.getText().toString())) {
				this.cPasswordView.setError(getString(R.string.error_field_required));
				mFocusView = this.cPasswordView;
				mCancel = true;
			}		
	
			if (mCancel) {

				// There was an error; don't attempt login and focus the first
				// form field with an error.
				mFocusView.requestFocus();
				
			} else {
				
				// Show a progress spinner, and kick off a background task to
				// perform the user login attempt.
				this.cLoginStatusMessageView.setText(R.string.login_progress_signing_in);
				// The progress view replaces the form before the task starts; onPostExecute or
				// onCancelled swaps them back.
				showProgress(true);
				cAuthTask = new UserLoginTask();
				cAuthTask.execute((Void) null);
			}		
		}
	}
	
	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			
			int shortAnimTime;
			
			shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible before their alpha animates, so the one fading out is
			// still drawn during the fade and is set GONE only in its end listener. With show true
			// the status view fades to 1 while the form fades to 0 and then disappears.
			this.cLoginStatusView.setVisibility(View.VISIBLE);
			this.cLoginStatusView.animate().setDuration(shortAnimTime)
			.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					cLoginStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
				}
			});

			this.cLoginFormView.setVisibility(View.VISIBLE);
			this.cLoginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						
				@Override
				public void onAnimationEnd(Animator animation) {
					cLoginFormView.setVisibility(show ? View.GONE: View.VISIBLE);
				}
			});
			
		} else {
			
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			this.cLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			this.cLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}	
	
	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask  extends AsyncTask<Void, String, Boolean> {
		
		/**
		 * Parsed login reply. It is set only when the server answers 200, and onPostExecute reads
		 * the session key and overview address from it.
		 */
		Response cResponse = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean mBooResult;

			try {
				
				HttpClient httpclient;
				HttpPost httppost;
				List<NameValuePair> nameValuePairs;
				HttpResponse response;
							
			    httpclient = new DefaultHttpClient();
			    // Only the connection timeout is bounded by Parameters.TIMEOUT_TIME; reading the
			    // reply keeps the client's default.
			    httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Parameters.TIMEOUT_TIME); 
			    // An address containing a colon is taken to carry its own port. Otherwise :8080 is
			    // inserted before /MobileAlarmLogin. onPostExecute stores the address using the
			    // same rule.
			    if(cServerAddressView.getEditableText().toString().contains(":")){
			    	httppost = new HttpPost("http://" + cServerAddressView.getEditableText().toString() + "/MobileAlarmLogin");
			    }
			    else {
			    	httppost = new HttpPost("http://"+ cServerAddressView.getEditableText().toString() + ":8080" + "/MobileAlarmLogin");
			    }
			    // Add your data
			    nameValuePairs = new ArrayList<NameValuePair>();
			    nameValuePairs.add(new BasicNameValuePair("userName", cUserNameView.getEditableText().toString()));
			    nameValuePairs.add(new BasicNameValuePair("password", cPasswordView.getEditableText().toString()));
			    // Credentials are sent as a form-encoded body with the fields userName and
			    // password.
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    response = httpclient.execute(httppost);
				
				if(response.getStatusLine().getStatusCode() == 200){

		    		ByteArrayOutputStream out;
		    		out = new ByteArrayOutputStream();

		    		// The whole body is buffered, then turned into a string with the platform
		    		// default charset before the SAX handler parses it.
		    		response.getEntity().writeTo(out);
		    		out.close();
		    		
		    		// parse xml
					EventXMLHandler myXMLHandler = new EventXMLHandler();
					GetFromServer.parseReply(out.toString(), myXMLHandler);
					cResponse = myXMLHandler.getResponse();
		    		// A 200 reply can still be a refusal: getLogin false records error 2 together
		    		// with the server's message.
		    		if (cResponse.getLogin()){

			    		// The key is taken in onPostExecute, unless the sign-in was cancelled
			    		mBooResult = true;
		    		} else{
		    	    	cErrorIndex = 2;
		    	    	cErrorMessage = cResponse.getMessage();
		    	    	mBooResult = false;
		    		}
				}else{
	    	    	cErrorIndex = 1;
			    	if(cResponse != null){
		    			cErrorMessage = cResponse.getMessage();
			    	} else {
			    		cErrorMessage = response.getStatusLine().getReasonPhrase();
			    	}
					// A non-200 reply is logged with its reason phrase, and its body stream is
					// closed because it is never read.
					MainActivity.getDatabaseLog().add(eLogType.Exception, response.getStatusLine().getReasonPhrase(), false, null);
					response.getEntity().getContent().close();
					mBooResult = false;
				}
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Any exception while connecting, posting or parsing ends here; it is logged and
				// reported on the server field as error 1.
				MainActivity.getDatabaseLog().add(eLogType.Exception, "Settings LogIn" + e.getMessage(), false, null);
    	    	cErrorIndex = 1;
    	    	cErrorMessage = e.getMessage();
    	    	mBooResult = false;
			}
			
			return mBooResult;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			String mServerAddress;
			
			// Cleared first, so a new attempt can start whatever the outcome.
			cAuthTask = null;
			showProgress(false);

			if (success && !cCancelRequest) {
				
				// The sync service is stopped before both event databases are emptied and its
				// latest-historical marker is reset to 0. Later syncing therefore starts from an
				// empty store for the new session.
				SrvUpdateDatabase_Sync.stop();
				PersistentData.set(ePersistentDataKey.Settings_Login_UserKey, cResponse.getUserSessionKey());
				PersistentData.set(ePersistentDataKey.Settings_Login_HTML5_Address, cResponse.getOverviewAddress());
				MainActivity.getDatabaseEvents(eDss.CURRENT).deleteAll();
				MainActivity.getDatabaseEvents(eDss.HISTORICAL).deleteAll();
				SrvUpdateDatabase_Sync.cLatestHistoricalEvent = 0L;
				PersistentData.set(ePersistentDataKey.Settings_Login_UserName, cUserNameView.getText().toString());
				PersistentData.set(ePersistentDataKey.Settings_Login_Password, cPasswordView.getText().toString());
				
				// Stored with the same port rule as the request: an entry without a colon is saved
				// with :8080 appended.
				mServerAddress = cServerAddressView.getText().toString();
				if (!mServerAddress.contains(":")) {
					mServerAddress += ":8080";
				}
				PersistentData.set(ePersistentDataKey.Settings_Login_ServerAddress, mServerAddress);
				
				// This screen closes and the main screen opens with the new session in place.
				SettingsLogin.this.finish();	
				Intent mIntent = new Intent(cContext, MainActivity.class);
				startActivityForResult(mIntent,0);
				
			} else if (!cCancelRequest) {
				
				// Reached only when the login failed and was not cancelled. Error 1 marks the
				// server field and 2 marks the password field.
				switch (cErrorIndex) {
				case 1:
					setServerError(cErrorMessage);
					break;
				case 2:
					setPasswordError(cErrorMessage);
					break;
				default:
					break;
				}
				
			}
		}

		@Override
		protected void onCancelled() {

			// Same reset as onPostExecute, so the form comes back and a new login can start.
			cAuthTask = null;
			showProgress(false);
		}
		
		@Override
	    protected void onProgressUpdate(String... values) {
			// Shows the first published string in the status line.
			cLoginStatusMessageView.setText(values[0]);
		}
	}
}
