// Stand-in for the Sina Weibo SDK's OAuth2 access token: the token (the stand-in checks neither a secret nor a lifetime).
package com.weibo.net;

public class AccessToken extends Token {
	public AccessToken(String token, String secret) {
		super(token);
	}

	public void setExpiresIn(String expiresIn) {
	}
}
