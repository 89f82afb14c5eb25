package io.melbetro.appcenter.service;

import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.model.ApplicationCopy;
import io.melbetro.appcenter.model.ApplicationForm;
import io.melbetro.appcenter.model.ApplicationListCopy;
import io.melbetro.appcenter.model.exception.ApplicationNotFoundException;
import io.melbetro.appcenter.model.exception.WindowPreferencesTimeoutException;
import io.melbetro.appcenter.storage.PortletWindow;
import io.melbetro.appcenter.storage.PortletWindowStorage;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.util.JsonUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Copies and consumes the <i>data.init</i> preference of the <i>My
 * Applications</i> portlet.
 * <p>
 * A copied window carries in <i>data.init</i> the contextual applications of
 * the copied list and its header titles. Consuming it creates copies of those
 * applications for the setting of the window, stores their identifiers in the
 * window and resets the marker.
 */
@Service
public class MyApplicationsCopyService {

  public static final String    NAME_PREFERENCE           = "name";

  public static final String    APPLICATION_ID_PREFERENCE = "applicationId";

  public static final String    DATA_INIT_PREFERENCE      = "data.init";

  private static final Log      LOG                       =
                                                          ExoLogger.getLogger(MyApplicationsCopyService.class);

  private static final String   TITLE_FIELD               = "title";

  private static final String   DESCRIPTION_FIELD         = "description";

  /** Largest base64 illustration carried over. */
  private static final int      MAX_ILLUSTRATION_BASE64   = 136_536; // ~100KB

  /** Windows being consumed in this VM. */
  private final Set<String>     consumingWindows          = ConcurrentHashMap.newKeySet();

  @Autowired
  private ApplicationCenterService   applicationCenterService;

  @Autowired
  private MyApplicationsSettingsService myApplicationsSettingsService;

  @Autowired
  private TranslationService    translationService;

  @Autowired
  private PortletWindowStorage  windowStorage;

  /**
   * @return the preferences of a copied window: all of them for a draft,
   *         otherwise without the setting name and the application id, with a
   *         {@link #DATA_INIT_PREFERENCE} carrying the copied list
   */
  public Map<String, String> getCopyPreferences(Map<String, String> preferences,
                                               boolean draft,
                                               String username) {
    // Preserves the iteration order of the source preferences. Null input gives an empty map.
    Map<String, String> copyPreferences = new LinkedHashMap<>();
    if (preferences == null) {
      return copyPreferences;
    }
    // A draft keeps every preference, including the name, the application id and the marker.
    if (draft) {
      copyPreferences.putAll(preferences);
      return copyPreferences;
    }
    // The name, application id and marker are left out, so the copy gets its own setting name and
    // the marker set below.
    preferences.forEach((name, value) -> {
      if (!StringUtils.equalsAny(name,
                                 NAME_PREFERENCE,
                                 APPLICATION_ID_PREFERENCE,
                                 DATA_INIT_PREFERENCE)) {
        copyPreferences.put(name, value);
      }
    });
    String payload = preferences.get(DATA_INIT_PREFERENCE);
    String settingName = preferences.get(NAME_PREFERENCE);
    if (StringUtils.isNotBlank(payload)) {
      // The copied window wasn't consumed yet: its payload is carried as-is
      copyPreferences.put(DATA_INIT_PREFERENCE, payload);
    } else if (StringUtils.isNotBlank(settingName)) {
      // The applicationId preference is passed as the legacy setting name. It is only used to look
      // up header titles when the setting has none.
      ApplicationListCopy listCopy = getListCopy(settingName,
                                                 preferences.get(APPLICATION_ID_PREFERENCE),
                                                 preferences.get("applicationIds"),
                                                 username);
      // With no header title and no copied application there is no list. The copy then gets no
      // data.init preference at all.
      if (listCopy != null) {
        copyPreferences.put(DATA_INIT_PREFERENCE, JsonUtils.toJsonString(listCopy));
      }
    }
    return copyPreferences;
  }

