/*
 * Turns the stored string preferences of a My Applications window into typed values, and filters
 * the preferences posted for it before they are written. Reading falls back on defaults. An
 * unknown listing or selection mode becomes FAVORITES or MANUAL. Display preferences start from
 * the defaults of the stored template, and a stored value replaces a default only when it is
 * valid. Writing keeps only the values isValid accepts, and narrows id lists to existing listable
 * applications and to category metadata. Edit rights and the context space are resolved through
 * the CMS setting of the window, looked up under SETTING_CONTAINER_NAME.
 */
package io.melbetro.appcenter.service;

import io.melbetro.appcenter.constant.WindowKind;
import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.storage.ApplicationCenterStorage;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.exoplatform.social.metadata.MetadataService;
import org.exoplatform.social.metadata.model.Metadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the preferences of a <i>My Applications</i> window as its view reads
 * them, checks what its settings drawer writes, and tells who may edit them.
 */
@Service
public class MyApplicationsSettingsService {

  /**
   * Container under which getSetting reads each setting of these windows.
   */
  public static final String              SETTING_CONTAINER_NAME = "myApplicationsPortlet";

  /**
   * Listing modes that isValid accepts on write.
   */
  private static final List<String>       LISTING_MODES          = List.of("FAVORITES", "SELECTED");

  /**
   * Selection modes that isValid accepts on write.
   */
  private static final List<String>       SELECTION_MODES        = List.of("MANUAL", "CATEGORY");

  /**
   * Accepted values of both hAlign and vAlign.
   */
  private static final List<String>       ALIGNMENTS             = List.of("START", "CENTER", "END");

  /**
   * Accepts an empty value, which is the color default of displayDefaults, or # followed by six or
   * eight hexadecimal digits.
   */
  private static final Pattern            COLOR                  = Pattern.compile("|#\\p{XDigit}{6}|#\\p{XDigit}{8}");

  /**
   * isValid accepts these only as the strings true or false. showHeader is writable, but it is
   * absent from the template defaults, so it never appears in getDisplaySettings.
   */
  private static final List<String>       BOOLEAN_PREFERENCES    =
                                                              List.of("showHeader", "showSeeMore", "listInRow", "showIcon", "showName", "outlined");

  /** Display preferences of each template, with their defaults. */
  private static final Map<String, Map<String, Object>> TEMPLATE_DEFAULTS = Map.of("ROW",
                                                                                   displayDefaults(true, true, false, 24),
                                                                                   "CARDS",
                                                                                   displayDefaults(false, true, true, 45),
                                                                                   "COLUMN",
                                                                                   displayDefaults(true, false, true, 32));

  /**
   * Reads the applications whose ids getWritableSettings keeps.
   */
  @Autowired
  private ApplicationCenterStorage        applicationCenterStorage;

  /**
   * Resolves category ids to metadata in isCategory.
   */
  @Autowired
  private MetadataService                 metadataService;

  /**
   * Holds the settings that getSetting reads.
   */
  @Autowired
  private CMSService                      cmsService;

  /**
   * Checks edit rights on pages and sites.
   */
  @Autowired
  private UserACL                         userACL;

  /**
   * Finds the space of a group page in getContextSpaceId.
   */
  @Autowired
  private SpaceService                    spaceService;

  /**
   * Any value other than SELECTED, null included, reads as FAVORITES.
   */
  public static String getListingMode(String value) {
    return "SELECTED".equals(value) ? value : "FAVORITES";
  }

  /**
   * Any value other than CATEGORY, null included, reads as MANUAL.
   */
  public static String getSelectionMode(String value) {
    return "CATEGORY".equals(value) ? value : "MANUAL";
  }

  /**
   * @return the positive ids of a comma-separated list, each once, in order
   */
  public static List<Long> getApplicationIds(String value) {
    // defaultString turns null into an empty string, which splits into no ids. StringUtils.split
    // also drops empty tokens. For example, " 5,,3,5,-2,x" parses to 5, 3, 5, -2 and 0 (x is
    // unparsable), and the result is [5, 3]: non-positive values are removed and distinct keeps
    // the first occurrence, so the order is preserved.
    return Arrays.stream(StringUtils.split(StringUtils.defaultString(value), ','))
                 .map(id -> NumberUtils.toLong(id.trim()))
                 .filter(id -> id > 0)
                 .distinct()
                 .toList();
  }

