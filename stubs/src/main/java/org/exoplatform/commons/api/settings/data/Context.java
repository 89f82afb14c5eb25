// Stand-in for the portal's settings: the context of a setting, such as a user.
package org.exoplatform.commons.api.settings.data;

public record Context(String type, String id) {

  public static final Context USER = new Context("USER", null);

  public Context id(String contextId) {
    return new Context(type, contextId);
  }

}