  /**
   * Creates the copies of the applications of the list carried by the payload
   * and copies its header title when the setting has none. A listed
   * application that isn't copied is kept when it isn't contextual, belongs to
   * this setting or cannot be read.
   *
   * @return the comma-separated identifiers of the applications to carry over to the window
   */
  public String consumeCopy(String settingName, String payload, String applicationIds) {
    // An unreadable payload gives null. Then nothing is created, and each listed id is only
    // checked by isKeptByCopy.
    ApplicationListCopy listCopy = parseListCopy(settingName, payload);
    Map<Long, ApplicationCopy> copiedApplications = getCopiedApplications(listCopy);
    List<Long> ids = new ArrayList<>();
    // The output follows the order of applicationIds, not of the payload. A payload entry whose id
    // isn't in that list is never created. A failed creation drops its id.
    for (Long id : MyApplicationsSettingsService.getApplicationIds(applicationIds)) {
      ApplicationCopy copiedApplication = copiedApplications.get(id);
      if (copiedApplication != null) {
        Long createdId = createCopiedApplication(settingName, copiedApplication);
        if (createdId != null) {
          ids.add(createdId);
        }
      } else if (isKeptByCopy(id, settingName)) {
        ids.add(id);
      }
    }
    // The header title is copied after the applications, and its failure is only logged.
    copyHeaderTitle(settingName, listCopy == null ? null : listCopy.getHeaderTitles());
    // An empty list gives an empty string.
    return StringUtils.join(ids, ",");
  }

  /**
   * Copies the list of a window to a new setting: creates in it the copies of
   * the contextual applications that the list names, read from the setting of
   * the window or, when the window carries a copy, from that copy as it is,
   * and copies the header title.
   *
   * @return the identifier of each created copy by the identifier of its
   *         source, {@code null} when the creation refused it
   */
  public Map<Long, Long> copyListToSetting(Map<String, String> preferences, String settingName, String username) {
    Map<Long, Long> createdIds = new LinkedHashMap<>();
    ApplicationListCopy listCopy = parseListCopy(settingName,
                                                 getCopyPreferences(preferences, false, username).get(DATA_INIT_PREFERENCE));
    Map<Long, ApplicationCopy> copiedApplications = getCopiedApplications(listCopy);
    for (Long id : MyApplicationsSettingsService.getApplicationIds(preferences.get("applicationIds"))) {
      if (copiedApplications.containsKey(id)) {
        createdIds.put(id, createCopiedApplication(settingName, copiedApplications.get(id)));
      }
    }
    copyHeaderTitle(settingName, listCopy == null ? null : listCopy.getHeaderTitles());
    return createdIds;
  }

  /**
   * @return the setting name stored in the window, storing the generated one
   *         when missing
   */
  public String getOrStoreSettingName(String storageId, Supplier<String> nameGenerator) {
    // The generator runs on every call, even when a name is already stored. Its value is then
    // unused.
    return windowStorage.getOrSetPreference(storageId, NAME_PREFERENCE, nameGenerator.get());
  }

  /**
   * Saves a single preference of a window.
   */
  public void saveWindowPreference(String storageId, String name, String value) {
    // A HashMap is used because it accepts a null value, which Map.of would reject with a
    // NullPointerException.
    Map<String, String> values = new HashMap<>();
    values.put(name, value);
    windowStorage.savePreferences(storageId, values);
  }

  /**
   * Consumes the marker of a window: creates the copied applications, then
   * stores their identifiers and resets the marker. The created copies are
   * deleted when the consumption can't be stored.
   *
   * @return the preferences of the window, {@code null} when the window is
   *         already being consumed in this VM
   * @throws WindowPreferencesTimeoutException when the window couldn't be
   *           updated in time
   */
  public Map<String, String> consumeWindowCopy(String storageId, String settingName) {
    // This is a per-VM guard keyed by storage id. A second concurrent call for the same window
    // returns null at once instead of waiting. Other VMs are not guarded here, and
    // storeConsumption rechecks the window for them.
    if (!consumingWindows.add(storageId)) {
      return null;
    }
    // Once this is true, the finally block no longer releases the guard. The release callback
    // given to callOnWindow does it instead, so the guard is released exactly once on each path.
    boolean claimHandedOver = false;
    try {
      Map<String, String> preferences = windowStorage.getPreferences(storageId);
      String payload = preferences.get(DATA_INIT_PREFERENCE);
      // The returned map is the one read before the empty marker was saved.
      if (StringUtils.isBlank(payload)) {
        // Nothing to consume: store an empty marker
        windowStorage.savePreferences(storageId, Map.of(DATA_INIT_PREFERENCE, StringUtils.EMPTY));
        return preferences;
      }
      // A marker is consumed only by a window whose stored setting name matches the caller's.
      if (!StringUtils.equals(preferences.get(NAME_PREFERENCE), settingName)) {
        // The marker belongs to another setting name: left untouched
        return preferences;
      }
      // The source ids are kept to tell created copies apart from carried ids if they must be
      // deleted.
      String sourceIds = preferences.get("applicationIds");
      String applicationIds = consumeCopy(settingName, payload, sourceIds);
      claimHandedOver = true;
      Map<String, String> stored;
      try {
        // The guard is released by the window storage once done
        stored = windowStorage.callOnWindow(storageId,
                                            window -> storeConsumption(window,
                                                                       settingName,
                                                                       payload,
                                                                       applicationIds),
                                            () -> consumingWindows.remove(storageId));
      } catch (WindowPreferencesTimeoutException e) {
        // A timeout is rethrown without deleting the created copies.
        throw e;
      } catch (RuntimeException e) {
        // Any other storage failure deletes the created copies, then rethrows.
        deleteCreatedApplications(sourceIds, applicationIds);
        throw e;
      }
      if (stored == null) {
        // The window changed meanwhile: the created copies are dropped
        deleteCreatedApplications(sourceIds, applicationIds);
        // The preferences are read again, so the caller sees what the other writer stored.
        return windowStorage.getPreferences(storageId);
      }
      return stored;
    } finally {
      if (!claimHandedOver) {
        consumingWindows.remove(storageId);
      }
    }
  }

