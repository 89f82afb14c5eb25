// Stand-in for the portal's identities: the identity of a user.
package org.exoplatform.social.core.identity.model;

public class Identity {

  private final String id;

  public Identity(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

}
