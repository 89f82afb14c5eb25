/*
 * Exposes the layout-editable settings of the my-applications portlet window as a schema, reads
 * them from the window's preferences, and checks and writes changes to them. The writes go to
 * portlet preferences, a CMS setting and translated header labels. read turns stored preferences
 * into option values. validate and apply both check the editor, refuse unknown options, work out
 * the header change and the preference changes, and stop when nothing differs. Listing, header
 * visibility and display changes go through MyApplicationsSettingsService.getWritableSettings, and
 * a value it would alter is refused. When a page window that does not own its setting changes its
 * header or carries a copied list in data.init, apply creates a setting, copies the list into it,
 * remaps listed ids to the copies and marks the window as owner; validate runs the same checks on
 * a preview of that copy.
 */
package io.melbetro.appcenter.plugin;

import static io.melbetro.appcenter.util.ApplicationSettingsUtils.booleanSchema;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.enumSchema;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.getLanguages;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.idsSchema;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.integerSchema;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.notAccepted;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.objectSchema;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.requireKnownOptions;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.stringSchema;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toBoolean;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toIds;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toInt;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toLanguageLabels;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toLocaleLabels;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toText;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toTranslations;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.toValue;
import static io.melbetro.appcenter.util.ApplicationSettingsUtils.translationsSchema;
import static org.apache.commons.lang3.StringUtils.EMPTY;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import io.melbetro.appcenter.constant.WindowKind;
import io.melbetro.appcenter.model.ApplicationCopy;
import io.melbetro.appcenter.model.ApplicationListCopy;
import io.melbetro.appcenter.service.MyApplicationsCopyService;
import io.melbetro.appcenter.service.MyApplicationsSettingsService;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.util.JsonUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.social.core.manager.IdentityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Declares the settings of {@code AppCenterMyApplicationsPortlet} edited
 * through the layout: the listing mode, the number of favorite apps listed, the
 * selected apps or categories, the header and the display options.
 *
 * <p>Listing, header visibility and display preferences are checked through
 * {@link MyApplicationsSettingsService#getWritableSettings(String, Map)} before
 * being written.</p>
 */
@Component
@Profile("layout")
public class MyApplicationsApplicationSettingsPlugin implements ApplicationSettingsPlugin {

  public static final String       PORTLET_NAME          = "AppCenterMyApplicationsPortlet";

  public static final String       LISTING_MODE          = "listing_mode";

  public static final String       MAX_APPS_TO_LIST      = "max_apps_to_list";

  public static final String       SELECTION_MODE        = "selection_mode";

  public static final String       APPLICATION_IDS       = "application_ids";

  public static final String       CATEGORY_IDS          = "category_ids";

  public static final String       SHOW_HEADER           = "show_header";

  public static final String       HEADER_TITLE          = "header_title";

  public static final String       TEMPLATE              = "template";

  public static final String       SHOW_SEE_MORE         = "show_see_more";

  public static final String       LIST_IN_ROW           = "list_in_row";

  public static final String       SHOW_ICON             = "show_icon";

  public static final String       ICON_SIZE             = "icon_size";

  public static final String       SHOW_NAME             = "show_name";

  public static final String       COLOR                 = "color";

  public static final String       OUTLINED              = "outlined";

  public static final String       H_ALIGN               = "h_align";

  public static final String       V_ALIGN               = "v_align";

  /**
   * Preference holding the CMS setting name; readHeader reads header labels under it first, and
   * apply stores a newly created name here.
   */
  public static final String       NAME_PREFERENCE       = "name";

  /**
   * Second key readHeader looks labels up under; apply blanks it once the window gets its own
   * setting, so the header is no longer read from it.
   */
  public static final String       APPLICATION_ID_PREFERENCE =
                                                       "applicationId";

  /**
   * Preference carrying a JSON ApplicationListCopy; any non-blank value makes carriesCopy true,
   * and apply blanks it once the copy is moved into a new setting.
   */
  public static final String       DATA_INIT_PREFERENCE  = "data.init";

  /**
   * Read when maxAppsToList is missing or unparsable, and by isViewNumber as the text a missing
   * value stands for.
   */
  public static final int          DEFAULT_APPS_TO_LIST  = 4;

  /**
   * Maximum header text length, shared by the schema and toTranslations so the advertised and
   * enforced limits match.
   */
  public static final int          HEADER_MAX_LENGTH     = 255;

  /** '#' followed by up to eight hexadecimal digits. */
  private static final int                       COLOR_MAX_LENGTH      = 9;

  /**
   * Used both as the CMS container of settings created here and as the translation object type of
   * header labels.
   */
  private static final String                    SETTING_CONTAINER_NAME = "myApplicationsPortlet";

  /**
   * Translation field under which header labels are read by getLabels and written by saveHeader.
   */
  private static final String                    HEADER_TRANSLATION_FIELD = "headerTitle";

  /**
   * Allowed listing modes, used for the schema and for checking posted values with toValue.
   */
  private static final List<String>              LISTING_MODES         = List.of("FAVORITES", "SELECTED");

  private static final List<String>              SELECTION_MODES       = List.of("MANUAL", "CATEGORY");

  /**
   * Allowed templates; putDisplayOptions checks a posted template against them before comparing it
   * with the stored one.
   */
  private static final List<String>              TEMPLATES             = List.of("ROW", "CARDS", "COLUMN");

  private static final List<String>              ALIGNMENTS            = List.of("START", "CENTER", "END");

  /** Options reading and writing the list itself. */
  private static final List<String>              LISTING_OPTIONS       = List.of(LISTING_MODE,
                                                                                 SELECTION_MODE,
                                                                                 APPLICATION_IDS,
                                                                                 CATEGORY_IDS);

  /** Display options mapped to their portlet preferences, in the order they are read. */
  private static final Map<String, String>       DISPLAY_OPTIONS       =
                                                                 displayOptions();

  /**
   * Portlet preferences behind each option, every one of its options but the
   * header which lives in the translation service.
   */
  private static final Map<String, String>       PREFERENCES           =
                                                             preferences();

  /** Every option of the plugin. */
  private static final List<String>              OPTIONS               =
                                                         options();

  @Autowired
  private MyApplicationsSettingsService           settingsService;

  @Autowired
  private MyApplicationsCopyService                copyService;

  @Autowired
  private CMSService                              cmsService;

  @Autowired
  private TranslationService                      translationService;

  @Autowired
  private LocaleConfigService                     localeConfigService;

  @Autowired
  private IdentityManager                         identityManager;

  /**
   * Optional: init only registers the plugin when this service is present.
   */
  @Autowired(required = false)
  private ApplicationSettingsService              applicationSettingsService;

  /**
   * Registers this plugin with the layout settings service after injection, so its schema and
   * read/validate/apply calls become reachable.
   */
  @PostConstruct
  public void init() {
    if (applicationSettingsService != null) {
      applicationSettingsService.addPlugin(this);
    }
  }

  @Override
  public String getPortletName() {
    return PORTLET_NAME;
  }

  /**
   * Site containers are accepted, but toHeader still refuses header_title there.
   */
  @Override
  public boolean isConfigurableInSiteContainer() {
    return true;
  }

  /**
   * Built in a LinkedHashMap so the options appear in a fixed order; the 1..100 and 12..60 bounds
   * here must stay equal to those in putMaxAppsToList and toDisplayValue, or the schema would
   * advertise values the write refuses.
   */
  @Override
  public Map<String, Object> getSettingsSchema() {
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put(LISTING_MODE,
                   enumSchema(LISTING_MODES,
                              "FAVORITES lists the apps each viewer marked as favorite, SELECTED the apps or the categories selected here"));
    properties.put(MAX_APPS_TO_LIST,
                   integerSchema(1,
                                 100,
                                 "Number of favorite apps listed, read in the FAVORITES listing mode"));
    properties.put(SELECTION_MODE,
                   enumSchema(SELECTION_MODES,
                              "In the SELECTED listing mode, MANUAL lists application_ids and CATEGORY the apps of category_ids"));
    properties.put(APPLICATION_IDS,
                   idsSchema("Ids of the apps listed in the SELECTED MANUAL mode, in order, each once, at most 100"
                       + ": existing apps of the Application Center or created from this list; [] empties the list"));
    properties.put(CATEGORY_IDS,
                   idsSchema("Ids of the categories whose apps are listed in the SELECTED CATEGORY mode, each once, at most 100"
                       + ": existing categories; [] empties the list"));
    properties.put(SHOW_HEADER,
                   booleanSchema("Shows the header; false hides it"));
    properties.put(HEADER_TITLE,
                   translationsSchema(HEADER_MAX_LENGTH,
                                      "Header title per language tag, replacing every language, required in the default language, an empty text"
                                          + " removing a language; only while the header is shown; not configurable in a site container"));
    properties.put(TEMPLATE,
                   enumSchema(TEMPLATES,
                              "How the apps are displayed; absent, the legacy layout, which no template replaces until one is set."
                                  + " Setting a template keeps the other display options as stored, where the drawer's pick resets them"
                                  + " to the template's defaults"));
    properties.put(SHOW_SEE_MORE,
                   booleanSchema("Shows 'see more'; the display options need a template"));
    properties.put(LIST_IN_ROW,
                   booleanSchema("Keeps the apps on one line; a COLUMN template lists one app per line whatever it says"));
    properties.put(SHOW_ICON, booleanSchema("Shows the apps' icons"));
    properties.put(ICON_SIZE,
                   integerSchema(12,
                                 60,
                                 "Icon size in pixels, kept while the icons are hidden"));
    properties.put(SHOW_NAME, booleanSchema("Shows the apps' names"));
    properties.put(COLOR,
                   stringSchema("Color of the tiles, #RRGGBB or #RRGGBBAA; an empty text removes it: a transparent tile, with the skin's border color when outlined"));
    properties.put(OUTLINED,
                   booleanSchema("Borders the tiles with the color instead of filling them"));
    properties.put(H_ALIGN,
                   enumSchema(ALIGNMENTS,
                              "Horizontal alignment of a tile's content, START being the left in a left-to-right page"));
    properties.put(V_ALIGN,
                   enumSchema(ALIGNMENTS,
                              "Vertical alignment of a tile's content, START being the top"));
    return objectSchema(properties);
  }

  /**
   * Builds every option from the stored preferences alone, normalised by the service's static
   * getters, so an absent or oddly spelled preference reads as those getters decide.
   */
  @Override
  public Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException,
                                                                      ObjectNotFoundException {
    Map<String, String> stored = context.getPreferences();
    Map<String, Object> settings = new LinkedHashMap<>();
    settings.put(LISTING_MODE,
                 MyApplicationsSettingsService.getListingMode(stored.get("listingMode")));
    // Falls back to 4 when the stored text is missing or not a number.
    settings.put(MAX_APPS_TO_LIST, readMaxAppsToList(stored));
    settings.put(SELECTION_MODE,
                 MyApplicationsSettingsService.getSelectionMode(stored.get("selectionMode")));
    settings.put(APPLICATION_IDS,
                 MyApplicationsSettingsService.getApplicationIds(stored.get("applicationIds")));
    settings.put(CATEGORY_IDS,
                 MyApplicationsSettingsService.getCategoryIds(stored.get("categoryIds")));
    settings.put(SHOW_HEADER, readShowHeader(stored));
    // Labels come from the setting, the application or the carried copy, in that order.
    settings.put(HEADER_TITLE, readHeader(stored));
    settings.put(TEMPLATE,
                 MyApplicationsSettingsService.getTemplate(stored.get("template")));
    // When this is null, every display option reads as null.
    Map<String, Object> display = MyApplicationsSettingsService.getDisplaySettings(stored);
    DISPLAY_OPTIONS.forEach((option, preference) -> settings.put(option,
                                                                 display == null ? null : display.get(preference)));
    return settings;
  }

  /**
   * Runs the same checks as apply without writing; exceptions are the only outcome that matters,
   * and the preference maps built here are discarded.
   */
  @Override
  public void validate(ApplicationSettingsContext context,
                       Map<String, Object> settings) throws IllegalAccessException, ObjectNotFoundException {
    requireEditor(context);
    requireKnownOptions(settings, OPTIONS);
    Map<String, String> stored = context.getPreferences();
    Map<String, String> header = toHeader(context, settings);
    String name = stored.get(NAME_PREFERENCE);
    // Checked against the window's current setting name and the ids of any carried copy, exactly
    // as apply does first.
    Map<String, String> preferences = toPreferences(context, settings, name, null, getCarriedIds(stored), false);
    if (header == null && preferences.isEmpty()) {
      return;
    }
    // the setting is only created on apply: here the listing is checked
    // against the copy it would be given
    if (needsSetting(context, header, name)) {
      // The preview gives the preferences the copied list would have, so the second toPreferences
      // call checks the ids the new setting would list; listingRewritten true forces the whole
      // listing to be posted to the service.
      Map<String, String> preview = copyService.getCopyPreferences(toCopySource(stored, settings), false,
                                                                   context.getUsername());
      toPreferences(context, settings, null, null, getCarriedIds(preview), true);
    }
  }

  /**
   * Writes the changes, either in place or, when needsSetting holds, into a newly created setting
   * that the window then owns.
   */
  @Override
  public void apply(ApplicationSettingsContext context,
                    Map<String, Object> settings) throws IllegalAccessException, ObjectNotFoundException {
    requireEditor(context);
    requireKnownOptions(settings, OPTIONS);
    Map<String, String> stored = context.getPreferences();
    Map<String, String> header = toHeader(context, settings);
    String name = stored.get(NAME_PREFERENCE);
    Map<String, String> preferences = toPreferences(context, settings, name, null, getCarriedIds(stored), false);
    if (header == null && preferences.isEmpty()) {
      return;
    }
    // A non-null header reaching this branch means the window owns a named setting, because
    // toHeader throws in a site container and isOwned needs a non-blank name.
    if (!needsSetting(context, header, name)) {
      // the window owns its setting, or is in a site container: the header
      // and the preferences are directly applied
      if (header != null) {
        saveHeader(name, header, context.getUsername());
      }
      if (!preferences.isEmpty()) {
        applicationSettingsService.updatePreferences(context, preferences);
      }
      return;
    }
    // Creating the setting before the copy is required, since copyListToSetting writes into it by
    // name.
    String newName = createSetting(context);
    // The returned map goes from each listed id to the id of its copy; a null copy id makes mapIds
    // drop that app from the list.
    Map<Long, Long> created = copyService.copyListToSetting(toCopySource(stored, settings), newName,
                                                            context.getUsername());
    // the listing is rewritten with the ids of the copies just created
    preferences = toPreferences(context, settings, newName, created, List.of(), true);
    if (header != null) {
      saveHeader(newName, header, context.getUsername());
    }
    preferences.put(NAME_PREFERENCE, newName);
    if (isNotBlank(stored.get(APPLICATION_ID_PREFERENCE))) {
      preferences.put(APPLICATION_ID_PREFERENCE, EMPTY);
    }
    if (carriesCopy(stored)) {
      // the carried copy now lives in the new setting
      preferences.put(DATA_INIT_PREFERENCE, EMPTY);
    }
    // The name, the cleared keys and the listing are written together with ownership, unlike the
    // in-place path which only updates preferences.
    applicationSettingsService.markOwner(context, preferences);
  }

  /**
   * True only for a page window (not a site container) that changes its header or carries a
   * data.init copy and does not already own its setting; a non-blank but unreadable data.init
   * still counts as carrying a copy here.
   */
  private boolean needsSetting(ApplicationSettingsContext context, Map<String, String> header, String name) {
    return !context.isSiteContainer()
        && (header != null || carriesCopy(context.getPreferences()))
        && !isOwned(context, name);
  }

  /**
   * Starts from the stored preferences and replaces applicationIds with the posted list when one
   * is given, so the copy covers the ids about to be listed; e.g. posted [3, 5] becomes "3,5".
   */
  private Map<String, String> toCopySource(Map<String, String> stored, Map<String, Object> settings) {
    Map<String, String> source = new LinkedHashMap<>(stored);
    Object applicationIds = settings.get(APPLICATION_IDS);
    if (applicationIds != null) {
      source.put("applicationIds",
                 join(toBoundedIds(applicationIds, APPLICATION_IDS, 100)));
    }
    return source;
  }

  /**
   * Refuses a blank user outright; otherwise checks site layout rights for a site container and
   * page rights for a page window.
   */
  private void requireEditor(ApplicationSettingsContext context) throws IllegalAccessException {
    String username = context.getUsername();
    boolean allowed;
    if (isBlank(username)) {
      allowed = false;
    } else if (context.isSiteContainer()) {
      allowed = settingsService.canEditSiteLayoutWindowSettings(context.getSiteKey(), username);
    } else {
      allowed = settingsService.canEditPageWindowSettings(context.getPageReference(), username);
    }
    if (!allowed) {
      throw new IllegalAccessException("not allowed: application");
    }
  }

  /**
   * Translates the posted settings into the preferences to write, the listing,
   * header visibility and display ones being checked through
   * {@link MyApplicationsSettingsService#getWritableSettings(String, Map)}.
   */
  private Map<String, String> toPreferences(ApplicationSettingsContext context,
                                            Map<String, Object> settings,
                                            String settingName,
                                            Map<Long, Long> createdIds,
                                            List<Long> carriedIds,
                                            boolean listingRewritten) {
    // maxAppsToList goes straight into preferences after a range check, while the other options go
    // into posted and must pass the service first.
    Map<String, String> stored = context.getPreferences();
    Map<String, String> preferences = new LinkedHashMap<>();
    Map<String, String> posted = new HashMap<>();
    putMaxAppsToList(stored, settings, preferences);
    putListingOptions(stored, settings, posted, createdIds, listingRewritten);
    putShowHeader(stored, settings, posted);
    putDisplayOptions(stored, settings, posted);
    // With nothing to check, the service is not called at all.
    if (posted.isEmpty()) {
      return preferences;
    }
    // The service may be called with a null setting name, as validate does when it previews a
    // setting still to be created.
    Map<String, String> writable = getWritableSettings(settingName, posted, settings, carriedIds);
    // Each posted value is compared with what the service would write; only a written value that
    // differs from the stored one is kept, so re-posting current values writes nothing.
    posted.forEach((preference, value) -> {
      String option = optionOf(preference);
      String written = writable.get(preference);
      // a value the service would not write as posted is refused
      if (isAltered(option, value, written, viewText(preference, stored))) {
        throw notAccepted(option);
      }
      if (written != null && !StringUtils.equals(written, viewText(preference, stored))) {
        preferences.put(preference, written);
      }
    });
    return preferences;
  }

  /**
   * Whether the service did not keep what was posted for the option, an id list
   * being altered only when a posted id is neither written nor stored.
   */
  private static boolean isAltered(String option, String posted, String written, String read) {
    if (StringUtils.equals(posted, written)) {
      return false;
    }
    if (!APPLICATION_IDS.equals(option) && !CATEGORY_IDS.equals(option)) {
      // Any other option must come back exactly as posted.
      return true;
    }
    List<Long> kept = MyApplicationsSettingsService.getApplicationIds(written);
    List<Long> stored = MyApplicationsSettingsService.getApplicationIds(read);
    return MyApplicationsSettingsService.getApplicationIds(posted).stream().anyMatch(id -> !kept.contains(id)
        && !stored.contains(id));
  }

  /**
   * The text read from what the layout stores for the preference, spelled the
   * way it is compared to the service's answer.
   */
  private static String viewText(String preference, Map<String, String> stored) {
    String value = stored.get(preference);
    return switch (preference) {
    case "listingMode" ->
      MyApplicationsSettingsService.getListingMode(value);
    case "selectionMode" ->
      MyApplicationsSettingsService.getSelectionMode(value);
    case "applicationIds" ->
      join(MyApplicationsSettingsService.getApplicationIds(value));
    case "categoryIds" ->
      join(MyApplicationsSettingsService.getCategoryIds(value));
    default -> value;
    };
  }

  /**
   * Posted 7 or 7.0 against a stored "007" reads as equal and writes nothing; a stored "abc" reads
   * as 4, so a posted 4 rewrites it as "4"; any other posted value must pass toInt within 1..100.
   */
  private void putMaxAppsToList(Map<String, String> stored, Map<String, Object> settings,
                                Map<String, String> preferences) {
    // compared by number: a stored "007" equal to the posted 7 is kept as is
    Object value = settings.get(MAX_APPS_TO_LIST);
    int read = readMaxAppsToList(stored);
    if (value instanceof Number number && number.doubleValue() == read) {
      // Only rewritten when the stored text does not parse to the number it reads as, e.g. " 4",
      // which the trimming read accepts but Integer.parseInt refuses.
      if (!isViewNumber(stored.get("maxAppsToList"), read)) {
        preferences.put("maxAppsToList", String.valueOf(read));
      }
    } else if (value != null) {
      preferences.put("maxAppsToList",
                      String.valueOf(toInt(value, MAX_APPS_TO_LIST, 1, 100)));
    }
  }

  /**
   * Compares each posted listing option with its normalised stored value and, on any change, posts
   * all four so the service checks the listing as a whole.
   */
  private void putListingOptions(Map<String, String> stored,
                                 Map<String, Object> settings,
                                 Map<String, String> posted,
                                 Map<Long, Long> createdIds,
                                 boolean listingRewritten) {
    // what is read for each listing option, spelled like the posted values
    Map<String, String> read = new LinkedHashMap<>();
    read.put(LISTING_MODE,
             MyApplicationsSettingsService.getListingMode(stored.get("listingMode")));
    read.put(SELECTION_MODE,
             MyApplicationsSettingsService.getSelectionMode(stored.get("selectionMode")));
    // Stored ids are passed through createdIds, so after a copy they compare against the copies'
    // ids the posted list is mapped to.
    read.put(APPLICATION_IDS,
             join(mapIds(MyApplicationsSettingsService.getApplicationIds(stored.get("applicationIds")),
                         createdIds)));
    read.put(CATEGORY_IDS,
             join(MyApplicationsSettingsService.getCategoryIds(stored.get("categoryIds"))));
    Map<String, String> changed = new LinkedHashMap<>();
    for (String option : LISTING_OPTIONS) {
      Object value = settings.get(option);
      if (value == null) {
        continue;
      }
      String text = switch (option) {
      case LISTING_MODE -> toValue(value, option, LISTING_MODES);
      case SELECTION_MODE -> toValue(value, option, SELECTION_MODES);
      case APPLICATION_IDS -> join(mapIds(toBoundedIds(value, option, 100),
                                          createdIds));
      default -> join(toBoundedIds(value, option, 100));
      };
      // Only options whose normalised text differs count as changed; for example, a posted
      // listing_mode equal to the stored one adds nothing.
      if (!text.equals(read.get(option))) {
        changed.put(option, text);
      }
    }
    // a change to any listing option posts them all
    if (!changed.isEmpty() || listingRewritten) {
      // For example, posting only listing_mode SELECTED posts listingMode=SELECTED with the stored
      // selection mode and both stored id lists.
      LISTING_OPTIONS.forEach(option -> posted.put(PREFERENCES.get(option),
                                                   changed.getOrDefault(option, read.get(option))));
    }
  }

  /**
   * A posted Boolean equal to the stored flag is skipped; any other value goes through toBoolean
   * and is posted, and toPreferences later drops it if the written text matches the stored one.
   */
  private void putShowHeader(Map<String, String> stored, Map<String, Object> settings, Map<String, String> posted) {
    Object value = settings.get(SHOW_HEADER);
    if (value != null && !value.equals(readShowHeader(stored))) {
      posted.put("showHeader",
                 String.valueOf(toBoolean(value, SHOW_HEADER)));
    }
  }

  private void putDisplayOptions(Map<String, String> stored,
                                 Map<String, Object> settings,
                                 Map<String, String> posted) {
    // The stored template is compared with the posted one, so only a real change is posted.
    String storedTemplate = MyApplicationsSettingsService.getTemplate(
                                                                      stored.get("template"));
    String template = storedTemplate;
    Object templateValue = settings.get(TEMPLATE);
    if (templateValue != null) {
      // setting a template keeps the stored display options
      template = toValue(templateValue, TEMPLATE, TEMPLATES);
      if (!template.equals(storedTemplate)) {
        posted.put("template", template);
      }
    }
    // Display values are read for the posted template when one is given, so posted display options
    // are compared against that template's values.
    Map<String, Object> display = MyApplicationsSettingsService.getDisplaySettings(stored, template);
    for (var option : DISPLAY_OPTIONS.entrySet()) {
      Object value = settings.get(option.getKey());
      if (value == null) {
        continue;
      }
      // Without display settings for the template, any posted display option is refused.
      if (display == null) {
        throw notAccepted(option.getKey());
      }
      Object typed = toDisplayValue(option.getKey(), value);
      if (!typed.equals(display.get(option.getValue()))) {
        posted.put(option.getValue(), String.valueOf(typed));
      }
    }
  }

  /**
   * ICON_SIZE is checked within 12..60, COLOR within 9 characters and the two alignments against
   * ALIGNMENTS; the remaining five display options are booleans.
   */
  private Object toDisplayValue(String option, Object value) {
    return switch (option) {
    case ICON_SIZE -> toInt(value, option, 12, 60);
    case COLOR -> toText(value, option, COLOR_MAX_LENGTH);
    case H_ALIGN, V_ALIGN -> toValue(value, option, ALIGNMENTS);
    default -> toBoolean(value, option);
    };
  }

  /**
   * Gets the settings the service accepts to write. When the posted list holds
   * ids of the carried copy, these are kept aside while the other ids are
   * checked by the service.
   */
  private Map<String, String> getWritableSettings(String settingName,
                                                  Map<String, String> posted,
                                                  Map<String, Object> settings,
                                                  List<Long> carriedIds) {
    // Only the posted list is inspected; with no carried ids, or none of them posted, the service
    // checks the settings unchanged and its IllegalArgumentException becomes a listing refusal.
    List<Long> postedIds = MyApplicationsSettingsService.getApplicationIds(posted.get("applicationIds"));
    if (carriedIds.isEmpty() || postedIds.stream().noneMatch(carriedIds::contains)) {
      try {
        return settingsService.getWritableSettings(settingName, posted);
      } catch (IllegalArgumentException e) {
        throw listingRefused(posted, settings);
      }
    }
    Map<String, String> stripped = new HashMap<>(posted);
    // The list sent to the service lacks the carried ids, so the listing mode is forced to
    // FAVORITES and the emptiness of a selected list is checked below on the full list instead.
    stripped.put("listingMode", "FAVORITES");
    stripped.put("applicationIds",
                 join(postedIds.stream().filter(id -> !carriedIds.contains(id)).toList()));
    Map<String, String> writable = settingsService.getWritableSettings(settingName, stripped);
    List<Long> listable = MyApplicationsSettingsService.getApplicationIds(writable.get("applicationIds"));
    // Keeps the posted order; for example, posted [3, 9] with carried [9] and service list [3]
    // gives [3, 9].
    List<Long> kept = postedIds.stream().filter(id -> listable.contains(id) || carriedIds.contains(id)).toList();
    // Any selection mode other than CATEGORY is treated as manual.
    boolean manual = !"CATEGORY".equals(writable.get("selectionMode"));
    boolean selected = "SELECTED".equals(posted.get("listingMode"));
    // a selected listing left with nothing to list is refused
    if (selected && (manual && kept.isEmpty()
        || !manual && MyApplicationsSettingsService.getCategoryIds(writable.get("categoryIds")).isEmpty())) {
      throw listingRefused(posted, settings);
    }
    // Puts back the posted listing mode in place of the forced FAVORITES, and the list with
    // carried ids restored.
    writable.put("listingMode",
                 posted.get("listingMode"));
    writable.put("applicationIds", join(kept));
    return writable;
  }

  /**
   * The refusal of the listing: blamed on the listing mode when it was posted
   * without the list of the selection mode, on that list otherwise.
   */
  private IllegalArgumentException listingRefused(Map<String, String> posted, Map<String, Object> settings) {
    boolean category = "CATEGORY".equals(posted.get("selectionMode"));
    String list = category ? CATEGORY_IDS : APPLICATION_IDS;
    return notAccepted(!settings.containsKey(list) && settings.containsKey(LISTING_MODE) ? LISTING_MODE : list);
  }

  /**
   * Returns null when no header is posted or it equals the stored labels; otherwise returns the
   * new labels or throws.
   */
  private Map<String, String> toHeader(ApplicationSettingsContext context, Map<String, Object> settings) {
    Object value = settings.get(HEADER_TITLE);
    Map<String, String> stored = readHeader(context.getPreferences());
    if (value == null || value.equals(stored)) {
      return null;
    }
    if (context.isSiteContainer()) {
      throw new IllegalArgumentException(String.format("not configurable in a site container: %s", HEADER_TITLE));
    }
    // a header shown in the same request may be given its title
    Object showHeader = settings.get(SHOW_HEADER);
    // A Boolean show_header in the same request is used first; any other value falls back to the
    // stored flag.
    boolean shown = showHeader instanceof Boolean bool ? bool : readShowHeader(context.getPreferences());
    if (!shown) {
      throw notAccepted(HEADER_TITLE);
    }
    // The stored labels are passed in alongside the posted value and the configured languages.
    Map<String, String> header = toTranslations(value, HEADER_TITLE, HEADER_MAX_LENGTH, getLanguages(localeConfigService),
                                                stored);
    // The default language is looked up by its tag, e.g. "en" or "pt-BR", and must keep a
    // non-blank text.
    if (isBlank(header.get(getDefaultLanguage()))) {
      throw notAccepted(HEADER_TITLE);
    }
    return header;
  }

  /**
   * Owned only when the name is set, the service reports the window as owner, and the setting
   * exists on this same page, so a setting met on another page is not counted as owned.
   */
  private boolean isOwned(ApplicationSettingsContext context, String name) {
    if (isBlank(name) || !applicationSettingsService.isOwner(context)) {
      return false;
    }
    CMSSetting setting = settingsService.getSetting(name);
    return setting != null && StringUtils.equals(setting.getPageReference(), context.getPageReference());
  }

  /**
   * Creates the CMS setting for this page window, recorded with its page, its space and the
   * editing user's identity id.
   */
  private String createSetting(ApplicationSettingsContext context) {
    // generates a setting name not used yet
    String name;
    do {
      // Loops until the CMS reports the generated name as unused.
      name = settingsService.generateSettingName(String.valueOf(context.getApplicationId()), WindowKind.PAGE);
    } while (cmsService.isSettingNameExists(SETTING_CONTAINER_NAME, name));
    try {
      cmsService.saveSettingName(SETTING_CONTAINER_NAME,
                                 name,
                                 context.getPageReference(),
                                 settingsService.getContextSpaceId(name, context.getPageReference()),
                                 Long.parseLong(identityManager.getOrCreateUserIdentity(context.getUsername()).getId()));
    } catch (ObjectAlreadyExistsException e) {
      // The name can still be taken between the check and the save; that case fails instead of
      // reusing a setting.
      throw new IllegalStateException(String.format("Shortcuts setting %s already exists", name), e);
    }
    return name;
  }

  /**
   * For example, " 7 " reads 7, while null or "x" reads 4.
   */
  private int readMaxAppsToList(Map<String, String> preferences) {
    // a missing or unreadable value reads the default
    return NumberUtils.toInt(StringUtils.trim(preferences.get("maxAppsToList")),
                             DEFAULT_APPS_TO_LIST);
  }

  /**
   * Missing reads true; otherwise Boolean.parseBoolean decides, so "TRUE" reads true and "yes"
   * reads false.
   */
  private boolean readShowHeader(Map<String, String> preferences) {
    String value = preferences.get("showHeader");
    return value == null || Boolean.parseBoolean(value);
  }

  private boolean isViewNumber(String stored, int value) {
    // whether the stored text already reads the given number
    try {
      // A missing value counts as the default "4"; unlike readMaxAppsToList no trimming is done,
      // so " 4" is not a view of 4.
      return Integer.parseInt(stored == null ? String.valueOf(DEFAULT_APPS_TO_LIST) : stored) == value;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private Map<String, String> readHeader(Map<String, String> preferences) {
    // read from the setting, then from the application, then from the carried copy
    Map<String, String> header = getLabels(preferences.get(NAME_PREFERENCE));
    // An empty map at each step moves on to the next source.
    if (header.isEmpty()) {
      header = getLabels(preferences.get(APPLICATION_ID_PREFERENCE));
    }
    if (header.isEmpty()) {
      header = getCarriedHeader(preferences);
    }
    return header;
  }

  /**
   * Keeps only entries whose language and text are both non-blank.
   */
  private Map<String, String> getCarriedHeader(Map<String, String> preferences) {
    Map<String, String> header = new LinkedHashMap<>();
    ApplicationListCopy carried = getCarriedCopy(preferences);
    if (carried != null && carried.getHeaderTitles() != null) {
      carried.getHeaderTitles().forEach((language, text) -> {
        if (isNotBlank(language) && isNotBlank(text)) {
          header.put(language, text);
        }
      });
    }
    return header;
  }

  private Map<String, String> getLabels(String key) {
    // A blank key, a missing field or a not-found error all give an empty mutable map, which makes
    // readHeader try its next source.
    if (isBlank(key)) {
      return new LinkedHashMap<>();
    }
    try {
      TranslationField field = translationService.getTranslationField(SETTING_CONTAINER_NAME, key, HEADER_TRANSLATION_FIELD);
      return field == null ? new LinkedHashMap<>() : toLanguageLabels(field.getLabels());
    } catch (ObjectNotFoundException e) {
      return new LinkedHashMap<>();
    }
  }

  private void saveHeader(String name,
                          Map<String, String> header,
                          String username) throws IllegalAccessException,
                                           ObjectNotFoundException {
    // Labels are converted from language tags to locale labels before being saved under the
    // setting name.
    translationService.saveTranslationLabels(SETTING_CONTAINER_NAME,
                                             name,
                                             HEADER_TRANSLATION_FIELD,
                                             toLocaleLabels(header),
                                             username,
                                             false);
  }

  /**
   * Null entries are skipped; an absent or unreadable copy gives an empty list.
   */
  private List<Long> getCarriedIds(Map<String, String> preferences) {
    ApplicationListCopy carried = getCarriedCopy(preferences);
    if (carried != null && carried.getApplications() != null) {
      return carried.getApplications().stream()
                    .filter(Objects::nonNull)
                    .map(ApplicationCopy::getId)
                    .toList();
    }
    return List.of();
  }

  /**
   * Any parse failure gives null, so a broken copy adds no header labels and no carried ids.
   */
  private ApplicationListCopy getCarriedCopy(Map<String, String> preferences) {
    if (!carriesCopy(preferences)) {
      return null;
    }
    // an unreadable copy is ignored
    try {
      return JsonUtils.fromJsonString(preferences.get(DATA_INIT_PREFERENCE), ApplicationListCopy.class);
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean carriesCopy(Map<String, String> preferences) {
    return isNotBlank(preferences.get(DATA_INIT_PREFERENCE));
  }

  private String getDefaultLanguage() {
    return localeConfigService.getDefaultLocaleConfig().getLocale().toLanguageTag();
  }

  /**
   * For example, 101 ids are refused; the 100 cap matches the schema descriptions.
   */
  private static List<Long> toBoundedIds(Object value, String option, int maxIds) {
    List<Long> ids = toIds(value, option);
    if (ids.size() > maxIds) {
      throw notAccepted(option);
    }
    return ids;
  }

  /**
   * Replaces the listed IDs by the ones of their copies, when copies were
   * created.
   */
  private static List<Long> mapIds(List<Long> ids, Map<Long, Long> createdIds) {
    if (createdIds == null || createdIds.isEmpty()) {
      return ids;
    }
    List<Long> mapped = new ArrayList<>();
    for (Long id : ids) {
      // an ID not copied is kept, a copied one is replaced by its copy and
      // dropped when no copy was made
      if (!createdIds.containsKey(id)) {
        mapped.add(id);
      } else if (createdIds.get(id) != null) {
        mapped.add(createdIds.get(id));
      }
    }
    return mapped;
  }

  /**
   * For example, [3, 5] becomes "3,5", the spelling every id comparison in this class uses.
   */
  private static String join(List<Long> ids) {
    return StringUtils.join(ids, ",");
  }

  /**
   * Reverse lookup from preference to option for error messages; a preference with no option is
   * returned as it is.
   */
  private static String optionOf(String preference) {
    return PREFERENCES.entrySet()
                      .stream()
                      .filter(entry -> entry.getValue().equals(preference))
                      .map(Map.Entry::getKey)
                      .findFirst()
                      .orElse(preference);
  }

  /**
   * Must run before preferences() copies these entries, which the declaration order of the static
   * fields ensures.
   */
  private static Map<String, String> displayOptions() {
    Map<String, String> options = new LinkedHashMap<>();
    options.put(SHOW_SEE_MORE, "showSeeMore");
    options.put(LIST_IN_ROW, "listInRow");
    options.put(SHOW_ICON, "showIcon");
    options.put(ICON_SIZE, "iconSize");
    options.put(SHOW_NAME, "showName");
    options.put(COLOR, "color");
    options.put(OUTLINED, "outlined");
    options.put(H_ALIGN, "hAlign");
    options.put(V_ALIGN, "vAlign");
    return options;
  }

  /**
   * Every option except header_title, whose labels live in the translation service; the display
   * entries come last.
   */
  private static Map<String, String> preferences() {
    Map<String, String> preferences = new LinkedHashMap<>();
    preferences.put(LISTING_MODE, "listingMode");
    preferences.put(MAX_APPS_TO_LIST, "maxAppsToList");
    preferences.put(SELECTION_MODE, "selectionMode");
    preferences.put(APPLICATION_IDS, "applicationIds");
    preferences.put(CATEGORY_IDS, "categoryIds");
    preferences.put(SHOW_HEADER, "showHeader");
    preferences.put(TEMPLATE, "template");
    preferences.putAll(DISPLAY_OPTIONS);
    return preferences;
  }

  /**
   * PREFERENCES must already be built, so OPTIONS is declared after it; adding header_title gives
   * every option requireKnownOptions accepts.
   */
  private static List<String> options() {
    List<String> options = new ArrayList<>(PREFERENCES.keySet());
    options.add(HEADER_TITLE);
    return options;
  }

}
