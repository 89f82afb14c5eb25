// Stand-in for the portal's spaces: a space.
package org.exoplatform.social.core.space.model;

public record Space(String id) {

  public String getId() {
    return id;
  }

}
