/*
 * Copies the form parameters of a client-to-client token exchange into notes on the target user
 * session. processExtendedGrantRequest stores the decoded form parameters in formParams and then
 * runs the inherited grant processing, which may call the overridden exchangeClientToClient.
 * formParams is only set by processExtendedGrantRequest, so requests must enter through it.
 */
package com.evnofen;

import java.util.Arrays;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.common.ClientConnection;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.endpoints.TokenEndpoint;

/**
 * 
 * Keeps the client parameters sent to the token endpoint in the user session notes,
 * prefixed with {@link #LOGIN_SESSION_NOTE_ADDITIONAL_REQ_PARAMS_PREFIX}.
 *
 */
public class ExtendedTokenEndpoint extends TokenEndpoint {
	
	public static final String LOGIN_SESSION_NOTE_ADDITIONAL_REQ_PARAMS_PREFIX = "client_request_param_";

    @Context
    private KeycloakSession session;
    
    @Context
    private ClientConnection clientConnection;

    private final RealmModel realm;

    /**
     * Stays null until processExtendedGrantRequest runs, and exchangeClientToClient reads it later
     * in the same request.
     */
    private MultivaluedMap<String, String> formParams = null;

    public ExtendedTokenEndpoint(ExtendedTokenManager tokenManager, RealmModel realm, EventBuilder event) {
        super(tokenManager, realm, event);
        this.realm = realm;
    }

    public Response processExtendedGrantRequest(HttpRequest request) {
    	MultivaluedMap<String, String> decodedFormParameters = request.getDecodedFormParameters();
		// An empty map stands in for missing form data, so the copy loop stores nothing.
		if (decodedFormParameters == null) {
			decodedFormParameters = new MultivaluedHashMap<String, String>();
		}
		this.formParams = decodedFormParameters;
		return super.processGrantRequest();
    }

    @Override
    protected Response exchangeClientToClient(UserModel targetUser, UserSessionModel targetUserSession) {
        // If there is no session, one is created for the target user with the client's remote
        // address, so the notes always have a session to go on.
        if (targetUserSession == null) {
        	targetUserSession = session.sessions().createUserSession(realm, targetUser,  targetUser.getUsername(), clientConnection.getRemoteAddr(), "client_auth", false, null, null);
        }
        // Clear previous params
        for (Map.Entry<String, String> note : targetUserSession.getNotes().entrySet()) {
        	if (note.getKey().startsWith(LOGIN_SESSION_NOTE_ADDITIONAL_REQ_PARAMS_PREFIX)) {
        		targetUserSession.removeNote(note.getKey());
        	}
        }
        // set new params
        for (String parameterKey : formParams.keySet()) {
        	// Client credentials and the subject token are never copied into notes.
        	if (Arrays.asList("client_secret", "client_assertion", "subject_token").contains(parameterKey)) {
        		continue;
        	}
        	// Only the first value of a repeated parameter is kept, e.g. scope=a&scope=b stores
        	// client_request_param_scope as a.
        	targetUserSession.setNote(LOGIN_SESSION_NOTE_ADDITIONAL_REQ_PARAMS_PREFIX + parameterKey, formParams.getFirst(parameterKey));
        }
        
        return super.exchangeClientToClient(targetUser, targetUserSession);
    }


}
