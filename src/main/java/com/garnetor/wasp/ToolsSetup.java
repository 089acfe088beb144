package com.garnetor.wasp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.client.Current;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;

/**
 * <p>Helper class to perform the duties of setting security on the
 * client side of a web service.</p>
 */
public class ToolsSetup {

  /**
   * set security on thread passing.
   * @param name the user name
   * @param password the user password
   * @return true if no error occured
   */
  public static boolean setSecurity(String name, String password) {
     // A null provider makes the three-argument overload use the default authenticator. A
     // NoSuchProviderException is printed and reported as false.
     String  provider = null;
     try {
       return setSecurity(name, password, provider);
     } catch(NoSuchProviderException nspe) {
       nspe.printStackTrace();
       return false;
     }
  }


  /**
   * set security on thread passing for a specified authenticator.
   * @param name the user name
   * @param password the user password
   * @param provider the principal authenticator name.
   * @return true if no error occured
   * @throws NoSuchProviderException if a wrong provider is specified.
   */
  public static boolean setSecurity(String name, String password,
                                    String provider)
    throws NoSuchProviderException
  {
    Current current =
      Current.getInstance();
    // get the configured authenticator for the passed provider
    // or the default authenticator if provider is null.
    PrincipalAuthenticator auth;
    if(provider != null)
      auth = current.getAuthenticator(provider);
    else
      auth = current.getAuthenticator();
    // authenticate the user against the authenticator.
    try {
      // The password is encoded as UTF-8 for the authenticator. A resultCode other than 0 returns
      // false and leaves the thread's credentials unchanged.
      AuthResult result = auth.authenticate(name, password.getBytes(Constants.UTF_8));
      if (result.resultCode != 0) {
        return false;
      }
      // On success these credentials replace whatever Current held.
      setSecurity(new Credentials[] { result.creds });
    } catch(UnsupportedEncodingException e) {
      throw new RuntimeWrappedException(e);
    }
    return true;
  }


  /**
   * set security on thread passing for a list of authenticators.
   * returns the last non SSL realm name if the authentication was successfull
   * @param name the user name
   * @param password the user password
   * @param providers the array of principal authenticator names.
   * @throws NoSuchProviderException if a wrong provider is specified.
   * @throws SecurityException if unable to authenticate
   */
  public static String setSecurity(String name, String password, String[] providers)
    throws NoSuchProviderException, SecurityException
  {
    Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
    Current current =
      Current.getInstance();
    String retVal = null;
    // Providers authenticate in array order and each success replaces the credentials, so only the
    // last provider's credentials stay set. A failure throws SecurityException and stops the loop,
    // leaving credentials from earlier providers set.
    for(int i=0; i<providers.length; ++i){
      // get the configured authenticator for the passed provider
      PrincipalAuthenticator auth = current.getAuthenticator(providers[i]);
      // The return value is the last provider not named "SSL"; it is null when every provider is
      // "SSL" or the array is empty.
      if (!providers[i].equals("SSL")) {
        retVal = providers[i];
      }
      // authenticate the user against each of the authenticators.
      try {
        AuthResult result = auth.authenticate(name, password.getBytes(Constants.UTF_8));
        if (result.resultCode != 0) {
          throw new SecurityException("Unable to authenticate");
        }
        setSecurity(new Credentials[] { result.creds });
      } catch(UnsupportedEncodingException e) {
        throw new RuntimeWrappedException(e);
      }
    }
    return retVal;
  }


  /**
   * allows the setting of optional credentials for the passed port.
   * @param name the user name
   * @param password the user password
   * @param provider the principal authenticator name.
   * @return the service stub, or null if authentication failed
   * @throws NoSuchProviderException if a wrong provider is specified.
   */
  public static Object getSecureStub(String name, String password, String provider,
      String serviceURL, Class serviceIface)
  throws BadPasswordException, WebServiceLookupException, NoSuchProviderException {
    Credentials[] cred = null;
    Current current = null;

    // With a null name, credentials are cleared before the lookup and none are set afterwards.
    if (name != null)
    {
       current = Current.getInstance();
       //find principal authenticator: default or specified by name
       PrincipalAuthenticator auth;
       if(provider != null)
         auth = current.getAuthenticator(provider);
       else
         auth = current.getAuthenticator();
       //authenticate
       try {
         AuthResult result = auth.authenticate(name, password.getBytes(Constants.UTF_8));
         if (result.resultCode != 0) {
           return null;
         }
         cred = new Credentials[] { result.creds };
       } catch(UnsupportedEncodingException e) { //never happens
         throw new RuntimeWrappedException(e);
       }
    } else {   //null username
    	Current.getInstance().setCredentials(null);
    }

    //look up the service stub
    WebServiceLookup lookup = (WebServiceLookup)Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
    Object service = lookup.lookup(serviceURL,serviceIface);
    // Credentials are applied only after the stub has been looked up, and the stub is then given
    // the same provider used for authentication.
    if(name != null){
      current.setCredentials(cred);
      WebServiceHelper.setSecurityProvider(service,provider);
    }
    return service;
  }

  /**
   * just turn on credential passing.
   * @param creds the credentials to pass
   */
  public static void setSecurity(Credentials[] creds) {
    Current current = Current.getInstance();
    current.setCredentials(creds);
  }

  /**
   * just turn off credential passing.
   */
  public static void resetSecurity() {
    Current current = Current.getInstance();
    current.resetCredentials();
  }

  /**
   * Command line version of credentials setup.
   * The credentials are get from the command line or from the given user&password
   * and the authenticator is taken from the given realms
   * @param realms the realm to be used for authentication
   * @param userName the user name
   * @param password the password; if userName == null or password == null the
   *                 user is prompted to enter them from the command line
   * @return the last non SSL realm name
   * @throws SecurityException if unable to authenticate
   */
  public static String setCredentials(String[] realms,
                                String userName,
                                String password) throws SecurityException {
    String name = userName;
    String pass = password;
    if(name == null || pass == null)
      System.out.println("Authentication required:");
    // Empty strings count as missing. readInput returns "" for an empty line, so the prompt
    // repeats until a non-empty value is typed.
    while(name == null || name.equals(""))
      name = readInput("  username:","");
    while(pass == null || pass.equals(""))
      pass = readInput("  password:","");
    try {
      return ToolsSetup.setSecurity( name, pass, realms );
    } catch(NoSuchProviderException e) {
      // A provider error becomes a SecurityException that carries the provider message.
      throw new SecurityException("Unable to authenticate user."+
                                  "No such provider:"+e.getMessage());
    }
  }

  private static BufferedReader stdin;

  private static String readInput(String prompt, String defValue)
                                                throws SecurityException {
    if(stdin == null)
      stdin = new BufferedReader(new InputStreamReader(System.in));
    BufferedReader br = stdin;
    try {
      System.out.print(prompt);
      String out = br.readLine();
      if(out == null)
        throw new SecurityException("Cannot read user input: end of input");
      // An empty line yields defValue.
      if(out.length() == 0)
        out = defValue;
      return out;
    } catch(IOException e) {
      throw new SecurityException("Cannot read user input:"+e.getMessage());
    }
  }
}
