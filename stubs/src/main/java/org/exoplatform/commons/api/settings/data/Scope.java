// Stand-in for the portal's settings: the scope of a setting, such as an application.
package org.exoplatform.commons.api.settings.data;

public record Scope(String type, String id) {

  public static final Scope APPLICATION = new Scope("APPLICATION", null);

  public Scope id(String scopeId) {
    return new Scope(type, scopeId);
  }

}
