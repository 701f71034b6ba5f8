// Stand-in for the update SDK's agent. Its update service has no server here, so a check never
// finds a newer version, and no update is downloaded or offered whatever the settings say.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}
}
