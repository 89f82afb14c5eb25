// Stand-in for the portal's layout add-on: the registered settings plugins, the windows of the
// stand-in data as settings contexts, their preference writes and which of them own their setting.
package io.melbetro.layout.service;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;
import org.exoplatform.standin.PortalData;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("layout")
public class ApplicationSettingsService {

  private final Map<String, ApplicationSettingsPlugin> plugins = new ConcurrentHashMap<>();

  private final Set<String>                            owners  = ConcurrentHashMap.newKeySet();

  private final PortalData                             portalData;

  private final LayoutService                          layoutService;

  public ApplicationSettingsService(PortalData portalData, LayoutService layoutService) {
    this.portalData = portalData;
    this.layoutService = layoutService;
    portalData.getWindows().forEach((storageId, window) -> {
      if (window.isOwner()) {
        owners.add(storageId);
      }
    });
  }

  public void addPlugin(ApplicationSettingsPlugin plugin) {
    plugins.put(plugin.getPortletName(), plugin);
  }

  /**
   * @return the plugin of the window's portlet, null when the window doesn't
   *         exist or its portlet has no plugin for where it stands
   */
  public ApplicationSettingsPlugin getPlugin(String storageId) {
    PortalData.Window window = portalData.getWindows().get(storageId);
    ApplicationSettingsPlugin plugin = window == null ? null : plugins.get(window.getPortletName());
    return plugin == null || window.getSiteContainer() != null && !plugin.isConfigurableInSiteContainer() ? null : plugin;
  }

  public ApplicationSettingsContext getContext(String storageId, String username) {
    PortalData.Window window = portalData.getWindows().get(storageId);
    Map<String, String> preferences = new HashMap<>();
    for (Preference preference : layoutService.loadCommitted(storageId)) {
      preferences.put(preference.getName(), preference.getValue());
    }
    boolean siteContainer = window.getSiteContainer() != null;
    String siteName = siteContainer ? window.getSiteContainer() : window.getPageReference().split("::")[1];
    return new ApplicationSettingsContext(Long.parseLong(storageId),
                                          "app-center/" + window.getPortletName(),
                                          preferences,
                                          siteContainer,
                                          true,
                                          null,
                                          SiteKey.portal(siteName),
                                          window.getPageReference(),
                                          0L,
                                          username);
  }

  /**
   * @return whether the window owns the setting it names
   */
  public boolean isOwner(ApplicationSettingsContext context) {
    return owners.contains(String.valueOf(context.getApplicationId()));
  }

  public void updatePreferences(ApplicationSettingsContext context, Map<String, String> preferences) {
    String storageId = String.valueOf(context.getApplicationId());
    Map<String, Preference> stored = new LinkedHashMap<>();
    layoutService.loadCommitted(storageId).forEach(preference -> stored.put(preference.getName(), preference));
    Portlet portlet = new Portlet(stored);
    preferences.forEach(portlet::setValue);
    layoutService.saveCommitted(storageId, portlet);
  }

  /**
   * Writes the preferences and marks the window as the owner of its setting.
   */
  public void markOwner(ApplicationSettingsContext context, Map<String, String> preferences) {
    updatePreferences(context, preferences);
    owners.add(String.valueOf(context.getApplicationId()));
  }

}
