/*
 * Answers POST requests on a realm resource by building a new token endpoint for each call from
 * the session's current realm and connection, then handing the request to it.
 */
package com.evnofen;

import javax.ws.rs.POST;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * 
 * Serves {@link ExtendedTokenEndpoint} with an {@link ExtendedTokenManager} at POST /realms/{realm}/extended-token.
 */
public class ExtendedTokenResourceProvider implements RealmResourceProvider {

	private final KeycloakSession session;

	public ExtendedTokenResourceProvider(KeycloakSession session) {
		this.session = session;
	}

	@Override
	public Object getResource() {
		// The provider itself is the JAX-RS resource, so its annotated token method receives the
		// requests.
		return this;
	}

	@POST
	public Response token(@Context HttpRequest request) {
		RealmModel realm = session.getContext().getRealm();
		EventBuilder event = new EventBuilder(realm, session, session.getContext().getConnection());
		ExtendedTokenEndpoint endpoint = new ExtendedTokenEndpoint(new ExtendedTokenManager(request), realm, event);
		// Fills the endpoint's context-injected fields, which a directly constructed object would
		// otherwise lack, before it processes the request.
		ResteasyProviderFactory.getInstance().injectProperties(endpoint);
		return endpoint.processExtendedGrantRequest(request);
	}

	@Override
	public void close() {
	}
}
