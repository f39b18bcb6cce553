/*
 * Gates browser logins by group membership once an earlier step has identified the user.
 * authenticate lets the login through only if the user belongs to a group whose name contains the
 * requesting client's id and to no group whose name contains "integration-users". Each denial
 * re-renders the username/password form with an error message and reports a flow failure. This
 * covers a missing user, a failed group check and an exception raised inside the checks.
 */
package ar.com.valteria.keycloak.authentication.authenticators.browser;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.browser.AbstractUsernameFormAuthenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

import org.keycloak.services.ServicesLogger;

public class GroupAuthenticator extends AbstractUsernameFormAuthenticator implements Authenticator {
	private static final Logger logger = Logger.getLogger(GroupAuthenticator.class);
	@Override
	public void authenticate(AuthenticationFlowContext context) {
        UserModel user = context.getUser();
        // The client id is read before the try block, so an exception here is not handled by the
        // catch clauses below.
        String client = context.getSession().getContext().getClient().getClientId();
		try {
		     if (user == null) { 
 	            context.getEvent().error("user_not_found");
 	            Response challengeResponse = context.form().setError("Usuario Invalido").createLoginUsernamePassword();
 	            // challenge and failure get the same form response, so the user sees the login
 	            // page with the message while the flow records INVALID_USER.
 	            context.challenge(challengeResponse); 	 
 	           context.failure(AuthenticationFlowError.INVALID_USER,challengeResponse);
 	    	   logger.infof("BROWSER FLOW-ACCESO DENEGADO: USERNAME: NULL");
 	    	   return; 	                 
		     }
		     // The match is by substring: for client id "app", groups named "app-users" or "myapp"
		     // both count, and any non-zero count passes.
		     long grupo = user.getGroupsCountByNameContaining(client);
             if(grupo==0) { 
           	  context.getEvent().user(user); 
           	  context.getEvent().error("BROWSER FLOW-ACCESO DENEGADO: El usuario:"+ user.getUsername() + " no el  groupo:" + client); 
           	  logger.infof("ACCESS DENIED: BROWSER FLOW - USERNAME: %s NOT JOIN: %s GROUP",user.getUsername(),client); 
            	 Response challengeResponse = context.form().setError("No tiene Acceso").createLoginUsernamePassword();
      	         context.challenge(challengeResponse); 	 
      	         context.failure(AuthenticationFlowError.ACCESS_DENIED,challengeResponse);
     	         return; 
           }
           // Membership in a group whose name contains "integration-users" blocks browser login
           // even after the client check passed; the direct-grant authenticator requires that same
           // group instead.
           grupo = user.getGroupsCountByNameContaining("integration-users");
           if(grupo!=0) {
        	     context.getEvent().user(user);
             	 context.getEvent().error("BROWSER FLOW-ACCESO DENEGADO: El usuario:"+ user.getUsername() + " posee el group integration-users"); 
          	     logger.infof("BROWSER FLOW-ACCESO DENEGADO:  USERNAME: %s JOINED : %s GROUP integration-users",user.getUsername(),client);
            	 Response challengeResponse = context.form().setError("No tiene Acceso").createLoginUsernamePassword();
       	         context.challenge(challengeResponse);   	 
    	         context.failure(AuthenticationFlowError.ACCESS_DENIED,challengeResponse);
    	         return; 
             }            
	       context.success();
	    
	    }	     
	    catch (ModelDuplicateException mde) {
	          ServicesLogger.LOGGER.modelDuplicateException(mde);
	          logger.errorf("BROWSER FLOW-Exeception 1: %s",mde.getMessage());
         	  Response challengeResponse = context.form().setError("No tiene Acceso").createLoginUsernamePassword();
   	          context.challenge(challengeResponse); 	 
	          context.failure(AuthenticationFlowError.ACCESS_DENIED,challengeResponse);
	          return;
	    }	     
	    catch (Exception e) {
	          logger.errorf("BROWSER FLOW-Exeception 2: %s",e.getMessage());
	          Response challengeResponse = context.form().setError("No tiene Acceso").createLoginUsernamePassword();
	          context.challenge(challengeResponse);	          
	          context.failure(AuthenticationFlowError.ACCESS_DENIED,challengeResponse);
	          return;
	    }
   }

	
	/**
	 * Nothing is posted back to this step; every decision is made in authenticate.
	 */
	@Override
	public void action(AuthenticationFlowContext context) {
		
	}

	@Override
	public boolean requiresUser() {
		return true;
	}

	@Override
	public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
		// Always reports itself as configured, so setRequiredActions has nothing to add for any
		// user.
		return true;		
	}

	@Override
	public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
	}

	/**
	 * Reads the "username" field from the decoded form body; returns null when the field was not
	 * submitted.
	 */
	protected String retrieveUsername (AuthenticationFlowContext context) {	    
		MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
		return inputData.getFirst("username");
	}
	
	@Override
	public void close() {

	}

}
