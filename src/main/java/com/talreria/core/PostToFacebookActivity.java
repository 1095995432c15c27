package com.talreria.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Front of posting to Facebook, whose sign-in service is not part of this build. The text handed
 * in the BODY_PARAM extra can be edited; "Post" hands it to an app that shares text.
 */
public class PostToFacebookActivity extends AppCompatActivity {

	public static final String BODY_PARAM = "body";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText bodyText = new EditText(this);
		bodyText.setText(getIntent().getStringExtra(BODY_PARAM));
		Button postButton = new Button(this);
		postButton.setText("Post");
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText.getText().toString());
				startActivity(Intent.createChooser(shareIntent, "Post"));
				finish();
			}
		});
		layout.addView(bodyText);
		layout.addView(postButton);
		setContentView(layout);
	}
}
