package io.melbetro.appcenter.storage;

import io.melbetro.social.util.JsonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * User setting that stores the ids of the applications a user has pinned, as a
 * JSON array.
 */
@Component
public class ApplicationPinStorage {

  /**
   * Pins of every user live under this one application scope, keyed per user by the username
   * context.
   */
  public static final Scope              PINS_SCOPE       =
                                                    Scope.APPLICATION.id("PinnedApplications");

  public static final String             PINS_KEY         = "pins";

  public static final int                MAX_PINNED_APPLICATIONS = 100;

  private static final Log               LOG              =
                                             ExoLogger.getLogger(ApplicationPinStorage.class);

  @Autowired
  private SettingService                 settingService;

  /**
   * @param username the username of the user whose pins ids are requested
   * @return the positive ids of the applications the user has pinned, in their
   *         stored order, without duplicates and at most
   *         {@link #MAX_PINNED_APPLICATIONS}. Empty when none is stored or the
   *         stored value is unreadable
   */
  public List<Long> getPinnedApplicationIds(String username) {
    SettingValue<?> settingValue =
                                 settingService.get(Context.USER.id(username),
                                                    PINS_SCOPE,
                                                    PINS_KEY);
    // A missing, null or blank setting reads as no pins rather than failing.
    if (settingValue == null
        || settingValue.getValue() == null
        || StringUtils.isBlank(settingValue.getValue().toString())) {
      return Collections.emptyList();
    }
    try {
      Long[] applicationIds = JsonUtils.fromJsonString(settingValue.getValue().toString(),
                                                       Long[].class);
      // Nulls and ids under 1 are dropped, and duplicates keep their first place before the cap:
      // [3, null, 0, 3, 7] reads as [3, 7]. The returned list is unmodifiable.
      return applicationIds == null ? Collections.emptyList() : Arrays.stream(applicationIds).filter(Objects::nonNull).filter(id -> id > 0).distinct().limit(MAX_PINNED_APPLICATIONS).toList();
    } catch (Exception e) {
      LOG.debug("Pinned applications of user {} aren't a JSON array of ids, read as none", username, e);
      return Collections.emptyList();
    }
  }

  /**
   * Store the ids of the applications the user has pinned.
   * 
   * @param username       the username of the user whose pins are modified
   * @param applicationIds the ids of the pinned applications
   */
  public void setPinnedApplicationIds(String username, List<Long> applicationIds) {
    // The list is stored as given; filtering and the cap apply only when it is read back.
    settingService.set(Context.USER.id(username),
                       PINS_SCOPE,
                       PINS_KEY,
                       SettingValue.create(JsonUtils.toJsonString(applicationIds)));
  }

}
