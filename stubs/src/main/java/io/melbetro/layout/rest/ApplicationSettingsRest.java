// Stand-in for the portal's layout add-on: the endpoint of its settings drawer, reading a window's
// settings through the plugin of its portlet and writing posted ones, validated then applied.
package io.melbetro.layout.rest;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Profile("layout")
@RequestMapping("layout/windows/{storageId}/settings")
public class ApplicationSettingsRest {

  private final ApplicationSettingsService applicationSettingsService;

  public ApplicationSettingsRest(ApplicationSettingsService applicationSettingsService) {
    this.applicationSettingsService = applicationSettingsService;
  }

  /**
   * @return the schema of the window's settings and their values
   */
  @GetMapping
  @Secured("users")
  public Map<String, Object> getSettings(HttpServletRequest request, @PathVariable("storageId") String storageId) {
    ApplicationSettingsPlugin plugin = getPlugin(storageId);
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("schema", plugin.getSettingsSchema());
    try {
      answer.put("settings", plugin.read(applicationSettingsService.getContext(storageId, request.getRemoteUser())));
    } catch (IllegalAccessException e) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN, e.getMessage());
    } catch (ObjectNotFoundException e) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
    }
    return answer;
  }

  @PutMapping
  @Secured("users")
  public Map<String, Object> saveSettings(HttpServletRequest request,
                                          @PathVariable("storageId") String storageId,
                                          @RequestBody Map<String, Object> settings) {
    ApplicationSettingsPlugin plugin = getPlugin(storageId);
    ApplicationSettingsContext context = applicationSettingsService.getContext(storageId, request.getRemoteUser());
    try {
      plugin.validate(context, settings);
      plugin.apply(context, settings);
    } catch (IllegalArgumentException e) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
    } catch (IllegalAccessException e) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN, e.getMessage());
    } catch (ObjectNotFoundException e) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
    }
    return getSettings(request, storageId);
  }

  private ApplicationSettingsPlugin getPlugin(String storageId) {
    ApplicationSettingsPlugin plugin = applicationSettingsService.getPlugin(storageId);
    if (plugin == null) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No settings for window " + storageId);
    }
    return plugin;
  }

}
