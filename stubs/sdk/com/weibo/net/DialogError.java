// Stand-in for the Sina Weibo SDK's error of the sign-in dialog (the stand-in's dialog raises none).
package com.weibo.net;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
