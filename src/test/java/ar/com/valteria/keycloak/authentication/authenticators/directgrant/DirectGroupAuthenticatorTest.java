/*
 * Runs the direct-grant group gate, found by ServiceLoader under "direct-grant-validate-group",
 * with mocked group counts for client "portal". Unlike the browser gate, it passes only users that
 * have both a client group and an integration group. Each rejection must carry a 401 invalid_grant
 * response.
 */
package ar.com.valteria.keycloak.authentication.authenticators.directgrant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.*;

import java.util.ServiceLoader;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.mockito.ArgumentCaptor;

class DirectGroupAuthenticatorTest {

	private AuthenticationFlowContext authenticate(long clientGroups, long integrationGroups) {
		KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
		when(session.getContext().getClient().getClientId()).thenReturn("portal");
		UserModel user = mock(UserModel.class);
		when(user.getGroupsCountByNameContaining("portal")).thenReturn(clientGroups);
		when(user.getGroupsCountByNameContaining("integration-users")).thenReturn(integrationGroups);
		AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
		when(context.getSession()).thenReturn(session);
		when(context.getUser()).thenReturn(user);
		ServiceLoader.load(AuthenticatorFactory.class).stream().map(ServiceLoader.Provider::get)
				.filter(f -> f.getId().equals("direct-grant-validate-group")).findFirst().orElseThrow()
				.create(session).authenticate(context);
		return context;
	}

	/**
	 * Both rejection paths must carry an OAuth2 error body whose error field is invalid_grant,
	 * with HTTP status 401.
	 */
	private static void assertInvalidGrant(Response response) {
		assertEquals(401, response.getStatus());
		assertEquals("invalid_grant", ((OAuth2ErrorRepresentation) response.getEntity()).getError());
	}

	@Test
	void passesOnlyUsersInClientAndIntegrationGroups() {
		verify(authenticate(1, 1)).success();

		ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
		// With no client group, the rejection goes through forceChallenge rather than failure.
		AuthenticationFlowContext noClientGroup = authenticate(0, 1);
		verify(noClientGroup).forceChallenge(response.capture());
		verify(noClientGroup, never()).success();
		assertInvalidGrant(response.getValue());

		// Two client groups still count as membership, so only the missing integration group is
		// tested here; it yields failure with INVALID_USER.
		AuthenticationFlowContext noIntegrationGroup = authenticate(2, 0);
		verify(noIntegrationGroup).failure(eq(AuthenticationFlowError.INVALID_USER), response.capture());
		verify(noIntegrationGroup, never()).success();
		// The captor is shared, so getValue returns the response from this second capture, not the
		// earlier one.
		assertInvalidGrant(response.getValue());
	}
}
