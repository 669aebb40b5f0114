package com.warrenstrange.googleauth;

/**
 * Interface to the "extended" google authenticator.
 */
public interface IGoogleAuthenticator 
{
    /**
     * Creates new credentials with a newly generated secret key.
     *
     * @return The newly created credentials.
     */
    public GoogleAuthenticatorKey createCredentials();
    
    /**
     * Given an account name, creates Credentials.
     *
     * @param accountName  The account name.
     *
     * @return The newly created credentials.
     */
    public GoogleAuthenticatorKey createCredentials(String accountName);
    
    /**
     * Get the window size for valid verification codes.
     * 
     * @return The current window size
     */
    public int getWindowSize();
    
    /**
     * Set the window size for valid verification codes.
     * This adjusts how many time steps on each side of the current time
     * will have their verification codes accepted.
     * 
     * @param size The new valid window size
     */
    public void setWindowSize(int size);
    
   /**
    * Checks a verification code against the given secret.
    *
    * @param   secret          The user's secret.
    * @param   verificationCode The verification code that the user is trying to
    * validate.
    * 
    * @return True if the verification code is valid, otherwise false.
    */
    public boolean authorize(String secret, int verificationCode) throws GoogleAuthenticatorException;
    
    /**
    * Checks a verification code for the given user.
    *
    * @param   user             The user name.
    * @param   verificationCode The verification code that the user is trying to
    * validate.
    * 
    * @return True if the verification code is valid, otherwise false.
    */
    public boolean authorizeUser(String user, int verificationCode) throws GoogleAuthenticatorException;
    
   /**
    * Checks a verification code for the given user.
    *
    * @param   user             The user name.
    * @param   verificationCode The verification code that the user is trying to
    * validate.
    * @param   variance         The allowed time variance.
    * 
    * @return True if the verification code is valid, otherwise false.
    */
    public boolean authorizeUser(String user, int verificationCode, int variance) throws GoogleAuthenticatorException;
   /**
    * Checks a verification code against the given secret.
    *
    * @param   secret           The user's secret.
    * @param   verificationCode The verification code that the user is trying to
    * validate.
    * @param   variance         The allowed time variance.
    * 
    * @return True if the verification code is valid, otherwise false.
    */
    public boolean authorize(String secret, int verificationCode, int variance) throws GoogleAuthenticatorException;
}
