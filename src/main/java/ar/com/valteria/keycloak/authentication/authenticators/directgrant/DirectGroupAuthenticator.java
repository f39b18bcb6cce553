/*
 * Gates direct-grant token requests by group membership. The user must belong to a group whose
 * name contains the requesting client's id and also to one whose name contains
 * "integration-users", which is the reverse of the browser rule for integration accounts. A failed
 * check answers with a 401 invalid_grant error that carries the message and never calls success.
 * The remaining methods describe the step as a required, unconfigurable provider registered under
 * PROVIDER_ID.
 */
package ar.com.valteria.keycloak.authentication.authenticators.directgrant;

import java.util.List;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.OAuthErrorException;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.authenticators.directgrant.AbstractDirectGrantAuthenticator;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

public class DirectGroupAuthenticator extends AbstractDirectGrantAuthenticator {

	private static final Logger logger = Logger.getLogger(DirectGroupAuthenticator.class);
	/**
	 * Identifier returned by getId, used to select this step when building a flow.
	 */
	public static final String PROVIDER_ID = "direct-grant-validate-group";
 
	
	@Override
	public void authenticate(AuthenticationFlowContext context) {
		UserModel user = context.getUser();
        String client = context.getSession().getContext().getClient().getClientId();
         String msg = "";
         // Substring count as in the browser check; for client id "app", a group named
         // "app-admins" gives a count of 1 and passes.
         long grupo = user.getGroupsCountByNameContaining(client);
         if(grupo==0) 
         { 
        	  msg= "DIRECT GRANTT FLOW-ACCESO DENEGADO: El usuario no tiene permisos para utilizar la aplicación"; 
        	  context.getEvent().user(user); 
        	  context.getEvent().error(msg); 
        	  Response challengeResponse = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), OAuthErrorException.INVALID_GRANT, msg);
              // forceChallenge sends this 401 response back at once, without recording the
              // execution as a failure the way the second check does.
              context.forceChallenge(challengeResponse);
        	  logger.infof("USERNAME: %s MSG: %s ",user.getUsername(),msg); 
       	      return; 
          }

         grupo = user.getGroupsCountByNameContaining("integration-users");
         if(grupo==0) {
       	    msg = "DIRECT GRANTT FLOW-ACCESO DENEGADO: El usuario no es un usuario de integración";      	 
       	    context.getEvent().user(user);
        	context.getEvent().error(msg); 
        	Response challengeResponse = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), OAuthErrorException.INVALID_GRANT, msg);
            // This path uses failure with INVALID_USER, so the flow records a failed attempt while
            // the client still receives the 401 invalid_grant body.
            context.failure(AuthenticationFlowError.INVALID_USER,challengeResponse);
      	    logger.infof("USERNAME: %s MSG: %s ",user.getUsername(),msg); 
      	    return;
         }   
        context.success();
	}

	@Override
	public boolean requiresUser() {
		return true;
	}

	@Override
	public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
		return true;
	}

	@Override
	public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
		
	}

	@Override
	public String getDisplayType() {
		return "L2 Group Check Direct-Grant";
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
		// Offering only REQUIRED keeps the step from being set to optional or alternative in a
		// flow.
		return new AuthenticationExecutionModel.Requirement[] {
				AuthenticationExecutionModel.Requirement.REQUIRED};
	}

	@Override
	public boolean isUserSetupAllowed() {		
		return false;
	}

	@Override
	public String getHelpText() {
		return"Valida que el usuario tenga los grupos {<client-id name>,'integration-users'}";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		// No properties to show, matching isConfigurable returning false.
		return null;
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}


}