  /**
   * Category ids use the same list format and parsing rules as application ids.
   */
  public static List<Long> getCategoryIds(String value) {
    return getApplicationIds(value);
  }

  /**
   * @return the template, null when none or an unknown one is stored
   */
  public static String getTemplate(String value) {
    // The null check must come first, because the immutable map built by Map.of throws on
    // containsKey(null).
    return value != null && TEMPLATE_DEFAULTS.containsKey(value) ? value : null;
  }

  public static Map<String, Object> getDisplaySettings(Map<String, String> stored) {
    // stored must not be null; its template entry chooses which defaults apply.
    return getDisplaySettings(stored, getTemplate(stored.get("template")));
  }

  /**
   * @return the display preferences typed, a stored value replacing the
   *         template's default when it is valid; null without template
   */
  public static Map<String, Object> getDisplaySettings(Map<String, String> stored, String template) {
    if (template == null) {
      return null; // NOSONAR no display settings without template
    }
    // Copying into a new LinkedHashMap keeps the shared immutable defaults untouched by replaceAll
    // and keeps the key order of displayDefaults.
    Map<String, Object> display = new LinkedHashMap<>(TEMPLATE_DEFAULTS.get(template));
    // Only keys the template defines are read from stored, so other stored preferences are left
    // out. For example, with CARDS, iconSize 30 stored and no showSeeMore stored, iconSize becomes
    // 30 and showSeeMore stays false.
    display.replaceAll((preference, value) -> {
      String text = stored.get(preference);
      // toTyped runs only after isValid has passed, so parsing cannot fail here.
      return isValid(preference, text) ? toTyped(preference, text) : value;
    });
    return display;
  }

  /**
   * @return the posted preferences that are accepted: known values, ids of
   *         existing applications listable by the setting and of categories
   * @throws IllegalArgumentException when a SELECTED listing is left with
   *           nothing to list
   */
  public Map<String, String> getWritableSettings(String settingName, Map<String, String> posted) {
    // Built fresh so that only accepted entries reach the caller; rejected entries are dropped
    // without being reported.
    Map<String, String> writable = new HashMap<>();
    posted.forEach((preference, value) -> {
      // Id lists are narrowed, not refused: a list can end up empty and is then stored as an empty
      // string.
      if ("applicationIds".equals(preference)) {
        // Each id is looked up once. Missing applications, and contextual applications of another
        // setting, are dropped.
        writable.put(preference, filterIds(value, id -> isListable(applicationCenterStorage.getApplication(id), settingName)));
      } else if ("categoryIds".equals(preference)) {
        // Only ids of metadata whose type is named category are kept.
        writable.put(preference, filterIds(value, this::isCategory));
      } else if (isValid(preference, value)) {
        writable.put(preference, value);
      }
    });
    // The check looks only at the filtered values. A SELECTED listing posted without ids of the
    // chosen kind, or whose ids were all filtered out, is refused. An absent id entry reads as
    // null, which getApplicationIds turns into an empty list.
    if ("SELECTED".equals(writable.get("listingMode"))
        && getApplicationIds(writable.get("CATEGORY".equals(writable.get("selectionMode")) ? "categoryIds"
                                                                                           : "applicationIds")).isEmpty()) {
      throw new IllegalArgumentException("A selected listing needs applications or categories to list");
    }
    return writable;
  }

  public boolean canEditPageWindowSettings(String pageReference, String username) {
    // A null page reference denies the edit right without asking the ACL.
    return pageReference != null && userACL.hasEditPermissionOnPage(pageReference, username);
  }

  public boolean canEditSiteLayoutWindowSettings(SiteKey siteKey, String username) {
    // Same rule for site layouts, keyed by SiteKey.
    return siteKey != null && userACL.hasEditPermissionOnSite(siteKey, username);
  }

  /**
   * @return whether the user may edit the page of the window of the setting
   */
  public boolean canEditSettings(String settingName, String username) {
    // A missing setting denies editing.
    CMSSetting setting = getSetting(settingName);
    return setting != null && canEditPageWindowSettings(setting.getPageReference(), username);
  }