  /**
   * Stores the created identifiers and resets the marker of the window.
   *
   * @return the preferences of the window once updated, {@code null} when its
   *         setting name or marker changed since the consumption started
   */
  private Map<String, String> storeConsumption(PortletWindow window,
                                               String settingName,
                                               String payload,
                                               String applicationIds) {
    // This is a copy, so the map returned to the caller is not the window's own. The name and
    // marker are compared with the values read before the copies were created. If another consumer
    // reset the marker meanwhile, the payload differs and nothing is stored.
    Map<String, String> preferences = new HashMap<>(window.getPreferences());
    if (!StringUtils.equals(preferences.get(NAME_PREFERENCE), settingName)
        || !StringUtils.equals(preferences.get(DATA_INIT_PREFERENCE), payload)) {
      return null;
    }
    Map<String, String> consumed = new HashMap<>();
    consumed.put("applicationIds", applicationIds);
    consumed.put(DATA_INIT_PREFERENCE, StringUtils.EMPTY);
    // The new ids and the emptied marker are written in one save.
    window.savePreferences(consumed);
    preferences.putAll(consumed);
    return preferences;
  }

  private ApplicationListCopy getListCopy(String settingName,
                                          String legacySettingName,
                                          String applicationIds,
                                          String username) {
    // The header title is read from the setting name first, then from the legacy name when the
    // first gives no label.
    Map<String, String> headerTitles = getLabels("myApplicationsPortlet",
                                                 settingName,
                                                 "headerTitle");
    if (headerTitles.isEmpty() && StringUtils.isNotBlank(legacySettingName)) {
      headerTitles = getLabels("myApplicationsPortlet", legacySettingName, "headerTitle");
    }
    // Only the active contextual applications of this setting, with permissions, are copied
    List<Application> listed = MyApplicationsSettingsService.getApplicationIds(applicationIds)
                                                            .stream()
                                                            .map(applicationCenterService::getApplication)
                                                            .filter(application -> isCopied(application, settingName))
                                                            .toList();
    // Without a user, all of them are carried
    List<Application> applications = listed.stream().filter(isCarriedTo(listed, settingName, username)).toList();
    // Categories are read in one call for all carried applications. A failure there only leaves
    // them out.
    Map<Long, List<Long>> categoryIds = getCategoryIds(applications);
    List<ApplicationCopy> copies = applications.stream()
                                               .map(application -> toCopy(application, categoryIds.get(application.getId())))
                                               .toList();
    // Null when there is neither a header title nor an application to carry.
    return headerTitles.isEmpty() && copies.isEmpty() ? null : new ApplicationListCopy(headerTitles, copies);
  }

  private Map<Long, ApplicationCopy> getCopiedApplications(ApplicationListCopy listCopy) {
    // One copy per id, from the first 100 copied applications
    Map<Long, ApplicationCopy> copiedApplications = new HashMap<>();
    if (listCopy != null && listCopy.getApplications() != null) {
      // Only the first 100 non-null entries count, and duplicates count toward the 100. With
      // putIfAbsent the first entry of a repeated id wins.
      listCopy.getApplications()
              .stream()
              .filter(Objects::nonNull)
              .limit(100)
              .forEach(application -> copiedApplications.putIfAbsent(application.getId(),
                                                                     application));
    }
    return copiedApplications;
  }

  private boolean isCopied(Application application, String settingName) {
    return application != null && application.isContextual()
        && StringUtils.equals(application.getContextSettingName(), settingName)
        && application.isActive() && CollectionUtils.isNotEmpty(application.getPermissions());
  }

