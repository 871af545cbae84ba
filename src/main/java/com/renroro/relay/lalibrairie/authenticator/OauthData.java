/*
 * Carries an access token and a refresh token; isValid requires both to be non-null, and OAuthTask
 * stores them only in that case.
 */
package com.renroro.relay.lalibrairie.authenticator;

public class OauthData {
	public String token;
	public String refreshToken;
	
	public boolean isValid() {
		if(token != null && refreshToken != null)
			return true;
		else
			return false;
	}

}
