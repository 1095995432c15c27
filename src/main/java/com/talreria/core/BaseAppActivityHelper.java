package com.talreria.core;

import android.app.Activity;

/**
 * The helper that MVLBaseAppActivity creates for its screens. Everything, the haltTwitter flag
 * included, is inherited, so both class names reach the same members.
 */
public class BaseAppActivityHelper extends BaseAppActivityFragmentHelper {

    public BaseAppActivityHelper(Activity activity) {
        super(activity);
    }
}
