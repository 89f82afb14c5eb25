// Stand-in for the portal's layout service: the committed preferences of each window, in memory,
// first read from the stand-in data.
package org.exoplatform.portal.mop.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;
import org.exoplatform.standin.PortalData;
import org.springframework.stereotype.Service;

@Service
public class LayoutService {

  private final Map<String, Portlet> windows = new ConcurrentHashMap<>();

  public LayoutService(PortalData portalData) {
    portalData.getWindows().forEach((storageId, window) -> {
      Map<String, Preference> preferences = new LinkedHashMap<>();
      window.getPreferences().forEach((name, value) -> preferences.put(name, new Preference(name, value)));
      windows.put(storageId, new Portlet(preferences));
    });
  }

  /**
   * @return the committed preferences of the window, null when it doesn't exist
   */
  public Portlet loadCommitted(String storageId) {
    return windows.get(storageId);
  }

  public void saveCommitted(String storageId, Portlet portlet) {
    windows.computeIfPresent(storageId, (id, stored) -> portlet);
  }

  public boolean existsCommitted(String storageId) {
    return windows.containsKey(storageId);
  }

}
