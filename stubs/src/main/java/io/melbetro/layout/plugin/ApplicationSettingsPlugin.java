// Stand-in for the portal's layout add-on: what a portlet registers to have its settings read and
// written in the layout.
package io.melbetro.layout.plugin;

import io.melbetro.layout.model.ApplicationSettingsContext;

import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;

public interface ApplicationSettingsPlugin {

  String getPortletName();

  boolean isConfigurableInSiteContainer();

  /**
   * @return the JSON schema of the settings
   */
  Map<String, Object> getSettingsSchema();

  Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException, ObjectNotFoundException;

  void validate(ApplicationSettingsContext context,
                Map<String, Object> settings) throws IllegalAccessException, ObjectNotFoundException;

  void apply(ApplicationSettingsContext context,
             Map<String, Object> settings) throws IllegalAccessException, ObjectNotFoundException;

}
