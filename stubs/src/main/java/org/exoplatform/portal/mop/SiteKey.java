// Stand-in for the portal's key of a site, such as the portal site "classic".
package org.exoplatform.portal.mop;

public record SiteKey(String type, String name) {

  public static SiteKey portal(String name) {
    return new SiteKey("portal", name);
  }

}