  private Predicate<Application> isCarriedTo(List<Application> listed, String settingName, String username) {
    if (username == null) {
      return application -> true;
    }
    // Because anyMatch stops at the first match, canEditSettings runs only when the user can't
    // access at least one listed application.
    boolean editor = listed.stream().anyMatch(application -> !applicationCenterService.canAccess(application, username))
        && myApplicationsSettingsService.canEditSettings(settingName, username);
    return application -> applicationCenterService.isShown(application, settingName, username, editor);
  }

  private ApplicationCopy toCopy(Application application, List<Long> categoryIds) {
    // The source id is kept so consumeCopy can match this copy to the window's applicationIds.
    String id = String.valueOf(application.getId());
    ApplicationCopy copy = new ApplicationCopy();
    copy.setId(application.getId());
    copy.setTitle(application.getTitle());
    copy.setDescription(application.getDescription());
    copy.setTitles(getLabels("appCenter", id, TITLE_FIELD));
    copy.setDescriptions(getLabels("appCenter", id, DESCRIPTION_FIELD));
    copy.setType(application.getType());
    copy.setUrl(application.getUrl());
    copy.setHelpPageURL(application.getHelpPageURL());
    copy.setIcon(application.getIcon());
    copy.setBadgeName(application.getBadgeName());
    copy.setSameTab(application.isSameTab());
    copy.setMobile(application.isMobile());
    copy.setAllowDetach(application.isAllowDetach());
    copy.setIllustration(getIllustration(application));
    copy.setCategoryIds(categoryIds);
    return copy;
  }

  private Map<Long, List<Long>> getCategoryIds(List<Application> applications) {
    if (applications.isEmpty()) {
      return Map.of();
    }
    try {
      return applicationCenterService.getApplicationCategoryIds(applications.stream()
                                                                            .map(Application::getId)
                                                                            .toList());
    } catch (RuntimeException e) {
      LOG.debug("Categories of copied applications not copied", e);
      return Map.of();
    }
  }

  private String getIllustration(Application application) {
    if (application.getImageFileId() == null) {
      return null;
    }
    // A null stream gives no illustration.
    try (InputStream inputStream = applicationCenterService.getApplicationImageInputStream(application.getId())) {
      // At most 100KB: one more byte is read to detect larger images
      byte[] content = inputStream == null ? null : inputStream.readNBytes(102401);
      return content != null && content.length <= 102400 ? Base64.getEncoder()
                                                                 .encodeToString(content)
                                                         : null;
    } catch (Exception e) { // NOSONAR
      LOG.debug("Illustration of application {} not copied", application.getId(), e);
      return null;
    }
  }

  private Long createCopiedApplication(String settingName, ApplicationCopy copiedApplication) {
    ApplicationForm form = new ApplicationForm();
    form.setTitle(copiedApplication.getTitle());
    form.setDescription(copiedApplication.getDescription());
    form.setType(copiedApplication.getType());
    form.setUrl(copiedApplication.getUrl());
    form.setHelpPageURL(copiedApplication.getHelpPageURL());
    form.setIcon(copiedApplication.getIcon());
    form.setBadgeName(copiedApplication.getBadgeName());
    form.setSameTab(copiedApplication.isSameTab());
    form.setMobile(copiedApplication.isMobile());
    form.setAllowDetach(copiedApplication.isAllowDetach());
    List<Long> categoryIds = copiedApplication.getCategoryIds();
    // Only the first 100 category ids are passed on.
    form.setCategoryIds(categoryIds == null ? null : categoryIds.stream().limit(100).toList());
    Application createdApplication;
    try {
      createdApplication =
                         applicationCenterService.createCopiedContextApplication(form,
                                                                                 decodeIllustration(copiedApplication.getIllustration()),
                                                                                 settingName);
    } catch (ObjectNotFoundException | IllegalArgumentException e) {
      LOG.debug("Application {} not copied for {}", copiedApplication.getId(), settingName, e);
      return null;
    } catch (RuntimeException e) {
      LOG.warn("Application {} not copied for {}", copiedApplication.getId(), settingName, e);
      return null;
    }
    String id = String.valueOf(createdApplication.getId());
    // Titles are saved as plain text, and descriptions as rich text.
    saveLabels("appCenter", id, TITLE_FIELD, copiedApplication.getTitles(), false);
    saveLabels("appCenter", id, DESCRIPTION_FIELD, copiedApplication.getDescriptions(), true);
    return createdApplication.getId();
  }

