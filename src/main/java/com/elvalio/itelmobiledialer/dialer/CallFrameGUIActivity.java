package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * The call screen. Here only its speaker switch, which the ringer reads.
 */
public class CallFrameGUIActivity extends BaseActivity {
    public static boolean speakerOn = false;
}
