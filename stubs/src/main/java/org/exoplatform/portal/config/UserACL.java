// Stand-in for the portal's access control: memberships and edit rights from the stand-in data.
package org.exoplatform.portal.config;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.standin.PortalData;
import org.springframework.stereotype.Service;

@Service
public class UserACL {

  private final PortalData portalData;

  public UserACL(PortalData portalData) {
    this.portalData = portalData;
  }

  /**
   * @param expression a membership such as {@code *:/platform/users}, any
   *          membership type of the group matching {@code *}
   */
  public boolean hasPermission(String username, String expression) {
    // Only the user's listed memberships count in this stub, while the portal's UserACL also
    // grants its super user every permission.
    PortalData.User user = portalData.getUsers().get(username);
    String type = StringUtils.substringBefore(expression, ":");
    String group = StringUtils.substringAfter(expression, ":");
    return user != null && user.getMemberships()
                               .stream()
                               .anyMatch(membership -> StringUtils.substringAfter(membership, ":").equals(group)
                                   && ("*".equals(type) || StringUtils.substringBefore(membership, ":").equals(type)));
  }

  public boolean hasEditPermissionOnPage(String pageReference, String username) {
    PortalData.Editable page = portalData.getPages().get(pageReference);
    return page != null && page.getEditors().contains(username);
  }

  public boolean hasEditPermissionOnSite(SiteKey siteKey, String username) {
    PortalData.Editable site = "portal".equals(siteKey.type()) ? portalData.getSites().get(siteKey.name()) : null;
    return site != null && site.getEditors().contains(username);
  }

}