  private void deleteCreatedApplications(String sourceIds, String applicationIds) {
    List<Long> source = MyApplicationsSettingsService.getApplicationIds(sourceIds);
    for (Long id : MyApplicationsSettingsService.getApplicationIds(applicationIds)) {
      // Only ids absent from the source list are deleted, because those are the copies created by
      // this consumption. A copy that is already gone is ignored.
      if (!source.contains(id)) {
        try {
          applicationCenterService.deleteApplication(id);
        } catch (ApplicationNotFoundException e) {
          LOG.debug("Copied application {} already deleted", id, e);
        } catch (RuntimeException e) { // NOSONAR Best effort clean-up
          LOG.warn("Unable to delete copied application {} of a consumption not stored", id, e);
        }
      }
    }
  }

  private boolean isKeptByCopy(Long id, String settingName) {
    Application application;
    try {
      application = applicationCenterService.getApplication(id);
    } catch (RuntimeException e) {
      LOG.warn("Application {} kept in the list of {}: it cannot be read", id, settingName, e);
      // An application that can't be read stays in the list. A missing one, or a contextual one of
      // another setting, is dropped.
      return true;
    }
    return application != null
        && (!application.isContextual() || StringUtils.equals(application.getContextSettingName(), settingName));
  }

  private byte[] decodeIllustration(String illustration) {
    // The bound is the base64 length of 102400 bytes: 4 × ceil(102400 / 3) = 4 × 34134 = 136536
    // characters. Longer or blank input carries no illustration.
    if (StringUtils.isBlank(illustration) || illustration.length() > MAX_ILLUSTRATION_BASE64) {
      return null;
    }
    try {
      return Base64.getDecoder().decode(illustration);
    } catch (IllegalArgumentException e) {
      LOG.debug("Copied illustration dropped: not base64", e);
      return null;
    }
  }

  private void copyHeaderTitle(String settingName, Map<String, String> headerTitles) {
    // A failure to copy the header title must not compromise the applications already copied
    try {
      copyHeaderTitleLabels(settingName, headerTitles);
    } catch (RuntimeException e) {
      LOG.warn("Header title not copied for {}", settingName, e);
    }
  }

  private void copyHeaderTitleLabels(String settingName, Map<String, String> headerTitles) {
    // Null or empty titles leave the setting unchanged.
    if (headerTitles == null || headerTitles.isEmpty()) {
      return;
    }
    // Only copied when the setting has no header title yet
    if (getLabels("myApplicationsPortlet", settingName, "headerTitle").isEmpty()) {
      saveLabels("myApplicationsPortlet", settingName, "headerTitle", headerTitles, false);
    }
  }

  private ApplicationListCopy parseListCopy(String settingName, String payload) {
    try {
      return JsonUtils.fromJsonString(payload, ApplicationListCopy.class);
    } catch (Exception e) { // NOSONAR
      LOG.debug("Unreadable copy carried by {} dropped", settingName, e);
      return null;
    }
  }

  private Map<String, String> getLabels(String objectType, String objectId, String fieldName) {
    Map<String, String> labels = new LinkedHashMap<>();
    try {
      // Only a not-found failure is turned into an empty map. Other failures propagate to the
      // caller.
      TranslationField translationField = translationService.getTranslationField(objectType, objectId, fieldName);
      if (translationField != null && translationField.getLabels() != null) {
        translationField.getLabels()
                        .forEach((locale, label) -> {
                          // Labels with a null locale or a blank text are skipped. Keys are
                          // language tags, for example "fr".
                          if (locale != null && StringUtils.isNotBlank(label)) {
                            labels.put(locale.toLanguageTag(), label);
                          }
                        });
      }
    } catch (ObjectNotFoundException e) {
      LOG.debug("No {} labels for {} {}", fieldName, objectType, objectId, e);
    }
    return labels;
  }

  private void saveLabels(String objectType,
                          String objectId,
                          String fieldName,
                          Map<String, String> labels,
                          boolean richText) {
    Map<Locale, String> localizedLabels = new HashMap<>();
    if (labels != null) {
      labels.forEach((languageTag, label) -> {
        Locale locale = languageTag == null ? null : Locale.forLanguageTag(languageTag);
        // Tags with no language part and blank labels are skipped.
        if (locale != null && StringUtils.isNotBlank(locale.getLanguage()) && StringUtils.isNotBlank(label)) {
          localizedLabels.put(locale, label);
        }
      });
    }
    // Without any usable label, the translation service is not called.
    if (localizedLabels.isEmpty()) {
      return;
    }
    try {
      translationService.saveTranslationLabels(objectType, objectId, fieldName, localizedLabels, richText);
    } catch (ObjectNotFoundException e) {
      LOG.debug("{} labels of {} {} not copied", fieldName, objectType, objectId, e);
    } catch (RuntimeException e) { // NOSONAR Translations must not compromise the portlet copy
      LOG.warn("{} labels of {} {} not copied", fieldName, objectType, objectId, e);
    }
  }
}
