package com.talreria.core;

/**
 * Front of posting to Twitter, whose sign-in service is not part of this build. Like the Facebook
 * front, it shows the "body" text in an editor and "Post" hands it to an app that shares text.
 */
public class PostToTwitterActivity extends PostToFacebookActivity {
}
