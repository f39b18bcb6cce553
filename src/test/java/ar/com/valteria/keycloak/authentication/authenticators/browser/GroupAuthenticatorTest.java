/*
 * Runs the browser group gate through Keycloak's provider lookup, using mocks for a client whose
 * id is "portal", and returns the context so the outcome can be verified. Access passes only when
 * the user has a client group and no integration group. A null user is rejected as INVALID_USER,
 * and a failing group lookup is rejected as ACCESS_DENIED.
 */
package ar.com.valteria.keycloak.authentication.authenticators.browser;

import static org.mockito.Mockito.*;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.UserModel;

class GroupAuthenticatorTest {

	private AuthenticationFlowContext authenticate(UserModel user) {
		KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
		when(session.getContext().getClient().getClientId()).thenReturn("portal");
		AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
		when(context.getSession()).thenReturn(session);
		when(context.getUser()).thenReturn(user);
		// RETURNS_SELF makes chained form builder calls return this same mock, so setError can
		// later be verified on context.form().
		LoginFormsProvider form = mock(LoginFormsProvider.class, RETURNS_SELF);
		when(context.form()).thenReturn(form);
		// Throws NoSuchElementException when no factory registered for ServiceLoader has this id,
		// so a missing registration also fails the test.
		ServiceLoader.load(AuthenticatorFactory.class).stream().map(ServiceLoader.Provider::get)
				.filter(f -> f.getId().equals("browser-validate-group")).findFirst().orElseThrow()
				.create(session).authenticate(context);
		return context;
	}

	private AuthenticationFlowContext authenticate(long clientGroups, long integrationGroups) {
		UserModel user = mock(UserModel.class);
		// Counts are stubbed only for these two exact names; any other name gets Mockito's default
		// of 0.
		when(user.getGroupsCountByNameContaining("portal")).thenReturn(clientGroups);
		when(user.getGroupsCountByNameContaining("integration-users")).thenReturn(integrationGroups);
		return authenticate(user);
	}

	private static void assertDenied(AuthenticationFlowContext context, AuthenticationFlowError error, String message) {
		verify(context).failure(eq(error), any());
		verify(context, never()).success();
		verify(context.form()).setError(message);
	}

	@Test
	void passesOnlyClientGroupMembersOutsideIntegrationUsers() {
		verify(authenticate(1, 0)).success();
		assertDenied(authenticate(0, 0), AuthenticationFlowError.ACCESS_DENIED, "No tiene Acceso");
		assertDenied(authenticate(1, 1), AuthenticationFlowError.ACCESS_DENIED, "No tiene Acceso");
		assertDenied(authenticate(null), AuthenticationFlowError.INVALID_USER, "Usuario Invalido");

		UserModel user = mock(UserModel.class);
		when(user.getGroupsCountByNameContaining(anyString())).thenThrow(new ModelDuplicateException("duplicado"));
		// A ModelDuplicateException from the group count must end in ACCESS_DENIED; letting the
		// exception escape would fail the test.
		assertDenied(authenticate(user), AuthenticationFlowError.ACCESS_DENIED, "No tiene Acceso");
	}
}
