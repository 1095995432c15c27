package com.talreria.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Sandbox start screen. The values a sandbox build talks to are entered here, prefilled from the
 * resources (the app key defaults to the package name, as in BaseAppHelper), and stored in App;
 * the splash screen is then opened again with them.
 */
public class SandboxActivity extends AppCompatActivity {

	private static final String[] HINTS = {"App key", "Service URL", "Data source", "Change set ID", "Supported content types"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] values = {getPackageName(), getString(R.string.service_url), getString(R.string.app_datasource),
				getString(R.string.changeset_id), getString(R.string.supportedContentTypes)};
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText[] fields = new EditText[HINTS.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new EditText(this);
			fields[i].setHint(HINTS[i]);
			fields[i].setText(values[i]);
			form.addView(fields[i]);
		}
		Button startButton = new Button(this);
		startButton.setText("Start");
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.appKey = fields[0].getText().toString();
				App.serviceURL = fields[1].getText().toString();
				App.datasource = fields[2].getText().toString();
				App.changeSetID = fields[3].getText().toString();
				App.supportedContentTypes = fields[4].getText().toString();
				App.isSandboxLoaded = true;
				Intent splashIntent = new Intent(SandboxActivity.this, SplashScreenActivity.class);
				splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(splashIntent);
				finish();
			}
		});
		form.addView(startButton);
		setContentView(form);
	}
}
