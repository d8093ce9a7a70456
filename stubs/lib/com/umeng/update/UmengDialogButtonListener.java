// Stand-in for the Umeng update SDK's dialog callback (not on any registry).
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