  /**
   * @return a setting name such as {@code Untitled-12-1b4e28ba}
   */
  public String generateSettingName(String applicationId, WindowKind kind) {
    // Takes the first eight characters of a random UUID, so two names for the same application id
    // differ only in that suffix.
    return String.format("Untitled-%s-%s", applicationId, UUID.randomUUID().toString().substring(0, 8));
  }

  /**
   * @return the space of the setting, else of the space site holding the page,
   *         0 outside spaces
   */
  public long getContextSpaceId(String name, String pageReference) {
    CMSSetting setting = getSetting(name);
    // When the setting exists, its own space takes precedence over the space of the page.
    if (setting != null) {
      return setting.getSpaceId();
    }
    // a page reference reads type::siteName::pageName
    String[] parts = StringUtils.splitByWholeSeparator(pageReference, "::");
    // Only a group site yields a space. For a reference such as group::/spaces/docs::home,
    // parts[1] is the group id passed to the space service. A null or shorter reference, or any
    // other site type, gives 0.
    Space space = parts != null && parts.length > 1 && "group".equals(parts[0]) ? spaceService.getSpaceByGroupId(parts[1]) : null;
    // Space ids are strings, so they are parsed to long here.
    return space == null ? 0 : Long.parseLong(space.getId());
  }

  public CMSSetting getSetting(String name) {
    // Callers treat a null result as a missing setting.
    return cmsService.getSetting(SETTING_CONTAINER_NAME, name);
  }

  private boolean isListable(Application application, String settingName) {
    // A non-contextual application is listable by any setting; a contextual one only by the
    // setting it was created from.
    return application != null
        && (!application.isContextual() || StringUtils.equals(application.getContextSettingName(), settingName));
  }

  private boolean isCategory(long id) {
    Metadata metadata = metadataService.getMetadataById(id);
    // If either the metadata or its type is absent, the id is rejected.
    return metadata != null && metadata.getType() != null && "category".equals(metadata.getType().getName());
  }

  private static String filterIds(String value, Predicate<Long> accepted) {
    // Accepted ids are joined with commas; when none is accepted, the result is an empty string.
    return StringUtils.join(getApplicationIds(value).stream().filter(accepted).toList(), ",");
  }

  private static boolean isValid(String preference, String value) {
    // A missing value is never valid, which also keeps getDisplaySettings on the default when
    // stored lacks the key.
    if (value == null) {
      return false;
    }
    return switch (preference) {
    case "listingMode" -> LISTING_MODES.contains(value);
    case "selectionMode" -> SELECTION_MODES.contains(value);
    case "template" -> TEMPLATE_DEFAULTS.containsKey(value);
    // Requires exactly two digits between 12 and 60: 30 passes, 09 fails the range check, and 8 or
    // 100 fail the pattern.
    case "iconSize" -> value.matches("\\d{2}") && NumberUtils.toInt(value) >= 12 && NumberUtils.toInt(value) <= 60;
    case "color" -> COLOR.matcher(value).matches();
    case "hAlign", "vAlign" -> ALIGNMENTS.contains(value);
    // Any other key must be a boolean preference holding exactly true or false; everything else,
    // unknown keys included, is invalid.
    default -> BOOLEAN_PREFERENCES.contains(preference) && StringUtils.equalsAny(value, "true", "false");
    };
  }

  private static Object toTyped(String preference, String value) {
    return switch (preference) {
    // isValid has already allowed only two digits, so this parse cannot fail.
    case "iconSize" -> Integer.parseInt(value);
    case "color", "hAlign", "vAlign" -> value;
    // Every remaining display preference is a boolean.
    default -> Boolean.parseBoolean(value);
    };
  }

  private static Map<String, Object> displayDefaults(boolean showSeeMore, boolean listInRow, boolean showIcon, int iconSize) {
    // A LinkedHashMap keeps this insertion order in the display settings that are returned.
    Map<String, Object> defaults = new LinkedHashMap<>();
    defaults.put("showSeeMore", showSeeMore);
    defaults.put("listInRow", listInRow);
    defaults.put("showIcon", showIcon);
    defaults.put("iconSize", iconSize);
    // These values are the same for every template: names shown, no color, no outline, start
    // horizontal alignment and centered vertical alignment.
    defaults.put("showName", true);
    defaults.put("color", "");
    defaults.put("outlined", false);
    defaults.put("hAlign", "START");
    defaults.put("vAlign", "CENTER");
    return defaults;
  }

}
