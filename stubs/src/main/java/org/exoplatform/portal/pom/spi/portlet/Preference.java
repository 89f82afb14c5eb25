// Stand-in for the portal's window storage: one preference of a window.
package org.exoplatform.portal.pom.spi.portlet;

public record Preference(String name, String value) {

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

}
