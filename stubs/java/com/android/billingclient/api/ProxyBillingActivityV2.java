// Stand-in for Play Billing's ProxyBillingActivityV2: the activity and the receiver (c) it answers.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.ResultReceiver;

public class ProxyBillingActivityV2 extends Activity {
    public ResultReceiver c;
}
