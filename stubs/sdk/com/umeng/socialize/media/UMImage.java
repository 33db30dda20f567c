// Stand-in for the Umeng share SDK's picture to share, kept by its url.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}
}
