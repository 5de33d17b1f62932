package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.cpp.api.constant.URLConstant;

public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AutoUpdateManager(this, URLConstant.CHECK_UPDATE, true).checkForUpdate();
	}
}
