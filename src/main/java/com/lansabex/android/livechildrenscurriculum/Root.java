/*
 * Runs the sign-in flow before the main screen. It shows a splash, then restores saved credentials
 * from an app-private properties file. If remember-me was saved with all three values present, it
 * logs in automatically; otherwise it shows a login form. A login posts the credentials as XML to
 * the auth service on a worker thread and parses the reply with SAX. The results are copied onto
 * MainApplication and Main is started through a Handler. When Main returns, onResume uses
 * mainWasLoaded and the application's logout and exception state to choose between showing the
 * form again and finishing.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonService;
import com.lansabex.android.livechildrenscurriculum.messages.MessageService;
import com.lansabex.android.livechildrenscurriculum.news.NewsService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Root extends Activity {
	
	private static final String AUTH_URL = "https://secure.portal.example/user_session.xml";
	/**
	 * Name of the app-private file that loadProps reads and storeProps rewrites in full with the
	 * four keys below.
	 */
	private static final String PROPS_FILE_NAME = "props.properties";
	private static final String P_REMEMBER_ME = "RememberMe";
	private static final String P_USER_ID = "UserId";
	private static final String P_PASS = "Password";
	private static final String P_EMAIL = "Email";
	
	/**
	 * The last used login values. They come from the properties file or from the form, and
	 * storeProps writes them back. After loadProps finds no file they are null until a login or
	 * the logout path sets them.
	 */
	private String loginUserId;
	private String loginPassword;
	private String loginEmail;
	private boolean rememberMe;
	private LinearLayout rootLayout;
	private View loginView;
	private AlertDialog loginFailureDialog;
	/**
	 * Set to true just before Main is started, and reset by showLogin. onResume uses it to tell a
	 * return from Main apart from a fresh start.
	 */
	private boolean mainWasLoaded;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// rootLayout holds the splash first, and showLogin later swaps the login form into it.
		// onDestroy nulls it, and loadMain treats that as the sign that the activity is gone.
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		rootLayout.addView(getLayoutInflater().inflate(R.layout.splash, null), params);
		
		setContentView(rootLayout);
		CookieSyncManager.createInstance(this);
	}
	
	/**
	 * Filled either by the 422 branch or by the SAX handler. A non-null errorText marks the
	 * attempt as failed, whatever the other fields hold.
	 */
	private static class LoginResult {
		public String errorText;
		public String email;
		public String firstName;
		public String lastName;
		public String feedKey;
		public String loginId;
	}
	
	/**
	 * Called from the form with the clicked view. It blanks the stored credentials and remember-me
	 * and writes them out before the attempt. A failed or abandoned login therefore leaves no
	 * saved password, and storage errors are ignored.
	 */
	public void performLogin(@SuppressWarnings("unused") View callingView) {
		loginUserId = "";
		loginEmail = "";
		loginPassword = "";
		rememberMe = false;
		try {storeProps();} catch (Exception ex) {}
		doLogin(true);
	}
	
	/**
	 * launchedByUser true reads the credentials from the form, and false reuses the stored fields
	 * for an automatic login. While the attempt runs, rememberMe is false, so an onPause in that
	 * window persists false. Success or a failed automatic login puts it back.
	 */
	private void doLogin(final boolean launchedByUser) {
		((MainApplication)getApplication()).resetData();
		// Demo mode skips the network and opens Main at once.
		if(((MainApplication)getApplication()).isDemoMode()) {
			loadMain(new Handler());
		} else {
			// Created on the calling thread, so the dialogs and activity start that the worker
			// posts run on that thread.
			final Handler handler = new Handler();
			final boolean originalRememberMe = rememberMe;
			rememberMe = false;
			
			try {
				final ProgressDialog workingProgressDialog = new ProgressDialog(this);
				workingProgressDialog.setMessage("authenticating...");
				workingProgressDialog.setCancelable(false);
				workingProgressDialog.setIndeterminate(false);
				workingProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
				workingProgressDialog.show();
				
				// Network I/O and parsing run here, off the thread that called doLogin.
				new Thread() {
					public void run() {
						String userId = null;
						String email = null;
						OutputStream out = null;
						BufferedInputStream in = null;
						
						try {
							userId = launchedByUser ? ((EditText)loginView.findViewById(R.id.login_user_id)).getText().toString() : loginUserId;
							String password = launchedByUser ? ((EditText)loginView.findViewById(R.id.login_password)).getText().toString() : loginPassword;
							email = launchedByUser ? ((EditText)loginView.findViewById(R.id.login_email)).getText().toString() : loginEmail;
							
							URL serviceUrl = new URL(AUTH_URL);
							HttpURLConnection conn = (HttpURLConnection)serviceUrl.openConnection();
							conn.setDoInput(true);
							conn.setDoOutput(true);
							conn.setUseCaches(false);
							conn.setRequestMethod("POST");
							// The request body is written after connect. Each value goes through
							// Strings.xmlifyContent before it is placed in the XML, giving
							// <user_session><email>…</email><password>…</password><account><login>…</login></account></user_session>.
							conn.connect();
							
							out = conn.getOutputStream();
							StringBuilder xml = new StringBuilder();
							xml.append("<?xml version=\"1.0\"?><user_session><email>");
							xml.append(Strings.xmlifyContent(email));
							xml.append("</email><password>");
							xml.append(Strings.xmlifyContent(password));
							xml.append("</password><account><login>");
							xml.append(Strings.xmlifyContent(userId));
							xml.append("</login></account></user_session>");
							
							out.write(xml.toString().getBytes("UTF-8"));
							out.flush();
							out.close();
							// Nulled so the finally block does not close the stream a second time.
							out = null;
							
							final LoginResult result = new LoginResult();
							
							// 422 (Unprocessable Entity): the server rejected the credentials
							if(conn.getResponseCode() == 422) {
								result.errorText = "Invalid credentials.";
							} else {
								in = new BufferedInputStream(conn.getInputStream(), 8192);
								SAXParserFactory spf = SAXParserFactory.newInstance();
								spf.setNamespaceAware(true);
								SAXParser sp = spf.newSAXParser();
								XMLReader xr = sp.getXMLReader();
								// Flag-driven parser. startElement raises the flag for a known
								// element, characters collects text only while a leaf flag is up,
								// and endElement stores the text and clears the flag. Leaves other
								// than error count only inside <user>, and name counts only inside
								// <user><account>. For example,
								// <user><account><name>abc</name></account></user> sets loginId to
								// "abc".
								xr.setContentHandler(new DefaultHandler() {
									private boolean inError;
									private boolean inLoginName;
									private boolean inLastName;
									private boolean inFirstName;
									private boolean inEmail;
									private boolean inUser;
									private boolean inAccount;
									private boolean inFeedKey;
									
									StringBuilder content = new StringBuilder();
									
									@Override
									public void characters(char[] ch, int start, int length) throws SAXException {
										// inUser and inAccount alone do not collect, so whitespace
										// between container elements never reaches the buffer.
										if(inError || inLoginName || inLastName || inFirstName || inEmail || inFeedKey) {
											content.append(String.valueOf(ch, start, length));
										}
									}
									
									@Override
									public void endElement(String uri, String localName, String qName) throws SAXException {
										if("error".equals(localName)) {
											inError = false;
											result.errorText = content.toString();
										} else if("user".equals(localName)) {
											inUser = false;
										} else if(inUser && "email".equals(localName)) {
											inEmail = false;
											result.email = content.toString();
										} else if(inUser && "feed-key".equals(localName)) {
											inFeedKey = false;
											result.feedKey = content.toString();
										} else if(inUser && "first-name".equals(localName)) {
											inFirstName = false;
											result.firstName = content.toString();
										} else if(inUser && "last-name".equals(localName)) {
											inLastName = false;
											result.lastName = content.toString();
										} else if(inUser && "account".equals(localName)) {
											inAccount = false;
										} else if(inUser && inAccount && "name".equals(localName)) {
											inLoginName = false;
											result.loginId = content.toString();
										}
										// Cleared after every end tag, so text from one element
										// never carries into the next.
										content.setLength(0);
									}
									
									@Override
									public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
										if("error".equals(localName)) {
											inError = true;
										} else if("user".equals(localName)) {
											inUser = true;
										} else if(inUser && "email".equals(localName)) {
											inEmail = true;
										} else if(inUser && "feed-key".equals(localName)) {
											inFeedKey = true;
										} else if(inUser && "first-name".equals(localName)) {
											inFirstName = true;
										} else if(inUser && "last-name".equals(localName)) {
											inLastName = true;
										} else if(inUser && "account".equals(localName)) {
											inAccount = true;
										} else if(inUser && inAccount && "name".equals(localName)) {
											inLoginName = true;
										}
									}
								});
								xr.parse(new InputSource(in));
							}
							
							// On rejection, the email and user id are kept so the form can be
							// refilled. The password is not kept.
							if(result.errorText != null) {
								loginEmail = email;
								loginUserId = userId;
								showLoginFailureDialog(handler, result.errorText, null);
							} else {
								MainApplication app = (MainApplication)getApplication();
								// The returned feed-key becomes the application's auth key.
								app.setAuthKey(result.feedKey);
								app.setEmail(result.email);
								app.setFirstName(result.firstName);
								app.setLastName(result.lastName);
								app.setLoginId(result.loginId);
								loginEmail = email;
								loginPassword = password;
								loginUserId = userId;
								
								// Only a login from the form reads the checkbox and saves. An
								// automatic login keeps the saved flag unchanged.
								if(launchedByUser) {
									CheckBox cbRememberMe = (CheckBox)loginView.findViewById(R.id.checkBoxRememberMe);
									rememberMe = cbRememberMe.isChecked();
									try {storeProps();} catch (Exception ex) {}
								} else {
									rememberMe = originalRememberMe;
								}
								
								loadMain(handler);
							}
						} catch (Exception ex) {
							// An automatic login that throws still opens Main with the earlier
							// flag. A login from the form shows an error dialog instead.
							if(!launchedByUser) {
								rememberMe = originalRememberMe;
								loadMain(handler);
							} else {
								loginEmail = email;
								loginUserId = userId;
								showLoginFailureDialog(handler, "Authentication failure.  Please try again later.", ex);
							}
						} finally {
							// The finally block runs on every path. It dismisses the progress
							// dialog and closes any stream left open.
							workingProgressDialog.dismiss();
							if(out != null) try {out.close();} catch(Exception ex) {}
							if(in != null) try {in.close();} catch(Exception ex) {}
						}
					}
				}.start();
			} catch (Exception ex) {
				// Covers failures while building the progress dialog or starting the thread.
				showLoginFailureDialog(handler, "An error has occurred. Please try again later.", ex);
			}
		}
	}
	
	/**
	 * Logs the error, then builds the dialog on the handler's thread. It is kept in
	 * loginFailureDialog so that either button can dismiss it. "Try Again" rebuilds the form, and
	 * "Exit" finishes the activity.
	 */
	private void showLoginFailureDialog(final Handler handler, final String text, final Exception ex) {
		Log.e(Root.class.getName(), text, ex);
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Root.this);
				builder.setMessage(text);
				builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
						if(loginFailureDialog != null) {
							loginFailureDialog.dismiss();
						}
						showLogin();
					}
				});
				builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
						if(loginFailureDialog != null) {
							loginFailureDialog.dismiss();
						}
						finish();
					}
				});
				loginFailureDialog = builder.create();
				loginFailureDialog.show();
			}
		});
	}

	/**
	 * Replaces whatever rootLayout shows with a fresh login form. loginView is reassigned, and
	 * doLogin later reads its fields from this form. The user id, email and checkbox are refilled,
	 * but the password is not.
	 */
	private void showLogin() {
		mainWasLoaded = false;
		rootLayout.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		rootLayout.addView(loginView = getLayoutInflater().inflate(R.layout.login, null), params);
		((TextView)loginView.findViewById(R.id.login_user_id)).setText(loginUserId);
		((TextView)loginView.findViewById(R.id.login_email)).setText(loginEmail);
		((CheckBox)loginView.findViewById(R.id.checkBoxRememberMe)).setChecked(rememberMe);
		// Touching the form hides the soft keyboard. Returning false lets the touch continue to
		// the views beneath.
		loginView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(@SuppressWarnings("unused") View touchedView, @SuppressWarnings("unused") MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loginView.getWindowToken(), 0);
				return false;
			}
		});
		final TextView forgotLink = (TextView)loginView.findViewById(R.id.textViewForgetPasswordLink);
		final String forgotText = "forgot password?";
		SpannableString forgotSpan = new SpannableString(forgotText);
		// The span covers the whole text, so the entire label is one link. LinkMovementMethod
		// makes it respond to taps.
		forgotSpan.setSpan(new URLSpan("http://www.portal.example/password_resets/new"), 0, forgotText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		forgotLink.append(forgotSpan);
		forgotLink.setMovementMethod(LinkMovementMethod.getInstance());
		forgotLink.setLinkTextColor(Color.rgb(170, 0, 0));
		final TextView newAccountLink1 = (TextView)loginView.findViewById(R.id.textViewNewAccount1);
		final String newAccount1Text = "Don't have an account?"; 
		SpannableString newAccountSpan1 = new SpannableString(newAccount1Text);
		newAccountSpan1.setSpan(new URLSpan("http://publisher.example/childrens-ministry/sunday-school/live"), 0, newAccount1Text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		newAccountLink1.append(newAccountSpan1);
		newAccountLink1.setMovementMethod(LinkMovementMethod.getInstance());
		newAccountLink1.setLinkTextColor(Color.WHITE);
		final TextView newAccountLink2 = (TextView)loginView.findViewById(R.id.textViewNewAccount2);
		final String newAccount2Text = "Request a FREE trial!"; 
		SpannableString newAccountSpan2 = new SpannableString(newAccount2Text);
		newAccountSpan2.setSpan(new URLSpan("http://publisher.example/childrens-ministry/sunday-school/live"), 0, newAccount2Text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		newAccountLink2.append(newAccountSpan2);
		newAccountLink2.setMovementMethod(LinkMovementMethod.getInstance());
		newAccountLink2.setLinkTextColor(Color.WHITE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// If saving fails, the auth key is cleared on the application.
		try {storeProps();} catch (Exception ex) {((MainApplication)getApplication()).setAuthKey(null);}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This branch runs only after Main has been started from here.
		if(mainWasLoaded) {
			// On logout, the stored credentials and remember-me are wiped and saved, and the three
			// service caches are cleared. The logout flag is then reset so the next resume does
			// not repeat this.
			if(((MainApplication)getApplication()).isLoggedOut()) {
				rememberMe = false;
				loginEmail = "";
				loginUserId = "";
				loginPassword = "";
				try {storeProps();} catch (Exception ex) {Log.e(Root.class.getName(), "storage problem");}
				new LessonService(this).clearCache();
				new MessageService(this).clearCache();
				new NewsService(this).clearCache();
				((MainApplication)getApplication()).setLoggedOut(false);
				showLogin();
			} else if(((MainApplication)getApplication()).getMainException() != null) {
				((MainApplication)getApplication()).setLoggedOut(false);
				// Main ended with an exception. The caches and exception are cleared and the form
				// is shown, but the saved credentials are left as they are.
				new LessonService(this).clearCache();
				new MessageService(this).clearCache();
				new NewsService(this).clearCache();
				((MainApplication)getApplication()).setMainException(null);
				showLogin();
			} else {
				// Main closed normally, so this activity closes too.
				finish();
			}
		} else {
			try {
				loadProps();
				// The null checks cover a missing file or missing keys. For example, with
				// RememberMe=true but no Password key, loginPassword is null and the form is
				// shown.
				if(rememberMe && loginUserId != null && loginPassword != null && loginEmail != null) {
					doLogin(false);
				} else {
					showLogin();
				}
			} catch (Exception ex) {
				showLoginFailureDialog(new Handler(), "An error has occurred.  Please try again later.", ex);
			}
		}
	}
	
	/**
	 * A missing file counts as a first run: application data is reset and every field is nulled.
	 * Any other IOException propagates to onResume, which shows the error dialog.
	 */
	private void loadProps() throws IOException {
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = openFileInput(PROPS_FILE_NAME);
			props.load(in);
			// Only "true", in any letter case, turns remember-me on. A missing key leaves it
			// false.
			rememberMe = "true".equalsIgnoreCase(props.getProperty(P_REMEMBER_ME));
			loginUserId = props.getProperty(P_USER_ID);
			loginPassword = props.getProperty(P_PASS);
			loginEmail = props.getProperty(P_EMAIL);
		} catch (FileNotFoundException ex) {
			((MainApplication)getApplication()).resetData();
			rememberMe = false;
			loginEmail = null;
			loginUserId = null;
			loginPassword = null;
		} finally {
			if(in != null) try {in.close();} catch(Exception ex) {}
		}
	}
	
	/**
	 * Every login field must be non-null here. Properties rejects null values with a
	 * NullPointerException, which each caller catches.
	 */
	private void storeProps() throws IOException {
		Properties props = new Properties();
		props.setProperty(P_REMEMBER_ME, rememberMe ? "true" : "false");
		props.setProperty(P_USER_ID, loginUserId);
		props.setProperty(P_PASS, loginPassword);
		props.setProperty(P_EMAIL, loginEmail);
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any previous contents of the file.
			out = openFileOutput(PROPS_FILE_NAME, Context.MODE_PRIVATE);
			props.store(out, null);
		} finally {
			if(out != null) try {out.close();} catch(Exception ex) {}
		}
	}
	
	/**
	 * Posts the start of Main to the handler's thread and does nothing once onDestroy has nulled
	 * rootLayout. mainWasLoaded is set in the same step as startActivity.
	 */
	private void loadMain(Handler handler) {
		if(rootLayout != null) {
			try {
				handler.post(new Runnable() {
					public void run() {
						mainWasLoaded = true;
						startActivity(new Intent(Root.this, Main.class));
					}
				});
			} catch (Exception ex) {
				Log.e(getClass().getName(), "error", ex);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		rootLayout = null;
	}
	
}
