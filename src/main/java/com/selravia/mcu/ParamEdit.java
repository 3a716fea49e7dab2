/*
 * Edits one saved server entry, or creates one when the SERVER_INDEX extra is -1, and stores it
 * through ParamFilter. Save runs checkParam with alerts and then save(), which writes the entry,
 * merges entries that share its address and returns the entry's index. That index goes either to a
 * parent ParamActivityContainer, which switches to its Setter tab, or to a standalone Setter
 * started for a result. A RESULT_OK from that Setter finishes this screen.
 */
package com.selravia.mcu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.ParamFilter;

import java.util.ArrayList;
import java.util.List;

public class ParamEdit extends MCUActivity {

	protected EditText etServerName;
	protected EditText etUserName;
	protected EditText etPassword;
	protected EditText etAddress;
	protected EditText etPort;
	protected EditText etEPID;
	/**
	 * Static flag set to 1 after each save, visible to other classes without a reference to this
	 * activity.
	 */
	public static int editMark = 0;
	/**
	 * Request code for the standalone Setter; onActivityResult matches it.
	 */
	protected static final int REQUEST_ADD_PARAM = 8210;
	/**
	 * Built on the first back press with valid fields and reused on later ones.
	 */
	private AlertDialog mBackAlertDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.param_edit);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;

		etServerName = (EditText) findViewById(R.id.et_servername);
		etUserName = (EditText) findViewById(R.id.et_username);
		etEPID = (EditText) findViewById(R.id.et_epid);
		// When EPID gains focus while empty it is filled with this default and fully selected, so
		// typing replaces it.
		final String SYSTEM = "system";
		etEPID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (etEPID.getText().length() == 0) {
						etEPID.setText(SYSTEM);
						etEPID.setSelection(0, SYSTEM.length());
					}
				}
			}
		});

		etPassword = (EditText) findViewById(R.id.et_password);
		etAddress = (EditText) findViewById(R.id.et_address);
		etPort = (EditText) findViewById(R.id.et_port);
		// Same pattern for the port: an empty field gets this default, fully selected.
		final String DEFPORT = "8866";
		etPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (etPort.getText().length() == 0) {
						etPort.setText(DEFPORT);
						etPort.setSelection(0, DEFPORT.length());
					}
				}
			}
		});
		((TextView) findViewById(R.id.tv_at)).setText("@");

		Button bn_saveButton = (Button) findViewById(R.id.bn_save);
		bn_saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (checkParam(true)) {
					int index = save();
					// When embedded in ParamActivityContainer, getParent returns that container,
					// and the index is written into its intent so showTab(1) hands it to Setter.
					ParamActivityContainer pac = (ParamActivityContainer) getParent();
					if (pac != null) {
						pac.getIntent().putExtra(Login.SERVER_INDEX,
								index);
						pac.showTab(1);
					} else {
						getIntent().putExtra(Login.SERVER_INDEX, index);
						Intent intent = new Intent(ParamEdit.this, Setter.class);
						intent.putExtra(Login.SERVER_INDEX, index);
						startActivityForResult(intent, REQUEST_ADD_PARAM);
					}
				}
			}
		});
		// -1 means a new entry; any other value loads the stored entry into the fields first.
		int defIndex = getIntent().getIntExtra(Login.SERVER_INDEX, -1);
		if (defIndex == -1) {
			setTitle(R.string._add_param);
		} else {
			showParams();
			setTitle(R.string._modify_param);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from Setter ends this screen; other results keep the form open.
		if (requestCode == REQUEST_ADD_PARAM && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Returns the stored entry's index, which for a new entry may be an existing slot with the
	 * same address.
	 */
	private int save() {
		String serverName = etServerName.getText().toString();
		String userName = etUserName.getText().toString().trim();
		String password = etPassword.getText().toString();
		String address = etAddress.getText().toString().trim();
		String port = etPort.getText().toString();
		String epid = etEPID.getText().toString().trim();
		// A blank server name falls back to the address, so each entry keeps a display name.
		if (serverName.equals("")) {
			serverName = address;
		}

		int index = getIntent().getIntExtra(Login.SERVER_INDEX, -1);
		ParamFilter pf = null;
		if (index == -1) {
			pf = new ParamFilter(this);
			pf.serverName = serverName;
			pf.username = userName;
			pf.password = Common.pwdEncode(password);
			pf.address = address;
			// checkParam has already rejected an empty port before save runs.
			pf.port = Integer.parseInt(port);
			pf.epid = epid;

			CheckBox cbFixAddr = (CheckBox) findViewById(R.id.cb_yes);
			pf.fixAddr = cbFixAddr.isChecked();

			List<ParamFilter> list = new ArrayList<ParamFilter>();
			int count = ParamFilter.getServerCount(this);
			int i = 0;
			// A new entry whose address matches a stored one overwrites that slot. For example,
			// with 3 servers and a match at 1, slot 1 is updated and 1 is returned; with no match
			// the loop ends at i == 3 and the entry is appended.
			for (; i < count; i++) {
				ParamFilter param = ParamFilter.getServer(this, i);
				if (param.address.equals(pf.address)) {
					ParamFilter.updateServer(this, i, pf);
					index = i;
					break;
				}
			}
			if (i == count)
				index = ParamFilter.addServer(this, pf);

			// Login's list position is pointed at the saved entry.
			Login.listPos = index;
		} else {
			pf = ParamFilter.getServer(this, index);
			pf.serverName = serverName;
			pf.username = userName;
			pf.password = Common.pwdEncode(password);
			pf.address = address;
			pf.port = Integer.parseInt(port);
			pf.epid = epid;

			CheckBox cbFixAddr = (CheckBox) findViewById(R.id.cb_yes);
			pf.fixAddr = cbFixAddr.isChecked();

			int count = ParamFilter.getServerCount(this);
			// Every other entry with the edited address is removed, and the entry itself is
			// updated when the scan reaches its own index.
			for (int i = 0; i < count; i++) {
				ParamFilter param = ParamFilter.getServer(this, i);
				if (param.address.equals(pf.address) && i != index) {
					// drop the duplicate address and rescan from the start
					ParamFilter.removeServer(this, i);
					count = ParamFilter.getServerCount(this);
					// A removal before the edited entry shifts it down one, e.g. index 2 with a
					// duplicate at 0 becomes index 1; then i = -1 restarts the scan at 0 after the
					// loop increment.
					if (i < index)
						index--;
					i = -1;
				} else {
					if (i == index) {
						ParamFilter.updateServer(this, index, pf);
					}
				}
			}

		}
		editMark = 1;
		return index;
	}

	/**
	 * Required fields are checked in the order address, port, user name, EPID; only the first
	 * empty one is reported, and server name and password are not checked.
	 */
	private boolean checkParam(boolean alert) {
		boolean bRet = false;
		String userName = etUserName.getText().toString();
		String address = etAddress.getText().toString();
		String port = etPort.getText().toString();
		String epid = etEPID.getText().toString();
		AlertDialog.Builder builder = null;
		if (alert)
			builder = Common.commonDialogBuilder(this);

		if (address.length() < 1) {
			if (alert)
				builder.setMessage(R.string.ADDRESS_NOT_CORRECT).show();
		} else if (port.length() < 1) {
			if (alert)
				builder.setMessage(R.string.PORT_NOT_CORRECT).show();
		} else if (userName.length() < 1) {
			if (alert)
				builder.setMessage(R.string.USERNAME_NOT_CORRECT).show();
		} else if (epid.length() < 1) {
			if (alert)
				builder.setMessage(R.string.EPID_NOT_CORRECT).show();
		} else {
			bRet = true;
		}
		return bRet;
	}

	public void showParams() {
		int index = getIntent().getIntExtra(Login.SERVER_INDEX, -1);
		// Loads the entry at the intent's index; the stored password is decoded for display and
		// the numeric port is turned back into text.
		ParamFilter pf = ParamFilter.getServer(this, index);
		etServerName.setText(pf.serverName);
		etUserName.setText(pf.username);
		etEPID.setTextKeepState(pf.epid);
		etPassword.setTextKeepState(Common.pwdDecode(pf.password));
		etAddress.setTextKeepState(pf.address);
		etPort.setTextKeepState("" + pf.port);

		CheckBox cbFixAddr = (CheckBox) findViewById(R.id.cb_yes);
		cbFixAddr.setChecked(pf.fixAddr);
	}

	public void onBackPressed() {
		// The unsaved-changes prompt appears whenever all required fields are filled, whether or
		// not they changed; otherwise back leaves at once.
		if (checkParam(false)) {
			if (mBackAlertDlg == null) {
				mBackAlertDlg = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setPositiveButton(R.string._ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).setNegativeButton(R.string._cancel, null)
						.setMessage(R.string._param_unsave_alert).show();
			} else {
				mBackAlertDlg.show();
			}
		} else {
			super.onBackPressed();
		}
	}

}
