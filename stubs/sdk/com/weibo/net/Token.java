// Stand-in for the Sina Weibo SDK's token: holds the token string the sign-in hands out.
package com.weibo.net;

public class Token {
	private String token;

	Token(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
