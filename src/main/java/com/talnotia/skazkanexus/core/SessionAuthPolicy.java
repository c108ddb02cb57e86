/*
 * Static checks with no state that read only their arguments.
 */
package com.talnotia.skazkanexus.core;

/** Decides when a saved session may be reused and which result codes require signing in again. */
public final class SessionAuthPolicy {
  private SessionAuthPolicy() {}

  /**
   * An auth_required problem blocks reuse even when credentials exist; a null problem does not
   * block reuse.
   */
  public static boolean canUseSavedSession(boolean hasCredentials, String lastProblem) {
    return hasCredentials && !"auth_required".equals(lastProblem);
  }

  public static boolean requiresSignIn(int eResult) {
    return eResult == 5
        || eResult == 15
        || eResult == 49
        || eResult == 63
        || eResult == 65
        || eResult == 71
        || eResult == 77
        || eResult == 85
        || eResult == 88;
  }

  /**
   * Only 15 qualifies for a refresh, and it is also one of the sign-in codes.
   */
  public static boolean shouldAttemptCredentialRefresh(int eResult) {
    return eResult == 15;
  }
}
