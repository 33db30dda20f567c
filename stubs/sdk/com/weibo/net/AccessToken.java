// Stand-in for the Sina Weibo SDK's OAuth2 access token: the token, its secret and its lifetime.
package com.weibo.net;

public class AccessToken extends Token {
	private String secret;
	private String expiresIn;

	public AccessToken(String token, String secret) {
		super(token);
		this.secret = secret;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
