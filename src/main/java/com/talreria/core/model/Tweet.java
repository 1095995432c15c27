/*
 * Holds a tweet's username and message, filled from a plist dict by FACTORY; the fields are public
 * and read directly, with no getters.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;

public class Tweet implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final TransferrableObjectFactory<Tweet> FACTORY = new TransferrableObjectFactory<Tweet>() {
        @Override
        public Tweet createObject(HashMap<String, ?> data) {
            Tweet tweet = new Tweet();
            tweet.username = SafeCast.toString(data.get("Username"));
            tweet.message = SafeCast.toString(data.get("Message"));
            return tweet;
        }
    };

    public String username;
    public String message;
}
