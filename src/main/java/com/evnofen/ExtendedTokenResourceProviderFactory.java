/*
 * Registers a realm resource and gives each Keycloak session a new provider bound to that session;
 * no configuration or lifecycle work is done.
 */
package com.evnofen;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

/**
 * 
 * Registers {@link ExtendedTokenResourceProvider} as the realm endpoint "extended-token".
 */
public class ExtendedTokenResourceProviderFactory implements RealmResourceProviderFactory {

	@Override
	public RealmResourceProvider create(KeycloakSession session) {
		return new ExtendedTokenResourceProvider(session);
	}

	@Override
	public void init(Config.Scope config) {
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
	}

	@Override
	public void close() {
	}

	@Override
	public String getId() {
		// This id becomes the path segment after the realm name in the resource's URL.
		return "extended-token";
	}
}
