// Stand-in for the portal's own data: users with their password and memberships, the portal's
// languages, sites and pages with their editors, spaces, categories, Shortcuts settings and the
// windows with their page or site container and preferences, read from portal-data.json.
package org.exoplatform.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

@Data
public class PortalData {

  private Map<String, User>     users;

  /** Language tags, the default one first. */
  private List<String>          languages;

  /** Portal sites by name. */
  private Map<String, Editable> sites;

  /** Pages by reference, such as portal::classic::home. */
  private Map<String, Editable> pages;

  /** Space ids by group id. */
  private Map<String, String>   spaces;

  /** Category names by id. */
  private Map<Long, String>     categories;

  /** Shortcuts settings by name. */
  private Map<String, Setting>  settings;

  /** Windows by storage id. */
  private Map<String, Window>   windows;

  public static PortalData load() {
    try (InputStream input = PortalData.class.getResourceAsStream("/portal-data.json")) {
      return new ObjectMapper().readValue(input, PortalData.class);
    } catch (IOException e) {
      throw new IllegalStateException("portal-data.json not readable", e);
    }
  }

  @Data
  public static class User {
    private String       password;

    /** Memberships such as member:/platform/users. */
    private List<String> memberships;
  }

  @Data
  public static class Editable {
    private List<String> editors = List.of();
  }

  @Data
  public static class Setting {
    private String pageReference;

    private long   spaceId;
  }

  @Data
  public static class Window {
    private String              portletName;

    /** The page of the window, null in a site container. */
    private String              pageReference;

    /** The portal site whose layout holds the window, in a site container. */
    private String              siteContainer;

    /** Whether the window owns the setting it names. */
    private boolean             owner;

    private Map<String, String> preferences = Map.of();
  }

}
