// Stand-in for the Umeng share SDK's picture to share (the stand-in's share sends none).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, String url) {
	}
}
