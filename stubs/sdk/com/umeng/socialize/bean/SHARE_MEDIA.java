// Stand-in for the Umeng share SDK's platforms; the stand-in shares on Sina Weibo.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA
}
