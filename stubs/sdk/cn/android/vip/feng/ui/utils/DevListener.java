// Stand-in for the Mumayi offers wall's callback, with the four methods the app implements.
package cn.android.vip.feng.ui.utils;

import cn.android.vip.feng.ui.info.DevOnlyInfo;

import java.util.List;

public interface DevListener {
	public void onDumutipleInfo(List infos);

	public void onSingleInfo(DevOnlyInfo info);

	public void onDevFailed(String errorInfo);

	public void onDevSucceed(int eggs);
}
