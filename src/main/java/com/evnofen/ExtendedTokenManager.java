/*
 * Lets a request shorten the lifetime of issued access tokens through an expiration_time form
 * parameter given in seconds. The constructor parses that parameter once into expirationTime, or
 * sets -1 when it is absent. initToken then applies it to each token built by the inherited logic.
 */
package com.evnofen;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.common.util.Time;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.TokenManager;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.ErrorResponseException;

/**
 * 
 * This class provides a way to personalize a token expiration
 * based on the "expiration_time" form parameter (in seconds) of the request.
 */
public class ExtendedTokenManager extends TokenManager {
	private static final Logger logger = Logger.getLogger(ExtendedTokenManager.class);
	
	/**
	 * Seconds requested by the client, or -1 to keep the default expiration.
	 */
	private int expirationTime;
	public ExtendedTokenManager(HttpRequest request) {
		MultivaluedMap<String, String> formParameters = request.getDecodedFormParameters();
		if(formParameters!=null && formParameters.getFirst("expiration_time")!=null) {
			try {
				expirationTime = Integer.parseInt(formParameters.getFirst("expiration_time"));	
			} catch (NumberFormatException e) {
				// A non-numeric value stops the request with a 400 invalid_request and does not
				// fall back to the default.
				throw new ErrorResponseException("invalid_request", "Invalid expiration_time", Response.Status.BAD_REQUEST);
			}
		} else {
			expirationTime = -1;
		}
		
	}
	
	
	@Override
	protected AccessToken initToken(RealmModel realm, ClientModel client, UserModel user, UserSessionModel session, ClientSessionContext clientSessionCtx, UriInfo uriInfo) {
		AccessToken token = super.initToken(realm, client, user, session, clientSessionCtx, uriInfo);
		if(expirationTime!=-1) {
			// The requested span is capped by the realm's SSO session max lifespan, e.g. 7200
			// requested against a 3600 cap at time 1000 gives expiration 4600.
			int newTokenExpirationTime = Time.currentTime() + Math.min(expirationTime, realm.getSsoSessionMaxLifespan());
			token.expiration(newTokenExpirationTime);
		}
		return token;
	}
}
