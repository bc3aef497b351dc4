package com.telsatia.lib.app;

import android.app.Activity;

/**
 * Skeleton, completed with the screens' issue.
 */
public class UserProfileActivity extends Activity {
}
