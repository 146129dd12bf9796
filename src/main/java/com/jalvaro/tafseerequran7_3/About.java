/*
 * Shows the about layout in a window with no title bar, which must be requested before
 * setContentView as done here.
 */
package com.jalvaro.tafseerequran7_3;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

// Answers the ABOUT action of mActivity's menu.
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
	}
}
