/*
 * Exposes the group-check authenticator to Keycloak's provider lookup under a fixed id and hands
 * out a new GroupAuthenticator on each create call. It has no configuration and no lifecycle work.
 * An admin can place the step in a flow only as REQUIRED.
 */
package ar.com.valteria.keycloak.authentication.authenticators.browser;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * Registers the browser-flow gate {@link GroupAuthenticator} with Keycloak.
 */
public class GroupAuthenticatorFactory implements AuthenticatorFactory {

	/**
	 * Both tests find this factory by this exact id through ServiceLoader, so renaming it breaks
	 * that lookup.
	 */
	public static final String PROVIDER_ID = "browser-validate-group";

	@Override
	public Authenticator create(KeycloakSession session) {
		// Each call builds a new instance, so nothing here is shared between sessions.
		return new GroupAuthenticator();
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
	public String getDisplayType() {
		return "L2 Group Check Browser";
	}

	@Override
	public String getReferenceCategory() {
		return null;
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}

	@Override
	public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
		// REQUIRED is the only choice offered, so the step cannot be made optional or alternative
		// in a flow.
		return new AuthenticationExecutionModel.Requirement[] {
				AuthenticationExecutionModel.Requirement.REQUIRED};
	}

	@Override
	public boolean isUserSetupAllowed() {
		return false;
	}

	@Override
	public String getHelpText() {
		return "Valida que el usuario tenga el grupo <client-id name> y no tenga 'integration-users'";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return null;
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}
}
