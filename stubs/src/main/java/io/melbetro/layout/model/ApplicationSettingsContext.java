// Stand-in for the portal's layout add-on: the window whose settings a user reads or writes.
package io.melbetro.layout.model;

import java.util.Map;

import org.exoplatform.portal.mop.SiteKey;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ApplicationSettingsContext {

  /** The storage id of the window. */
  private long                applicationId;

  /** The portlet of the window, such as app-center/AppCenterMyApplicationsPortlet. */
  private String              contentId;

  private Map<String, String> preferences;

  private boolean             siteContainer;

  private boolean             editable;

  /** The container holding the window, null at the top of its layout. */
  private String              containerId;

  private SiteKey             siteKey;

  /** The page of the window, null in a site container. */
  private String              pageReference;

  private long                spaceId;

  private String              username;

}
