/*
 * A screen for entering or replacing a passkey, where an existing passkey may arrive in the
 * intent. The back button trims the input, removes the incoming passkey if there is one, saves the
 * new key through the PasskeysManager singleton, refreshes the application configuration and
 * closes with a confirmation toast. Empty input shows a lowercased warning and keeps the screen
 * open. The field hint comes from the helper's passkey label in onCreate. Colours, backgrounds,
 * the title and the prefilled key are applied in initUI, which runs only when a configuration is
 * available.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

public class EditPasskeyActivity extends BaseAppActivity implements View.OnClickListener {

	/**
	 * The extra may be absent, which means a new passkey is being added; both the save handler and
	 * initUI handle null.
	 */
	public static final String PASSKEY_PARAM = "passkey";

	private Button backBtn;
	private Button cancelBtn;
	private EditText keyET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_passkey_view);
		ApplicationConfiguration applicationConfiguration;

		backBtn = (Button) findViewById(R.id.back);
		cancelBtn = (Button) findViewById(R.id.cancel);
		keyET = (EditText)findViewById(R.id.KeyText);		

		// passkey hint message
		keyET.setHint(String.format(getString(R.string.enterPasskey), 
				getBaseAppActivityHelper().getPasskeyLabel()));	

		backBtn.setOnClickListener(new View.OnClickListener() {
			// These annotations silence lint checks on the format strings below, which take the
			// label and the key as arguments.
			@SuppressLint({ "StringFormatMatches", "StringFormatInvalid" })
			@Override
			public void onClick(View v) {
				String key = keyET.getText().toString().trim();				
				if (key.length() > 0) {
					PasskeysManager passkeyManager = PasskeysManager.getInstance();
					Passkey oldPasskey = (Passkey) getIntent().getSerializableExtra(PASSKEY_PARAM);
					// With no incoming passkey there is nothing to remove, and the new key is
					// simply added.
					if (oldPasskey != null) {
						passkeyManager.removePasskey(oldPasskey);
					}
					Passkey passkey = new Passkey();
					passkey.setKey(key);
					passkeyManager.savePasskey(passkey);
					// Called after savePasskey, so the configuration is requested with the true
					// flag once the manager holds the new key; the result is not used here.
					getApplicationConfiguration(true);
					Toast toast = Toast.makeText(EditPasskeyActivity.this, 
							String.format(getString(R.string.passkeySaved), 
							getBaseAppActivityHelper().getPasskeyLabel(), passkey.getKey()), Toast.LENGTH_LONG);
					toast.show();
					finish();
				} else {
					// The whole formatted message is lowercased, including the passkey label
					// inserted into it.
					Toast toast = Toast.makeText(EditPasskeyActivity.this, 
							String.format(getString(R.string.passkeyEmpty), 
							getBaseAppActivityHelper().getPasskeyLabel()).toLowerCase(),
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without a configuration, the field is not prefilled and the label keeps its layout text.
		applicationConfiguration = getApplicationConfiguration();
		if(applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerContainer);
		RelativeLayout actionsLayout = (RelativeLayout) findViewById(R.id.actionsContainer);
		ScrollView container = (ScrollView) findViewById(R.id.container);
		TextView passKeyLabelTV = (TextView) findViewById(R.id.enterPasskeyText);
		TextView toolsTitle = (TextView) findViewById(R.id.toolsTitle);

		backBtn.setBackground(getNavigationButtonsDrawable(applicationConfiguration));
		cancelBtn.setBackground(getNavigationButtonsDrawable(applicationConfiguration));
		headerLayout.setBackground(getNavigationBarDrawable(applicationConfiguration));
		actionsLayout.setBackground(getBottomNavigationBarDrawable(applicationConfiguration));
		// Configuration colours are converted through Utils.getColorValue before they are applied.
		container.setBackgroundColor(Utils.getColorValue(applicationConfiguration.getBackgroundColor()));
		
		keyET.setTextColor(Utils.getColorValue(applicationConfiguration.getTableTextPrimaryColor()));
		passKeyLabelTV.setTextColor(Utils.getColorValue(applicationConfiguration.getNavBarTint()));
		
		toolsTitle.setText(applicationConfiguration.getBriefcaseItems().get("Passkeys").getTitle());

		Passkey oldKey = (Passkey) getIntent().getSerializableExtra(PASSKEY_PARAM);
		// Prefilling means that pressing back without edits still removes the old passkey and
		// saves an equal key in its place.
		if (oldKey != null)
			((EditText) findViewById(R.id.KeyText)).setText(oldKey.getKey());

		// The label under the field uses the configuration's label text, while the hint uses the
		// helper's label; both are formatted with the passkeyEmpty string.
		String passkeyLabel = applicationConfiguration.getPasskeyLabelText();
		passKeyLabelTV.setText(String.format(
				getString(R.string.passkeyEmpty), passkeyLabel));
	}

	@Override
	protected void onResume() {
		if(null != ApplicationConfiguration.facebookAppId) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only delegates to the base class and adds no behaviour.
		super.onPause();
	}
}
