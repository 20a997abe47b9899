/*
 * Hands the intent that brought this activity up to a BrowserSwitchClient along with this
 * activity, then finishes at once, so nothing is ever shown.
 */
package com.braintreepayments.browserswitch;

import android.app.Activity;
import android.os.Bundle;

public class BrowserSwitchActivity extends Activity {

    BrowserSwitchClient browserSwitchClient = BrowserSwitchClient.newInstance(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        browserSwitchClient.captureResult(getIntent(), this);

        finish();
    }

}
