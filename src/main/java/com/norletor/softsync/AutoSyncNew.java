/*
 * Screen for creating or editing one sync task, chosen by the intent extras "syncModify" and
 * "syncMode". onCreate shows the server and login fields only for mode 0; for modes 1 and 10 it
 * hides them and starts a QuotaTask that reports back through uiHandler. It then opens
 * TaskDatabase and, when editing, fills the form from the stored task. The Save menu item runs
 * validateAndSave, which checks the form and then calls saveTask to insert or update the task.
 * validateInput fills the shared remoteHost, remotePort, loginName and loginPwd fields, and
 * saveTask reads them. Local folders come back from AutoSyncFile through onActivityResult with
 * request code 1.
 */
package com.norletor.softsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.apdatacable.WifiApHelper;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.HelpWebView;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;
import com.common.util.DeviceUtils;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;
import java.util.ArrayList;

public class AutoSyncNew extends SherlockActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Form widgets, looked up in onCreate after setContentView; they are null before that.
	 */
	private EditText remoteAddrEditText;
	private EditText remotePortEditText;
	private EditText loginPwdEditText;
	private EditText loginNameEditText;
	private TextView localFolderText;
	// main scroll view
	private ScrollView scrollView;

	/**
	 * Filled by validateInput from the form; for modes 1 and 10 saveTask replaces remoteHost with
	 * a fixed URL before storing it.
	 */
	String remoteHost;
	String loginName;
	String loginPwd;
	private String taskName;

	/**
	 * Read from the "syncMode" extra: 0 is the server form, and 1 and 10 hide the server fields.
	 * For any other value, saveTask stores mode 0 but validateAndSave skips validateInput.
	 */
	private int syncMode = 0;
	// edit sync task flag
	private int modifyFlag = 0;
	// edit sync task Id
	private int modifyTaskId = -1;
	private Spinner optionSpinner;

	FTPClient ftpClient;
	/**
	 * Default FTP port; validateInput puts it back to 21 whenever the port field is left empty.
	 */
	int remotePort = 21;

	boolean loadingFlag = false;
	/**
	 * While true, startConnectionTest only shows a toast, so two connection tests never run at
	 * once.
	 */
	boolean connectingFlag = false;

	// 数据库
	private TaskDatabase taskDatabase = null;

	/**
	 * Chosen local folder paths, set by loadTask or onActivityResult; validateAndSave rejects
	 * saving while this is null or empty.
	 */
	private ArrayList localDirs = null;

	private AuthInfo baiduAccount;

	/**
	 * Passed to every QuotaTask started here, so results arrive on the UI thread.
	 */
	Handler uiHandler = new AutoSyncNewHandler(this);

	/**
	 * Fills the form from a stored task. A port of 21 leaves the port field empty, so
	 * validateInput falls back to 21 on the next save.
	 */
	private void loadTask(int taskId) {
		SyncTask task = taskDatabase.getTask(taskId);
		EditText taskNameTxt = (EditText) findViewById(R.id.taskNameEditTxt);
		taskNameTxt.setText(task.getTaskName());
		remoteAddrEditText.setText(task.getRemoteAddr());
		if (task.getRemotePort() != 21) {
			remotePortEditText.setText("" + task.getRemotePort());
		}
		loginNameEditText.setText(task.getRemoteUser());
		loginPwdEditText.setText(task.getRemotePwd());
		String localPath = task.getLocalFolder();
		localDirs = new ArrayList();
		// Folders are stored as one string joined by "@!@"; for example "/a@!@/b@!@" becomes
		// ["/a", "/b"], and empty pieces are dropped.
		String[] dirs = localPath.split("@!@");
		for (String s : dirs) {
			if (s != null && s.length() > 0) {
				localDirs.add(s);
			}
		}
		String message = getResources().getString(
				R.string.syncLocalFolderChosed);
		for (int i = 0; i < localDirs.size(); i++) {
			message += "\n" + (String) localDirs.get(i);
		}
		if (localDirs.size() > 0) {
			localFolderText.setVisibility(View.VISIBLE);
			localFolderText.setText(message);
		}
		// The stored schedule is the spinner position that saveTask saved, so both use the same
		// index order.
		optionSpinner.setSelection(task.getSyncSchedule());
		CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
		CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
		CheckBox secureCb = (CheckBox) findViewById(R.id.syncSecureCheckBox);
		CheckBox delCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
		// Each flag is stored as the int 1 or 0; any value other than 1 unchecks the box.
		if (task.getSyncWifi() == 1) {
			wifiCb.setChecked(true);
		} else {
			wifiCb.setChecked(false);
		}
		if (task.getSyncMobile() == 1) {
			mobileCb.setChecked(true);
		} else {
			mobileCb.setChecked(false);
		}
		if (task.getSecureFtp() == 1) {
			secureCb.setChecked(true);
		} else {
			secureCb.setChecked(false);
		}
		if (task.getDeleteLocal() == 1) {
			delCb.setChecked(true);
		} else {
			delCb.setChecked(false);
		}
	}

	/**
	 * Starts a QuotaTask with a null token and code 10, used for mode 10.
	 */
	private void loadQuota(Handler handler) {
		new QuotaTask(AutoSyncNew.this, null, handler, 10).execute(new String[0]);
	}

	private void playHelpAnimation(View targetView) {
		targetView.startAnimation(AnimationUtils.loadAnimation(
				AutoSyncNew.this, R.anim.help_action));
	}

	/**
	 * Runs only after validateInput succeeds, because that call fills remoteHost and the other
	 * shared connection fields.
	 */
	private void startConnectionTest(boolean set) {
		if (connectingFlag) {
			Toast.makeText(this, R.string.connectionInProgress,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (validateInput()) {
			// The test also proceeds when the device's own Wi-Fi hotspot is on, even if no network
			// is reported as connected.
			if (!DeviceUtils.isNetworkConnected(AutoSyncNew.this)
					&& !WifiApHelper.isWifiApEnabled((WifiManager) getSystemService(Context.WIFI_SERVICE))) {
				Toast.makeText(AutoSyncNew.this, R.string.connectionFailure,
						Toast.LENGTH_SHORT).show();
				return;
			}
			String message = getResources().getString(
					R.string.syncValidateConnection)
					+ " " + remoteHost + " ...";
			Toast.makeText(AutoSyncNew.this, message, Toast.LENGTH_SHORT)
					.show();
			// The flag is set before the thread starts, so a second tap during the test is
			// refused.
			connectingFlag = true;
			setSupportProgressBarIndeterminateVisibility(true);
			new Thread(new ConnectTask(AutoSyncNew.this)).start();
		}

	}

	/**
	 * Checks run in order: task name, server fields (mode 0 only), local folders, then at least
	 * one network checkbox. The first failure scrolls to the field, focuses it, plays the help
	 * animation and returns without saving.
	 */
	private void validateAndSave() {
		EditText taskNameTxt = (EditText) findViewById(R.id.taskNameEditTxt);
		taskName = taskNameTxt.getText().toString().trim();
		// The name is trimmed, so a name of only spaces counts as empty.
		if (taskName == null || (taskName != null && taskName.length() <= 0)) {
			scrollView.scrollTo(0, taskNameTxt.getTop());
			Toast.makeText(this, R.string.syncTaskNameEmpty, Toast.LENGTH_SHORT)
					.show();
			taskNameTxt.requestFocus();
			playHelpAnimation(taskNameTxt);
			return;
		}
		if (syncMode == 0) {
			if (!validateInput()) {
				return;
			}
		}
		if (localDirs == null || (localDirs != null && localDirs.size() <= 0)) {
			View tapView = findViewById(R.id.autoSyncNewTapLocalBtn);
			scrollView.scrollTo(0, tapView.getBottom());
			Toast.makeText(this, R.string.syncTaskLocalFolderEmpty,
					Toast.LENGTH_SHORT).show();
			tapView.requestFocus();
			playHelpAnimation(tapView);
			return;
		}
		CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
		CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
		if (!wifiCb.isChecked() && !mobileCb.isChecked()) {
			scrollView.scrollTo(0, wifiCb.getTop());
			Toast.makeText(this, R.string.syncChooseNetwork, Toast.LENGTH_SHORT)
					.show();
			wifiCb.requestFocus();
			playHelpAnimation(wifiCb);
			return;
		}
		saveTask();

	}

	/**
	 * Yes only dismisses the dialog; Cancel gets messageId so its listener knows which prompt it
	 * answered. Exceptions while building or showing the dialog are printed and swallowed.
	 */
	private void showConfirmDialog(int messageId) {
		try {
			ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this,
					R.style.Theme_Sherlock_Light_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
			builder.setMessage(getResources().getString(messageId));
			builder.setPositiveButton(R.string.yesTxt,
					new DismissClickListener(this));
			builder.setNegativeButton(R.string.cancelTxt,
					new ResetCheckBoxListener(this, messageId));
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Besides returning the result, this method sets remoteHost (trimmed and lowercased),
	 * remotePort, loginName (trimmed) and loginPwd (not trimmed). A port of "2121" gives 2121,
	 * "70000" or "abc" is rejected, and an empty field gives 21. Port errors show a toast without
	 * scrolling to the field.
	 */
	private boolean validateInput() {
		remoteHost = remoteAddrEditText.getText().toString().trim()
				.toLowerCase();
		String port = remotePortEditText.getText().toString().trim();
		if (remoteHost.length() <= 0) {
			Toast.makeText(this, R.string.inputRemoteAddr, Toast.LENGTH_SHORT)
					.show();
			scrollView.scrollTo(0, remoteAddrEditText.getTop());
			remoteAddrEditText.requestFocus();
			playHelpAnimation(remoteAddrEditText);
			return false;
		}
		if (!DeviceUtils.isValidName(remoteHost)) {
			Toast.makeText(this, R.string.syncInvalidHost, Toast.LENGTH_SHORT)
					.show();
			scrollView.scrollTo(0, remoteAddrEditText.getTop());
			remoteAddrEditText.requestFocus();
			playHelpAnimation(remoteAddrEditText);
			return false;
		}
		if (port != null && port.length() > 0) {
			try {
				int portTemp = Integer.parseInt(port);
				if (portTemp <= 0 || portTemp > 65535) {
					Toast.makeText(AutoSyncNew.this, R.string.syncInvalidPort,
							Toast.LENGTH_SHORT).show();
					return false;
				}
				remotePort = portTemp;
			} catch (Exception e) {
				Toast.makeText(AutoSyncNew.this, R.string.syncInvalidPort,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			remotePort = 21;
		}
		loginName = loginNameEditText.getText().toString().trim();
		loginPwd = loginPwdEditText.getText().toString();
		return true;
	}

	/**
	 * 保存设置
	 */
	protected void saveTask() {
		// Joins folders with a trailing separator: ["/a", "/b"] becomes "/a@!@/b@!@", which
		// loadTask splits back apart.
		String localPath = "";
		for (int i = 0; i < localDirs.size(); i++) {
			localPath += (String) localDirs.get(i) + "@!@";
		}
		CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
		CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
		CheckBox delCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
		CheckBox secureCb = (CheckBox) findViewById(R.id.syncSecureCheckBox);
		// Modes 1 and 10 store a fixed service URL as the host instead of the value typed in the
		// form.
		int mode = 0;
		if (syncMode == 0) {
			mode = 0;
		} else if (syncMode == 1) { // 百度网盘
			mode = 1;
			remoteHost = "http://pan.baidu.com/";
		} else if (syncMode == 10) { // SkyDrive
			mode = 10;
			remoteHost = "https://skydrive.live.com/";
		}
		// Checkbox states are stored as 1 or 0, and the schedule is the spinner's selected
		// position.
		SyncTask task = new SyncTask(taskName, mode,
				remoteHost, remotePort, loginName, loginPwd, localPath,
				optionSpinner.getSelectedItemPosition(),
				wifiCb.isChecked() ? 1 : 0, mobileCb.isChecked() ? 1 : 0, 1,
				delCb.isChecked() ? 1 : 0, secureCb.isChecked() ? 1 : 0, "",
				0, 0);
		// Editing needs both the flag and a real task id; otherwise a new task is inserted.
		if (modifyFlag == 1 && modifyTaskId != -1) {
			taskDatabase.updateTask(task, modifyTaskId);
			Toast.makeText(this, R.string.syncEditTaskSuccess,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The insert counts as a success only when insertTask returns 0; otherwise the screen
			// stays open.
			if (taskDatabase.insertTask(task) == 0) {
				Toast.makeText(this, R.string.syncSaveTaskSuccess,
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, R.string.syncSaveTaskFailure,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Starts a QuotaTask with the account token and code 1; onCreate calls it for mode 1.
	 */
	public void fetchRemoteFolders(String token, Handler handler) {
		new QuotaTask(AutoSyncNew.this, token, handler, 1).execute(new String[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 1 is the folder picker started from onClick.
			case 1:
				localDirs = data.getStringArrayListExtra("syncChosedDir");
				// A null list from the picker shows a toast, and the folder label is not updated.
				if (localDirs == null) {
					Toast.makeText(this, R.string.syncNoDirChosed,
							Toast.LENGTH_SHORT).show();
					return;
				}
				String message = getResources().getString(
						R.string.syncLocalFolderChosed);
				for (int i = 0; i < localDirs.size(); i++) {
					message += "\n" + (String) localDirs.get(i);
				}
				if (localDirs.size() > 0) {
					localFolderText.setVisibility(View.VISIBLE);
					localFolderText.setText(message);
				}
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		// Checkboxes are matched by identity with findViewById. Only turning mobile or delete on
		// asks for confirmation; unchecking never does.
		if (cb == findViewById(R.id.syncMobileCheckBox)) {
			if (isChecked) {
				showConfirmDialog(R.string.syncCbConfirmMobile);
			}
		} else if (cb == findViewById(R.id.syncDeleteCheckBox)) {
			if (isChecked) {
				showConfirmDialog(R.string.syncCbConfirmDelete);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The test button, the folder picker button and the help text all share this listener.
		if (v == findViewById(R.id.autoSyncNewTestButton)) {
			startConnectionTest(false);
		} else if (v == findViewById(R.id.autoSyncNewTapLocalBtn)) {
			Intent intent = new Intent();
			intent.setClass(AutoSyncNew.this, AutoSyncFile.class);
			startActivityForResult(intent, 1);
		} else if (v == findViewById(R.id.autoSyncLoginHelpTxt)) {
			Intent intent = new Intent();
			intent.setClass(AutoSyncNew.this, HelpWebView.class);
			intent.putExtra("extra_title",
					getResources().getString(R.string.autoSyncFCSTitle));
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView, so the layout is inflated
		// with it.
		SharedPreferences settings = getSharedPreferences(
				Defaults.getSettingsName(), Defaults.getSettingsMode());
		int currentTheme = DeviceUtils.getThemeResource(settings.getString("prefs_theme_list",
				""));
		setTheme(currentTheme);

		// Window features must be requested before setContentView; this one enables the progress
		// spinner used during connection tests.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Both extras are read before the title and layout are set up, because they decide which
		// title and which fields appear.
		modifyFlag = getIntent().getIntExtra("syncModify", 0);
		syncMode = getIntent().getIntExtra("syncMode", 0);
		if (modifyFlag == 1) {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.autoSyncEditUpperTxt));
		} else {
			getSupportActionBar().setTitle(
					getResources().getString(R.string.newSyncTaskTitle));
		}
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.autosyncnew);
		setSupportProgressBarIndeterminateVisibility(false);

		if (syncMode == 0) { // server
			findViewById(R.id.autoSyncServerLayoutOne).setVisibility(
					View.VISIBLE);
			findViewById(R.id.autoSyncServerLayoutTwo).setVisibility(
					View.VISIBLE);
			findViewById(R.id.autoSyncLoginLayoutOne).setVisibility(
					View.VISIBLE);
			findViewById(R.id.autoSyncLoginLayoutTwo).setVisibility(
					View.VISIBLE);
			findViewById(R.id.autoSyncNewTestButton).setVisibility(
					View.VISIBLE);
			findViewById(R.id.autoSyncQuotaTxt).setVisibility(View.GONE);
			findViewById(R.id.autoSyncQuotaLine).setVisibility(View.GONE);
		} else if (syncMode == 1) { // baidu
			findViewById(R.id.autoSyncServerLayoutOne).setVisibility(View.GONE);
			findViewById(R.id.autoSyncServerLayoutTwo).setVisibility(View.GONE);
			findViewById(R.id.autoSyncLoginLayoutOne).setVisibility(View.GONE);
			findViewById(R.id.autoSyncLoginLayoutTwo).setVisibility(View.GONE);
			findViewById(R.id.autoSyncNewTestButton).setVisibility(View.GONE);
			findViewById(R.id.autoSyncQuotaTxt).setVisibility(View.VISIBLE);
			findViewById(R.id.autoSyncQuotaLine).setVisibility(View.VISIBLE);
			// The stored "baidu_name" preference is put in the refresh-token slot; only the access
			// token is passed on to fetch folders.
			baiduAccount = new AuthInfo();
			String auth = settings.getString("baidu_auth", null);
			String baiduName = settings.getString("baidu_name", null);
			baiduAccount.setAccessToken(auth);
			baiduAccount.setRefreshToken(baiduName);
			fetchRemoteFolders(baiduAccount.getAccessToken(), uiHandler);
		} else if (syncMode == 10) {
			findViewById(R.id.autoSyncServerLayoutOne).setVisibility(View.GONE);
			findViewById(R.id.autoSyncServerLayoutTwo).setVisibility(View.GONE);
			findViewById(R.id.autoSyncLoginLayoutOne).setVisibility(View.GONE);
			findViewById(R.id.autoSyncLoginLayoutTwo).setVisibility(View.GONE);
			findViewById(R.id.autoSyncNewTestButton).setVisibility(View.GONE);
			findViewById(R.id.autoSyncQuotaTxt).setVisibility(View.VISIBLE);
			findViewById(R.id.autoSyncQuotaLine).setVisibility(View.VISIBLE);
			loadQuota(uiHandler);
		}
		remoteAddrEditText = (EditText) findViewById(R.id.remoteAddrEditTxt);
		remotePortEditText = (EditText) findViewById(R.id.remotePortEditTxt);
		loginNameEditText = (EditText) findViewById(R.id.loginNameEditTxt);
		loginPwdEditText = (EditText) findViewById(R.id.loginPwdEditTxt);
		localFolderText = (TextView) findViewById(R.id.autoSyncNewTapLocalTxt);

		scrollView = (ScrollView) findViewById(R.id.syncNewScrollMain);

		TextView loginHelpTxt = (TextView) findViewById(R.id.autoSyncLoginHelpTxt);

		Button testBtn = (Button) findViewById(R.id.autoSyncNewTestButton);
		Button tapLocalBtn = (Button) findViewById(R.id.autoSyncNewTapLocalBtn);

		loginHelpTxt.setOnClickListener(this);
		testBtn.setOnClickListener(this);
		tapLocalBtn.setOnClickListener(this);

		optionSpinner = (Spinner) findViewById(R.id.syncOptionSpinner);
		ArrayAdapter<CharSequence> adapter = null;
		// The spinner item layout follows the theme: the light theme uses the platform layout, and
		// any other theme uses the dark text layout.
		if (currentTheme == R.style.Theme_Sherlock_Light_DarkActionBar) {
			adapter = ArrayAdapter.createFromResource(this,
					R.array.syncOption_array,
					android.R.layout.simple_spinner_item);
		} else {
			adapter = ArrayAdapter.createFromResource(this,
					R.array.syncOption_array, R.layout.holodark_spinnertxt);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionSpinner.setAdapter(adapter);

		// The database stays open for the whole screen and is closed in onDestroy.
		taskDatabase = new TaskDatabase(this);
		taskDatabase.open();

		// If the task id extra is missing (-1), the screen opens with an empty form, and saveTask
		// inserts a new task instead of updating.
		if (modifyFlag == 1) {
			modifyTaskId = getIntent().getIntExtra("syncModifyTaskId", -1);
			if (modifyTaskId != -1) {
				loadTask(modifyTaskId);
			}
		}

		// Listeners are attached after loadTask, so restoring checked states does not open
		// confirmation dialogs.
		CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
		CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
		CheckBox secureCb = (CheckBox) findViewById(R.id.syncSecureCheckBox);
		CheckBox delCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
		wifiCb.setOnCheckedChangeListener(this);
		mobileCb.setOnCheckedChangeListener(this);
		secureCb.setOnCheckedChangeListener(this);
		delCb.setOnCheckedChangeListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 match the cases in onOptionsItemSelected.
		MenuItem save = menu.add(0, 1, 1,
				getResources().getString(R.string.saveTxt));
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem cancel = menu.add(0, 2, 2,
				getResources().getString(R.string.cancelUpperTxt));
		cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database is closed and the reference cleared; the FTP client is then disconnected
		// only if it is still connected.
		taskDatabase.close();
		taskDatabase = null;
		if (ftpClient != null) {
			if (ftpClient.isConnected()) {
				try {
					// true tells ftp4j to send QUIT before closing; every failure is only printed,
					// so teardown continues.
					ftpClient.disconnect(true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (FTPIllegalReplyException e) {
					e.printStackTrace();
				} catch (FTPException e) {
					e.printStackTrace();
				}
			}
			ftpClient = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Returns true for the items handled here; other ids go to the superclass.
		boolean ret = true;
		switch (menuItem.getItemId()) {
		case 1:
			validateAndSave();
			break;
		case 2:
			finish();
			break;
		case 3:
			Intent intent = new Intent();
			intent.setClass(this, HelpWebView.class);
			intent.putExtra("extra_title",
					getResources().getString(R.string.help_autosync_folder));
			startActivity(intent);
			break;
		case 4:
			Intent intent2 = new Intent();
			intent2.setClass(this, SettingsPreference.class);
			startActivity(intent2);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(menuItem);
		}
		return ret;
	}

}
