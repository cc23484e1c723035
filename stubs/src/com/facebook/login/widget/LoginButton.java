/*
 * Stand-in for the Facebook SDK's LoginButton (see com.facebook.FacebookSdk): a button whose
 * click hands a successful login result to the registered callback through the CallbackManager.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    /** The request code the Facebook SDK gives its login. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(59, 89, 152));
    }

    /** The stand-in signs in the whole profile, so it asks for no permissions. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(final CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, callback);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No login screen opens: a click reports RESULT_OK at once with no data, unlike
                // the SDK, which starts a login activity and waits for its result.
                callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        });
    }
}
