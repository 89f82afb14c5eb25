package io.melbetro.appcenter.service;

import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.model.ApplicationForm;
import io.melbetro.appcenter.model.exception.ApplicationNotFoundException;
import io.melbetro.appcenter.storage.ApplicationCenterStorage;
import io.melbetro.appcenter.storage.ApplicationPinStorage;
import io.melbetro.social.cms.model.CMSSetting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.commons.file.services.FileService;
import org.exoplatform.commons.file.services.FileStorageException;
import org.exoplatform.portal.config.UserACL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Applications of the application center: their access, the pins of each user
 * and the contextual applications created from a Shortcuts portlet.
 */
@Service
public class ApplicationCenterService {

  /** Audience of a contextual application: every user of the portal views its window. */
  public static final String       CONTEXTUAL_AUDIENCE = "*:/platform/users";

  @Autowired
  private ApplicationCenterStorage applicationCenterStorage;

  @Autowired
  private ApplicationPinStorage    applicationPinStorage;

  @Autowired
  private UserACL                  userACL;

  @Autowired
  private MyApplicationsSettingsService myApplicationsSettingsService;

  @Autowired
  private FileService              fileService;

  /**
   * @return the application, null when it doesn't exist
   */
  public Application getApplication(long id) {
    return applicationCenterStorage.getApplication(id);
  }

  /**
   * @return whether the user holds one of the audience of the application; an
   *         empty audience admits nobody
   */
  public boolean canAccess(Application application, String username) {
    return application != null && CollectionUtils.isNotEmpty(application.getPermissions())
        && application.getPermissions().stream().anyMatch(permission -> userACL.hasPermission(username, permission));
  }

  /**
   * @return whether the application is shown to the user in the list of the
   *         setting: when the user accesses it, or edits the setting it was
   *         created from
   */
  public boolean isShown(Application application, String settingName, String username, boolean editor) {
    return canAccess(application, username)
        || editor && StringUtils.equals(application.getContextSettingName(), settingName);
  }

  /**
   * @return the ids of the applications pinned by the user, in pin order, without
   *         the deleted applications nor the contextual ones
   */
  public List<Long> getPinnedApplicationIds(String username) {
    return applicationPinStorage.getPinnedApplicationIds(username).stream().filter(id -> {
      Application application = getApplication(id);
      return application != null && !application.isContextual();
    }).toList();
  }

  public void pinApplication(long applicationId, String username) throws ApplicationNotFoundException, IllegalAccessException {
    Application application = getApplication(applicationId);
    if (application == null) {
      throw new ApplicationNotFoundException(String.format("Application %s not found", applicationId));
    }
    if (!canAccess(application, username)) {
      throw new IllegalAccessException(String.format("User %s can't access application %s", username, applicationId));
    }
    if (!application.isActive() || application.isContextual()) {
      throw new IllegalArgumentException("appCenter.pin.pinNotAllowed");
    }
    List<Long> pins = new ArrayList<>(getPinnedApplicationIds(username));
    if (pins.contains(applicationId)) {
      return;
    }
    if (pins.size() >= ApplicationPinStorage.MAX_PINNED_APPLICATIONS) {
      throw new IllegalArgumentException("appCenter.pin.tooManyPins");
    }
    pins.add(applicationId);
    applicationPinStorage.setPinnedApplicationIds(username, pins);
  }

  public void unpinApplication(long applicationId, String username) {
    List<Long> pins = new ArrayList<>(applicationPinStorage.getPinnedApplicationIds(username));
    if (pins.remove(applicationId)) {
      applicationPinStorage.setPinnedApplicationIds(username, pins);
    }
  }

  /**
   * @return the category ids of each given application classified in any
   */
  public Map<Long, List<Long>> getApplicationCategoryIds(List<Long> ids) {
    return applicationCenterStorage.getApplicationCategoryIds(ids);
  }

  /**
   * @return the image of the application, null when it has none
   */
  public InputStream getApplicationImageInputStream(long id) throws FileStorageException {
    Application application = getApplication(id);
    if (application == null || application.getImageFileId() == null) {
      return null;
    }
    return fileService.getFileAsStream(application.getImageFileId());
  }

  /**
   * Creates an active application bound to the setting of a Shortcuts portlet,
   * in the space of that setting, with its illustration and categories.
   *
   * @throws ObjectNotFoundException when the setting doesn't exist
   * @throws IllegalArgumentException when a field is refused
   */
  public Application createCopiedContextApplication(ApplicationForm form,
                                                    byte[] illustration,
                                                    String settingName) throws ObjectNotFoundException {
    CMSSetting setting = myApplicationsSettingsService.getSetting(settingName);
    if (setting == null) {
      throw new ObjectNotFoundException(String.format("Shortcuts setting %s not found", settingName));
    }
    if (StringUtils.isBlank(form.getTitle())) {
      throw new IllegalArgumentException("appCenter.contextual.invalidTitle");
    }
    if (!StringUtils.startsWithAny(form.getUrl(), "http://", "https://", "/")) {
      throw new IllegalArgumentException("appCenter.contextual.invalidUrl");
    }
    Application application = new Application();
    application.setTitle(form.getTitle());
    application.setDescription(form.getDescription());
    application.setType(form.getType());
    application.setUrl(form.getUrl());
    application.setHelpPageURL(form.getHelpPageURL());
    application.setIcon(form.getIcon());
    application.setBadgeName(form.getBadgeName());
    application.setSameTab(form.isSameTab());
    application.setMobile(form.isMobile());
    application.setAllowDetach(form.isAllowDetach());
    application.setActive(true);
    application.setPermissions(List.of(CONTEXTUAL_AUDIENCE));
    application.setContextSettingName(settingName);
    application.setContextSpaceId(setting.getSpaceId());
    if (illustration != null) {
      application.setImageFileId(fileService.writeFile(form.getTitle(), illustration));
    }
    application = applicationCenterStorage.createApplication(application);
    if (form.getCategoryIds() != null) {
      applicationCenterStorage.saveApplicationCategoryIds(application.getId(), form.getCategoryIds());
    }
    return application;
  }

  public void deleteApplication(long id) throws ApplicationNotFoundException {
    if (!applicationCenterStorage.deleteApplication(id)) {
      throw new ApplicationNotFoundException(String.format("Application %s not found", id));
    }
  }

}
