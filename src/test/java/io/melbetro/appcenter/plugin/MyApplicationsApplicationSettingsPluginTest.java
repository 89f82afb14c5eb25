/*
 * Exercises the My Applications settings plugin through its read, validate and apply calls, using
 * Mockito mocks for the rights, copy, CMS, translation, locale, identity, registry, storage and
 * metadata services. setUp sets up lenient defaults shared by all tests: English and French
 * locales, both edit rights granted, a fixed new setting name and identity, and a real settings
 * service doing listing validation. It also makes every application exist, makes copy previews
 * echo the carried payload, and makes every metadata a category. Helpers build page, owned and
 * site-container contexts, stub stored header titles and serialise carried copies. Most tests read
 * or post values, then verify which of updatePreferences, markOwner, saveSettingName,
 * copyListToSetting and saveTranslationLabels ran, and in what order.
 */
package io.melbetro.appcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.appcenter.constant.WindowKind;
import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.model.ApplicationCopy;
import io.melbetro.appcenter.model.ApplicationListCopy;
import io.melbetro.appcenter.service.MyApplicationsCopyService;
import io.melbetro.appcenter.service.MyApplicationsSettingsService;
import io.melbetro.appcenter.storage.ApplicationCenterStorage;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.util.JsonUtils;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.LongStream;

import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.metadata.MetadataService;
import org.exoplatform.social.metadata.model.Metadata;
import org.exoplatform.social.metadata.model.MetadataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Tests the application settings plugin of the My Applications portlet.
 */
@ExtendWith(MockitoExtension.class)
class MyApplicationsApplicationSettingsPluginTest {

  /**
   * Editing user of every context; setUp gives it identity id "7", which is why 7L is the owner id
   * expected in each saveSettingName check.
   */
  private static final String                                USERNAME            = "mary";

  /**
   * Object type under which header translations and setting names are stored; every translation
   * lookup and saveSettingName check uses it.
   */
  private static final String                                OBJECT_TYPE         = "myApplicationsPortlet";

  /**
   * Translation field holding the header title; storedHeader stubs lookups of this field for a
   * given key.
   */
  private static final String                                FIELD               = "headerTitle";

  /**
   * Page reference of every non-site-container context; setUp grants the page edit right on it,
   * and rekeyed settings are expected to be saved on it.
   */
  private static final String                                PAGE_REFERENCE      = "portal::classic::home";

  /**
   * A page other than the window's, used to make an owner's setting belong elsewhere so the plugin
   * rekeys it.
   */
  private static final String                                OTHER_PAGE          = "portal::classic::news";

  /**
   * Setting name stored under "name" in the window preferences; applications whose context setting
   * name equals it are owned by that stored setting.
   */
  private static final String                                SETTING_NAME        = "Untitled-12-1b4e28ba";

  /**
   * Name setUp returns from generateSettingName for this window, so every rekeyed window is
   * expected to end up under it.
   */
  private static final String                                NEW_NAME            = "Untitled-45-2c5f39cb";

  /**
   * Value stored under "applicationId"; header reads fall back to translations keyed by it, and
   * rekeying empties it.
   */
  private static final String                                LEGACY_ID           = "77";

  /**
   * Storage id of every context; its decimal string is the argument generateSettingName is stubbed
   * with.
   */
  private static final long                                  STORAGE_ID          = 45;

  /**
   * Mocked rights and naming service; only getWritableSettings is routed by setUp to a real
   * instance, so listing rules run for real.
   */
  @Mock
  private MyApplicationsSettingsService                      settingsService;

  /**
   * Previews and performs copies of the application list; setUp makes the preview echo the carried
   * copy, and tests stub the real copy case by case.
   */
  @Mock
  private MyApplicationsCopyService                          copyService;

  /**
   * Receives saveSettingName when a window is keyed to a new setting; most tests verify that it is
   * not called.
   */
  @Mock
  private CMSService                                         cmsService;

  /**
   * Serves stored header titles through storedHeader and receives saveTranslationLabels when a
   * header title is written.
   */
  @Mock
  private TranslationService                                 translationService;

  /**
   * Supplies the offered languages and the default one, against which header title maps are
   * checked.
   */
  @Mock
  private LocaleConfigService                                localeConfigService;

  /**
   * Resolves mary to the identity whose id becomes the owner of newly saved setting names.
   */
  @Mock
  private IdentityManager                                    identityManager;

  /**
   * Registry the plugin joins on init and the target of writes: updatePreferences for plain
   * writes, markOwner when a window is keyed; isOwner is stubbed per context.
   */
  @Mock
  private ApplicationSettingsService                         applicationSettingsService;

  /**
   * Resolves application ids; a null result marks an application as missing, and a returned
   * application's context setting name tells which setting owns it.
   */
  @Mock
  private ApplicationCenterStorage                           applicationCenterStorage;

  /**
   * Resolves category ids; the type of the returned metadata decides whether the id counts as a
   * category.
   */
  @Mock
  private MetadataService                                    metadataService;

  /**
   * Object under test, built by Mockito with the mocks above injected into its fields.
   */
  @InjectMocks
  private MyApplicationsApplicationSettingsPlugin            plugin;


  /**
   * Stubs are lenient because each test uses only some of them, and MockitoExtension's strict
   * stubbing would otherwise fail a test over unused stubs.
   */
  @BeforeEach
  void setUp() {
    // English is listed first and is the default; French is the only other offered language, so
    // German and any other tag count as not offered.
    LocaleConfig english = localeConfig(Locale.ENGLISH);
    LocaleConfig french = localeConfig(Locale.FRENCH);
    lenient().when(localeConfigService.getLocalConfigs()).thenReturn(Arrays.asList(english, french));
    lenient().when(localeConfigService.getDefaultLocaleConfig()).thenReturn(english);
    // Both edit rights are granted to mary by default; the rights tests turn one off to see the
    // refusal.
    lenient().when(settingsService.canEditPageWindowSettings(PAGE_REFERENCE, USERNAME)).thenReturn(true);
    lenient().when(settingsService.canEditSiteLayoutWindowSettings(any(), eq(USERNAME)))
                                                                                        .thenReturn(true);
    // Only this storage id with the PAGE window kind gets NEW_NAME.
    lenient().when(settingsService.generateSettingName(String.valueOf(STORAGE_ID), WindowKind.PAGE))
                                   .thenReturn(NEW_NAME);
    // Identity id 7 is the owner id expected whenever a setting name is saved.
    lenient().when(identityManager.getOrCreateUserIdentity(USERNAME)).thenReturn(new Identity("7"));
    // A real settings service wired by reflection to the same storage and metadata mocks, so
    // drawer-side listing validation sees each test's stubs of those mocks.
    MyApplicationsSettingsService drawerValidation = new MyApplicationsSettingsService();
    ReflectionTestUtils.setField(drawerValidation, "applicationCenterStorage", applicationCenterStorage);
    ReflectionTestUtils.setField(drawerValidation, "metadataService", metadataService);
    // Writable settings are computed by the real instance, with both arguments passed through
    // unchanged.
    lenient().when(settingsService.getWritableSettings(any(), anyMap()))
                                                                        .thenAnswer(invocation -> drawerValidation.getWritableSettings(invocation.getArgument(0),
                                                                                                                                       invocation.getArgument(1)));
    // Any application id exists unless a test stubs that id to return null or an owned
    // application; Mockito applies the latest matching stubbing, so those specific stubs win.
    lenient().when(applicationCenterStorage.getApplication(anyLong()))
                                                                                .thenReturn(new Application());
    // The copy preview returns only the data.init payload of the given preferences, or an empty
    // map without one, so a window carries a copy exactly when data.init is stored. Example:
    // {applicationIds=1, data.init=P} previews as {data.init=P}.
    lenient().when(copyService.getCopyPreferences(anyMap(), eq(false), eq(USERNAME)))
             .thenAnswer(invocation -> {
               Map<String, String> preferences = invocation.getArgument(0);
               String payload = preferences.get("data.init");
               return payload == null ? Map.of() : Map.of("data.init", payload);
             });
    // Every metadata id resolves to a category by default; tests return a "tags" type for an id to
    // make it an invalid category.
    lenient().when(metadataService.getMetadataById(anyLong()))
                                                              .thenAnswer(invocation -> metadata(invocation.getArgument(0),
                                                                                                 "category"));
  }

  /**
   * Checks that init is a PostConstruct hook and that it registers this plugin instance with the
   * settings registry.
   */
  @Test
  void testInitRegistersThePlugin() throws Exception {
    assertTrue(MyApplicationsApplicationSettingsPlugin.class.getMethod("init")
                                                            .isAnnotationPresent(PostConstruct.class));
    plugin.init();
    verify(applicationSettingsService).addPlugin(plugin);
  }

  /**
   * A plugin created with new has no registry injected; init must still complete without throwing.
   */
  @Test
  void testInitWithoutRegistry() {
    MyApplicationsApplicationSettingsPlugin standalone = new MyApplicationsApplicationSettingsPlugin();
    assertDoesNotThrow(standalone::init);
  }

  /**
   * Pins the schema the drawer receives: option order, enum values, numeric bounds, types and the
   * per-language header limit.
   */
  @Test
  void testSchemaExposesTheDrawerOptions() {
    // The portlet name ties the plugin to the My Applications window, and site-container
    // configuration is declared as supported.
    assertEquals("AppCenterMyApplicationsPortlet", plugin.getPortletName());
    assertTrue(plugin.isConfigurableInSiteContainer());

    @SuppressWarnings("unchecked")
    Map<String, Object> properties = (Map<String, Object>) plugin.getSettingsSchema().get("properties");
    // List.copyOf keeps the key set's iteration order, so this checks the order in which options
    // are listed, not only their presence.
    assertEquals(List.of("listing_mode",
                         "max_apps_to_list",
                         "selection_mode",
                         "application_ids",
                         "category_ids",
                         "show_header",
                         "header_title",
                         "template",
                         "show_see_more",
                         "list_in_row",
                         "show_icon",
                         "icon_size",
                         "show_name",
                         "color",
                         "outlined",
                         "h_align",
                         "v_align"),
                 List.copyOf(properties.keySet()));
    // Enum values are upper case and compared exactly; the validation tests show lower-case or
    // other variants are refused.
    assertEquals(List.of("FAVORITES", "SELECTED"), ((Map<?, ?>) properties.get("listing_mode")).get("enum"));
    assertEquals(List.of("MANUAL", "CATEGORY"), ((Map<?, ?>) properties.get("selection_mode")).get("enum"));
    assertEquals(List.of("ROW", "CARDS", "COLUMN"), ((Map<?, ?>) properties.get("template")).get("enum"));
    assertEquals(List.of("START", "CENTER", "END"), ((Map<?, ?>) properties.get("h_align")).get("enum"));
    assertEquals(List.of("START", "CENTER", "END"), ((Map<?, ?>) properties.get("v_align")).get("enum"));
    Map<?, ?> maxApps = (Map<?, ?>) properties.get("max_apps_to_list");
    // The listing size range 1..100 and the icon size range 12..60 are inclusive, as
    // testValidateAcceptsTheBounds confirms at each end.
    assertEquals(1, maxApps.get("minimum"));
    assertEquals(100, maxApps.get("maximum"));
    Map<?, ?> iconSize = (Map<?, ?>) properties.get("icon_size");
    assertEquals(12, iconSize.get("minimum"));
    assertEquals(60, iconSize.get("maximum"));
    assertEquals("array", ((Map<?, ?>) properties.get("application_ids")).get("type"));
    assertEquals("array", ((Map<?, ?>) properties.get("category_ids")).get("type"));
    assertEquals("string", ((Map<?, ?>) properties.get("color")).get("type"));
    Map<?, ?> header = (Map<?, ?>) properties.get("header_title");
    // The 255 limit sits on additionalProperties, so it applies to each language's title rather
    // than to the map as a whole.
    assertEquals(255, ((Map<?, ?>) header.get("additionalProperties")).get("maxLength"));
    // With top-level additionalProperties false, options outside the schema, such as
    // view_template, are refused by validate.
    assertEquals(false, plugin.getSettingsSchema().get("additionalProperties"));
  }

  /**
   * An empty, non-owned window reads the listing and header defaults.
   */
  @Test
  void testReadAppliesTheViewDefaults() throws Exception {
    Map<String, Object> settings = plugin.read(context(Map.of(), false));

    assertEquals("FAVORITES", settings.get("listing_mode"));
    // 4 is the default listing size; the unparseable-number test relies on the same value when
    // stored text cannot be parsed.
    assertEquals(4, settings.get("max_apps_to_list"));
    assertEquals("MANUAL", settings.get("selection_mode"));
    // Empty id lists read as empty lists, not as null.
    assertEquals(List.of(), settings.get("application_ids"));
    assertEquals(List.of(), settings.get("category_ids"));
    assertEquals(true, settings.get("show_header"));
    // With no setting name, no legacy id and no carried copy, the header title reads as an empty
    // map.
    assertEquals(Map.of(), settings.get("header_title"));
    // options without a value are still listed, with a null value
    assertTrue(settings.containsKey("template"));
    assertNull(settings.get("template"));
    assertTrue(settings.containsKey("show_icon"));
    assertNull(settings.get("show_icon"));
    // No template is stored, and the display options read null; compare the stored-values test,
    // where a CARDS template gives values to options that were never stored.
    assertNull(settings.get("icon_size"));
    assertNull(settings.get("color"));
    assertNull(settings.get("h_align"));
  }

  /**
   * Reads a fully stored window whose setting name has English and French titles.
   */
  @Test
  void testReadReturnsTheStoredValuesAsTheViewReadsThem() throws Exception {
    storedHeader(SETTING_NAME, Map.of(Locale.ENGLISH, "Tools", Locale.FRENCH, "Outils"));
    // The map is filled in two steps because Map.of takes at most ten pairs and this window stores
    // twelve preferences.
    Map<String, String> preferences = new HashMap<>(Map.of("name",
                                                           SETTING_NAME,
                                                           "listingMode",
                                                           "SELECTED",
                                                           "selectionMode",
                                                           "CATEGORY",
                                                           "applicationIds",
                                                           "3,1",
                                                           "categoryIds",
                                                           "8",
                                                           "maxAppsToList",
                                                           "12",
                                                           "showHeader",
                                                           "false",
                                                           "template",
                                                           "CARDS",
                                                           "showIcon",
                                                           "false",
                                                           "iconSize",
                                                           "99"));
    preferences.put("color", "#AABBCC");
    preferences.put("hAlign", "END");

    Map<String, Object> settings = plugin.read(context(preferences, false));

    assertEquals("SELECTED", settings.get("listing_mode"));
    // Stored strings are parsed: "12" becomes Integer 12 and "false" becomes Boolean false.
    assertEquals(12, settings.get("max_apps_to_list"));
    assertEquals("CATEGORY", settings.get("selection_mode"));
    // Id lists keep their stored order and become Long values: "3,1" reads as [3, 1] and "8" as
    // [8].
    assertEquals(List.of(3L, 1L), settings.get("application_ids"));
    assertEquals(List.of(8L), settings.get("category_ids"));
    assertEquals(false, settings.get("show_header"));
    // Titles come back keyed by language tag: Locale.ENGLISH becomes "en" and Locale.FRENCH "fr".
    assertEquals(Map.of("en", "Tools", "fr", "Outils"), settings.get("header_title"));
    assertEquals("CARDS", settings.get("template"));
    // show_see_more, list_in_row, show_name, outlined and v_align were never stored; these are the
    // values this CARDS window is expected to read.
    assertEquals(false, settings.get("show_see_more"));
    assertEquals(true, settings.get("list_in_row"));
    assertEquals(false, settings.get("show_icon"));
    // The stored 99 lies outside the 12..60 schema range and is not returned; 45 is read instead.
    assertEquals(45, settings.get("icon_size"));
    assertEquals(true, settings.get("show_name"));
    assertEquals("#AABBCC", settings.get("color"));
    assertEquals(false, settings.get("outlined"));
    assertEquals("END", settings.get("h_align"));
    assertEquals("CENTER", settings.get("v_align"));
  }

  /**
   * Header lookup order: translations under the setting name, then under the legacy applicationId,
   * then the titles inside a carried copy.
   */
  @Test
  void testReadHeaderFallsBackToTheLegacyKeyThenTheCarriedCopy() throws Exception {
    // Only the legacy key has labels, so the lookup under SETTING_NAME finds nothing and the one
    // under 77 is used.
    storedHeader(LEGACY_ID, Map.of(Locale.ENGLISH, "Legacy"));
    assertEquals(Map.of("en", "Legacy"),
                 plugin.read(context(Map.of("name", SETTING_NAME,
                                            "applicationId", LEGACY_ID),
                                     false))
                       .get("header_title"));

    // The carried payload holds fr and an empty language key; the empty key is dropped and only fr
    // is returned.
    assertEquals(Map.of("fr", "Raccourcis"),
                 plugin.read(context(Map.of("data.init",
                                            payload(Map.of("fr", "Raccourcis", "", "x"), 1)),
                                     false))
                       .get("header_title"));
    // A data.init that is not JSON yields an empty title map instead of an exception.
    assertEquals(Map.of(),
                 plugin.read(context(Map.of("data.init", "not json"), false))
                       .get("header_title"));
  }

  /**
   * Each case posts one bad value to a window with a stored ROW template, so only the value under
   * test can cause the refusal; the message names the option.
   */
  @Test
  void testValidateRefusesListingValuesTheDrawerRefuses() {
    ApplicationSettingsContext context = context(Map.of("template", "ROW"), false);

    assertRefused(context, Map.of("listing_mode", "ALL"), "value is not accepted for listing_mode");
    assertRefused(context, Map.of("selection_mode", "manual"), "value is not accepted for selection_mode");
    // 0 and 101 fall just outside 1..100, while 2.5 and the string "5" are refused because the
    // size must be a whole JSON number.
    assertRefused(context, Map.of("max_apps_to_list", 0), "value is not accepted for max_apps_to_list");
    assertRefused(context, Map.of("max_apps_to_list", 101), "value is not accepted for max_apps_to_list");
    assertRefused(context, Map.of("max_apps_to_list", 2.5), "value is not accepted for max_apps_to_list");
    assertRefused(context, Map.of("max_apps_to_list", "5"), "value is not accepted for max_apps_to_list");
    // Ids must be a list of distinct positive whole numbers with at most 100 entries: a bare 7, a
    // repeated 7, 0, the text "x" and the 101 ids from 1 to 101 each fail.
    assertRefused(context, Map.of("application_ids", 7), "value is not accepted for application_ids");
    assertRefused(context, Map.of("application_ids", List.of(7, 7)), "value is not accepted for application_ids");
    assertRefused(context, Map.of("application_ids", List.of(0)), "value is not accepted for application_ids");
    assertRefused(context, Map.of("application_ids", List.of("x")), "value is not accepted for application_ids");
    assertRefused(context, Map.of("application_ids", LongStream.rangeClosed(1, 101).boxed().toList()),
                  "value is not accepted for application_ids");
    // Category ids follow the same rule: 2.5 is not a whole number.
    assertRefused(context, Map.of("category_ids", List.of(2.5)), "value is not accepted for category_ids");
  }

  @Test
  void testValidateRefusesDisplayAndHeaderValuesTheDrawerRefuses() {
    ApplicationSettingsContext context = context(Map.of("template", "ROW"), false);

    // Booleans must be JSON booleans: the string "false" for show_header and "true" for show_icon
    // are refused, as is a boolean for the enum v_align.
    assertRefused(context, Map.of("show_header", "false"), "value is not accepted for show_header");
    // Template values are case-sensitive: "List" matches none of ROW, CARDS or COLUMN.
    assertRefused(context, Map.of("template", "List"), "value is not accepted for template");
    assertRefused(context, Map.of("show_icon", "true"), "value is not accepted for show_icon");
    // 11 and 61 sit one step outside the 12..60 icon size range.
    assertRefused(context, Map.of("icon_size", 11), "value is not accepted for icon_size");
    assertRefused(context, Map.of("icon_size", 61), "value is not accepted for icon_size");
    // A colour name, the three-digit "#ABC" and the number 0 are refused; the bounds test shows
    // that "" and an eight-digit hex value are accepted.
    assertRefused(context, Map.of("color", "red"), "value is not accepted for color");
    assertRefused(context, Map.of("color", "#ABC"), "value is not accepted for color");
    assertRefused(context, Map.of("color", 0), "value is not accepted for color");
    assertRefused(context, Map.of("h_align", "LEFT"), "value is not accepted for h_align");
    assertRefused(context, Map.of("v_align", true), "value is not accepted for v_align");
    // view_template is not in the schema, so it is refused with the same message as a bad value.
    assertRefused(context, Map.of("view_template", "List"), "value is not accepted for view_template");
    // Header titles are refused past 255 characters, in a language the portal
    // does not offer, without the default language, or when not a map.
    assertRefused(context, Map.of("header_title", Map.of("en", "x".repeat(256))),
                  "value is not accepted for header_title");
    assertRefused(context, Map.of("header_title", Map.of("en", "Tools", "de", "Werkzeuge")),
                  "value is not accepted for header_title");
    assertRefused(context, Map.of("header_title", Map.of("fr", "Outils")), "value is not accepted for header_title");
    assertRefused(context, Map.of("header_title", "Tools"), "value is not accepted for header_title");
  }

  /**
   * Values exactly at each bound are accepted, as are an empty colour, an eight-digit lowercase
   * hex colour and a 255-character title.
   */
  @Test
  void testValidateAcceptsTheBounds() {
    ApplicationSettingsContext context = context(Map.of("template", "ROW"), false);
    assertDoesNotThrow(() -> plugin.validate(context, Map.of("max_apps_to_list", 1)));
    assertDoesNotThrow(() -> plugin.validate(context, Map.of("max_apps_to_list", 100)));
    assertDoesNotThrow(() -> plugin.validate(context, Map.of("icon_size", 12, "color", "", "h_align", "START")));
    assertDoesNotThrow(() -> plugin.validate(context, Map.of("icon_size", 60, "color", "#aabbccdd", "v_align", "END")));
    assertDoesNotThrow(() -> plugin.validate(context, Map.of("header_title", Map.of("en", "x".repeat(255)))));
    // Category ids accept a numeric string beside a number: "9" passes here, while "x" in
    // application_ids is refused.
    assertDoesNotThrow(() -> plugin.validate(context, Map.of("category_ids", List.of(8, "9"))));
  }

  @Test
  void testDisplayOptionsNeedATemplate() throws Exception {
    // Without a stored template, display options are refused unless a
    // template is sent with them.
    ApplicationSettingsContext legacy = context(Map.of(), false);
    assertRefused(legacy, Map.of("show_icon", true), "value is not accepted for show_icon");
    assertRefused(legacy, Map.of("icon_size", 30), "value is not accepted for icon_size");
    // Even an empty colour, accepted with a stored template in the bounds test, is refused here.
    assertRefused(legacy, Map.of("color", ""), "value is not accepted for color");

    // Posting the template in the same request makes show_icon acceptable.
    assertDoesNotThrow(() -> plugin.validate(legacy, Map.of("template", "ROW", "show_icon", true)));

    // Writing display options keys no setting and marks no owner.
    plugin.apply(legacy, Map.of("template", "ROW", "show_icon", true, "list_in_row", true));
    // Options are written under their preference keys with string values, show_icon as
    // showIcon="true"; list_in_row true is expected to be left out because it equals what the
    // posted ROW template gives.
    verify(applicationSettingsService).updatePreferences(legacy, Map.of("template", "ROW", "showIcon", "true"));
    // No name is stored and no copy is carried, so no setting name is saved for this window.
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
    verify(applicationSettingsService, never()).markOwner(any(),
                                                          anyMap());
  }

  /**
   * The listing fields are validated together; missing application 9 and tag metadata 5 let each
   * rule be triggered separately.
   */
  @Test
  void testListingIsValidatedWholeAsTheDrawerPostsIt() throws Exception {
    // Application 9 resolves to nothing, and metadata 5 is a tag rather than a category.
    when(applicationCenterStorage.getApplication(9L)).thenReturn(null);
    when(metadataService.getMetadataById(5L)).thenReturn(metadata(5, "tags"));

    // A selected listing is validated with the ids posted beside it.
    ApplicationSettingsContext favorites = context(Map.of(), false);
    // Ids are checked even while the stored listing mode is the default FAVORITES: 9 does not
    // resolve, and 5 is not a category.
    assertRefused(favorites, Map.of("application_ids", List.of(1, 9)), "value is not accepted for application_ids");
    assertRefused(favorites, Map.of("category_ids", List.of(5)), "value is not accepted for category_ids");
    // SELECTED with the default MANUAL selection and no application ids is an empty selection and
    // is refused.
    assertRefused(favorites, Map.of("listing_mode", "SELECTED"), "value is not accepted for listing_mode");
    // With a CATEGORY selection the application ids do not count; with a
    // MANUAL selection the pair is accepted.
    assertRefused(favorites,
                  Map.of("listing_mode", "SELECTED", "selection_mode", "CATEGORY", "application_ids", List.of(1)),
                  "value is not accepted for listing_mode");
    // SELECTED with application 1, which resolves, is accepted.
    assertDoesNotThrow(() -> plugin.validate(favorites,
                                             Map.of("listing_mode", "SELECTED", "application_ids", List.of(1))));

    // The stored listing is checked together with the posted change.
    ApplicationSettingsContext selected = context(Map.of("listingMode", "SELECTED", "applicationIds", "1,9"), false);
    // Switching a stored SELECTED listing to CATEGORY leaves it with no category ids, so
    // category_ids is named; posting an empty id list empties the MANUAL selection.
    assertRefused(selected, Map.of("selection_mode", "CATEGORY"), "value is not accepted for category_ids");
    assertRefused(selected, Map.of("application_ids", List.of()), "value is not accepted for application_ids");
    // Posted ids replace the stored ones in posted order; listingMode is not written because it
    // already equals the stored SELECTED.
    plugin.apply(selected, Map.of("application_ids", List.of(2, 1)));
    verify(applicationSettingsService).updatePreferences(selected,
                                                         Map.of("applicationIds", "2,1"));

    // Stored ids of missing applications are dropped from what is written.
    ApplicationSettingsContext stale = context(Map.of("applicationIds", "1,9"), false);
    // Only listing_mode is posted, yet applicationIds is written too: the stored "1,9" loses
    // missing application 9 and becomes "1".
    plugin.apply(stale, Map.of("listing_mode", "SELECTED"));
    verify(applicationSettingsService).updatePreferences(stale,
                                                         Map.of("listingMode", "SELECTED", "applicationIds", "1"));
  }

  /**
   * Stored ids that no longer resolve are dropped when read values are posted back, while newly
   * posted invalid ids are refused.
   */
  @Test
  void testStoredIdsTheServiceDropsAreWrittenAsDroppedWhenSentBackUnchanged() throws Exception {
    // Application 9 is missing; categories 5 and 6 are tags.
    when(applicationCenterStorage.getApplication(9L)).thenReturn(null);
    when(metadataService.getMetadataById(5L)).thenReturn(metadata(5, "tags"));
    when(metadataService.getMetadataById(6L)).thenReturn(metadata(6, "tags"));

    // Sending back what was read writes the listing without the dropped ids.
    ApplicationSettingsContext applications = context(Map.of("applicationIds", "1,9"), false);
    // The read drops missing 9, so application_ids comes back as [1]; posting it writes "1"
    // because that differs from the stored "1,9".
    Map<String, Object> read = plugin.read(applications);
    // Map.of rejects null values, so this call also relies on read returning non-null
    // selection_mode and category_ids for this window.
    plugin.apply(applications,
                 Map.of("listing_mode",
                        "SELECTED",
                        "selection_mode",
                        read.get("selection_mode"),
                        "application_ids",
                        read.get("application_ids"),
                        "category_ids",
                        read.get("category_ids")));
    verify(applicationSettingsService).updatePreferences(applications,
                                                         Map.of("listingMode", "SELECTED", "applicationIds", "1"));

    // Stored category 5 is a tag; posting it back beside new category 8 is accepted, and only 8 is
    // written.
    ApplicationSettingsContext categories = context(Map.of("categoryIds", "5"), false);
    plugin.apply(categories,
                 Map.of("listing_mode", "SELECTED", "selection_mode", "CATEGORY", "category_ids", List.of(5, 8)));
    verify(applicationSettingsService).updatePreferences(categories,
                                                         Map.of("listingMode",
                                                                "SELECTED",
                                                                "selectionMode",
                                                                "CATEGORY",
                                                                "categoryIds",
                                                                "8"));

    // An invalid category that was not stored is refused.
    assertRefused(categories,
                  Map.of("listing_mode",
                         "SELECTED",
                         "selection_mode",
                         "CATEGORY",
                         "category_ids",
                         List.of(8, 5, 6)),
                  "value is not accepted for category_ids");
  }

  /**
   * A header change on a non-owned window is validated against the setting the window would move
   * to.
   */
  @Test
  void testHeaderWriteIsValidatedUnderTheNewSettingListability() throws Exception {
    // A header write moves the window to a new setting: applications owned by
    // the stored setting are refused unless the copy carries them.
    when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, SETTING_NAME));
    // Application 1 is owned by SETTING_NAME, the setting the window would leave.
    Map<String, String> stored = Map.of("name", SETTING_NAME,
                                        "listingMode", "SELECTED",
                                        "applicationIds", "1");
    ApplicationSettingsContext context = context(stored, false);
    Map<String, Object> header = Map.of("header_title", Map.of("en", "Tools"));

    // With no carried copy, application 1 would not be listable under the new setting, so validate
    // refuses application_ids and no setting name is saved.
    assertRefused(context, header, "value is not accepted for application_ids");
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());

    // For this window's preferences the copy preview now carries application 1, so the same header
    // write is accepted.
    when(copyService.getCopyPreferences(context.getPreferences(), false, USERNAME))
                                                                                   .thenReturn(Map.of("data.init",
                                                                                                      payload(Map.of(), 1)));
    assertDoesNotThrow(() -> plugin.validate(context, header));
  }

  /**
   * The copy preview used in validation is built from the ids posted with the header, not from the
   * stored ones.
   */
  @Test
  void testHeaderWritePreviewsTheCopyFromTheGivenList() {
    // The copy is previewed from the application ids posted with the header.
    lenient().when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, SETTING_NAME));
    lenient().when(applicationCenterStorage.getApplication(2L)).thenReturn(contextApplication(2, SETTING_NAME));
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME,
                                                        "listingMode", "SELECTED",
                                                        "applicationIds", "1"),
                                                 false);
    // This answer builds a payload carrying exactly the ids in the applicationIds of the map it
    // receives, so the preview carries whatever list the plugin previews from.
    when(copyService.getCopyPreferences(anyMap(), eq(false), eq(USERNAME)))
                                                                           .thenAnswer(invocation -> {
                                                                             Map<String, String> source = invocation.getArgument(0);
                                                                             // The settings service's static id parser turns text
                                                                             // such as "1,2" into the long array the payload
                                                                             // needs.
                                                                             long[] ids = MyApplicationsSettingsService
                                                                                                                       .getApplicationIds(source.get("applicationIds"))
                                                                                                                       .stream()
                                                                                                                       .mapToLong(Long::longValue)
                                                                                                                       .toArray();
                                                                             return Map.of("data.init",
                                                                                           payload(Map.of(), ids));
                                                                           });
    // Applications 1 and 2 are both owned by the old setting; each is accepted only because the
    // preview built from the posted list carries it.
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("header_title",
                                                    Map.of("en", "Tools"),
                                                    "application_ids",
                                                    List.of(1, 2))));
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("header_title", Map.of("en", "Tools"), "application_ids", List.of(2))));

    // Both were previewed from the list in the request, never the persisted 1.
    ArgumentCaptor<Map<String, String>> source = ArgumentCaptor.forClass(Map.class);
    // times(2) allows exactly one preview per validate call.
    verify(copyService, times(2)).getCopyPreferences(source.capture(), eq(false), eq(USERNAME));
    // The captured sources hold the posted lists "1,2" and "2", not the stored "1".
    assertEquals(List.of("1,2", "2"),
                 source.getAllValues().stream().map(value -> value.get("applicationIds")).toList());
  }

  @Test
  void testChangedHeaderIsRefusedWhileTheHeaderIsHidden() {
    // A header title change is refused while the header is hidden, or hidden
    // in the same request; showing it in the same request allows the change.
    Map<String, Object> header = Map.of("en", "Tools");
    // Stored showHeader false hides the header, so a new title is refused.
    assertRefused(context(Map.of("showHeader", "false"), false), Map.of("header_title", header),
                  "value is not accepted for header_title");
    assertRefused(context(Map.of(), false),
                  Map.of("show_header", false, "header_title", header),
                  "value is not accepted for header_title");
    // show_header true in the same request shows the header again, and the title change is
    // accepted.
    assertDoesNotThrow(() -> plugin.validate(context(Map.of("showHeader", "false"), false),
                                             Map.of("show_header", true, "header_title", header)));
  }

  /**
   * A user without the page edit right is refused by both validate and apply before anything is
   * written.
   */
  @Test
  void testValidateRefusesAUserWhoMayNotEditThePage() throws Exception {
    // Only the page right is denied; the site layout right stays granted.
    when(settingsService.canEditPageWindowSettings(PAGE_REFERENCE, USERNAME)).thenReturn(false);
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 false);

    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> plugin.validate(context, Map.of("show_header", false)));
    // The access message is fixed text ending in application.
    assertEquals("not allowed: application", e.getMessage());
    assertThrows(IllegalAccessException.class,
                 () -> plugin.apply(context, Map.of("show_header", false)));

    // canEditSettings is not consulted for a page window; the decision rests on
    // canEditPageWindowSettings.
    verify(settingsService, never()).canEditSettings(anyString(), anyString());
    verify(applicationSettingsService, never()).updatePreferences(any(),
                                                                  anyMap());
  }

  /**
   * A blank username is refused even though the page right is granted for it.
   */
  @Test
  void testValidateRefusesABlankUser() {
    // The stub is lenient because the plugin may refuse the blank user without asking for the
    // right.
    lenient().when(settingsService.canEditPageWindowSettings(PAGE_REFERENCE, "")).thenReturn(true);
    ApplicationSettingsContext context = context(Map.of(), false);
    // setUsername replaces mary on this context only.
    context.setUsername("");

    IllegalAccessException e = assertThrows(IllegalAccessException.class,
                                            () -> plugin.validate(context, Map.of("show_header", false)));
    assertEquals("not allowed: application", e.getMessage());
    // A refused user causes no CMS call at all.
    verifyNoInteractions(cmsService);
  }

  /**
   * In a site container the site layout right on the portal classic site decides, and the page
   * right is not asked.
   */
  @Test
  void testSiteContainerRightIsTheSiteEditRight() {
    // siteContainer sets the site-container flag and clears the page reference.
    ApplicationSettingsContext context = siteContainer(Map.of());
    when(settingsService.canEditSiteLayoutWindowSettings(SiteKey.portal("classic"), USERNAME))
                                                                                             .thenReturn(false);

    assertThrows(IllegalAccessException.class, () -> plugin.validate(context, Map.of("show_header", false)));
    verify(settingsService, never()).canEditPageWindowSettings(any(), any());
  }

  /**
   * validate receives a mix that apply would turn into a rekey, a header save and a preference
   * write, and must write nothing itself.
   */
  @Test
  void testValidateWritesNothing() throws Exception {
    ApplicationSettingsContext context = context(Map.of("applicationIds", "1"), false);
    plugin.validate(context,
                    Map.of("listing_mode",
                           "SELECTED",
                           "header_title",
                           Map.of("en", "Tools"),
                           "template",
                           "COLUMN",
                           "max_apps_to_list",
                           9));
    verify(applicationSettingsService, never()).updatePreferences(any(),
                                                                  anyMap());
    verify(applicationSettingsService, never()).markOwner(any(),
                                                          anyMap());
    verify(translationService, never()).saveTranslationLabels(anyString(),
                                                              anyString(),
                                                              anyString(),
                                                              anyMap(),
                                                              anyString(),
                                                              anyBoolean());
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
    verify(copyService, never()).copyListToSetting(anyMap(),
                                                   anyString(),
                                                   anyString());
  }

  /**
   * Read values of each context, with nulls removed, pass validate and apply without any write.
   */
  @Test
  void testReadIsAcceptedBackUnchanged() throws Exception {
    storedHeader(SETTING_NAME, Map.of(Locale.ENGLISH, "Tools"));
    // Application 1 belongs to another setting, so the carrying window may list it only because
    // its copy carries application 1.
    lenient().when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, "Untitled-1-source"));
    // Four windows: a named one with an out-of-range stored size, a hidden header and a SELECTED
    // list; one with an unparseable showIcon; one carrying a copy; and a site container with a
    // stored ROW template.
    List<ApplicationSettingsContext> contexts =
                                              List.of(context(Map.of("name",
                                                                     SETTING_NAME,
                                                                     "maxAppsToList",
                                                                     "150",
                                                                     "showHeader",
                                                                     "false",
                                                                     "listingMode",
                                                                     "SELECTED",
                                                                     "applicationIds",
                                                                     "1,2"),
                                                              false),
                                                      context(Map.of("template", "COLUMN", "showIcon", "maybe"), false),
                                                      context(Map.of("data.init",
                                                                     payload(Map.of("en", "Carried"), 1),
                                                                     "listingMode",
                                                                     "SELECTED",
                                                                     "applicationIds",
                                                                     "1,2"),
                                                              false),
                                                      siteContainer(Map.of("name", SETTING_NAME,
                                                                           "template", "ROW")));

    for (ApplicationSettingsContext context : contexts) {
      // LinkedHashMap keeps read order; unset options, which read as null, are not sent.
      Map<String, Object> sent = new LinkedHashMap<>();
      plugin.read(context).forEach((option, value) -> {
        if (value != null) {
          sent.put(option, value);
        }
      });
      // Stored values outside the schema, such as size 150 or showIcon "maybe", must be accepted
      // when they come back unchanged.
      plugin.validate(context, sent);
      plugin.apply(context, sent);
    }

    // Saving back what was read changes nothing.
    verify(applicationSettingsService, never()).updatePreferences(any(), anyMap());
    verify(applicationSettingsService, never()).markOwner(any(), anyMap());
    verify(translationService, never()).saveTranslationLabels(anyString(),
                                                              anyString(),
                                                              anyString(),
                                                              anyMap(),
                                                              anyString(),
                                                              anyBoolean());
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
  }

  /**
   * A carrying window whose SELECTED list names application 9, which the copy does not carry, can
   * be read and saved back unchanged but accepts no other change.
   */
  @Test
  void testReadOfACarryingWindowListingNoCarriedApplicationIsAcceptedBack() throws Exception {
    // The window carries a copy without application 9: reading it and saving
    // the read values back changes nothing.
    lenient().when(applicationCenterStorage.getApplication(9L)).thenReturn(contextApplication(9, "Untitled-1-source"));
    // This payload has an English title and no applications.
    ApplicationSettingsContext context = context(Map.of("data.init",
                                                        payload(Map.of("en", "Carried")),
                                                        "listingMode",
                                                        "SELECTED",
                                                        "applicationIds",
                                                        "9"),
                                                 false);
    Map<String, Object> sent = new LinkedHashMap<>();
    plugin.read(context).forEach((option, value) -> {
      if (value != null) {
        sent.put(option, value);
      }
    });
    // The read keeps 9 because the application exists; the list is not filtered against the copy.
    assertEquals(List.of(9L), sent.get("application_ids"));

    plugin.validate(context, sent);
    plugin.apply(context, sent);

    verify(applicationSettingsService, never()).updatePreferences(any(), anyMap());
    verify(applicationSettingsService, never()).markOwner(any(), anyMap());
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());

    // Any other change is refused while the listing names an application the
    // copy does not carry.
    assertRefused(context, Map.of("show_header", false), "value is not accepted for application_ids");
  }

  @Test
  void testUnparseableStoredNumberIsRepairedByTheReadValue() throws Exception {
    // An unparseable stored number reads as the default, which is then
    // written back.
    ApplicationSettingsContext empty = context(Map.of("maxAppsToList", ""), false);
    // The empty stored text reads as the default 4, which differs from the stored "" and is
    // therefore written.
    plugin.apply(empty, Map.of("max_apps_to_list", plugin.read(empty).get("max_apps_to_list")));
    verify(applicationSettingsService).updatePreferences(empty, Map.of("maxAppsToList", "4"));

    // Padded stored numbers are written back trimmed, even past the maximum.
    ApplicationSettingsContext padded = context(Map.of("maxAppsToList", " 7"), false);
    // " 7" reads as 7; the written "7" differs from the stored text, so the trimmed value is
    // written.
    plugin.apply(padded, Map.of("max_apps_to_list", plugin.read(padded).get("max_apps_to_list")));
    verify(applicationSettingsService).updatePreferences(padded, Map.of("maxAppsToList", "7"));

    ApplicationSettingsContext paddedOutOfRange = context(Map.of("maxAppsToList", " 150"), false);
    plugin.apply(paddedOutOfRange,
                 Map.of("max_apps_to_list", plugin.read(paddedOutOfRange).get("max_apps_to_list")));
    // The read yields 150 from " 150"; like the unchanged values in
    // testReadIsAcceptedBackUnchanged it is accepted, and the trimmed text is written.
    verify(applicationSettingsService).updatePreferences(paddedOutOfRange, Map.of("maxAppsToList", "150"));
  }

  @Test
  void testDefaultSentBackToAWindowWithoutStoredNumberWritesNothing() throws Exception {
    // Sending back the default of a window without a stored number writes
    // nothing.
    ApplicationSettingsContext context = context(Map.of(), false);
    // 4 is what read returns when no number is stored; posting it back is expected to leave
    // updatePreferences uncalled.
    plugin.apply(context, Map.of("max_apps_to_list", plugin.read(context).get("max_apps_to_list")));
    verify(applicationSettingsService, never()).updatePreferences(any(), anyMap());
  }

  @Test
  void testStoredLanguageNoLongerOfferedIsKeptWhenAnotherChanges() throws Exception {
    // A stored title in a language the portal no longer offers is kept when
    // another language changes, and may not be changed itself.
    storedHeader(SETTING_NAME, Map.of(Locale.ENGLISH, "Tools", Locale.GERMAN, "Werkzeuge"));
    // owned() makes the window the owner of a setting on its own page, so the header is written in
    // place.
    ApplicationSettingsContext context = owned(Map.of("name", SETTING_NAME));

    // Changing the German title is refused because German is not offered.
    assertRefused(context, Map.of("header_title", Map.of("en", "Tools", "de", "Apps")),
                  "value is not accepted for header_title");

    // The German title comes back unchanged and only English changes, which is accepted.
    plugin.apply(context, Map.of("header_title", Map.of("en", "Apps", "de", "Werkzeuge")));
    // Both languages are saved under the existing setting name, with German kept.
    verify(translationService).saveTranslationLabels(OBJECT_TYPE,
                                                     SETTING_NAME,
                                                     FIELD,
                                                     Map.of(Locale.ENGLISH, "Apps", Locale.GERMAN, "Werkzeuge"),
                                                     USERNAME,
                                                     false);
  }

  /**
   * A non-owned named window with no header change writes plain preferences and is not rekeyed.
   */
  @Test
  void testApplyWritesChangedPreferencesWithoutRekeying() throws Exception {
    // Application 1 is owned by the stored setting, which does not block the write because the
    // window keeps that setting.
    when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, SETTING_NAME));
    ApplicationSettingsContext context = context(Map.of("name",
                                                        SETTING_NAME,
                                                        "template",
                                                        "ROW",
                                                        "showIcon",
                                                        "true"),
                                                 false);

    // show_icon equals the stored value and is not written.
    plugin.apply(context,
                 Map.of("listing_mode",
                        "SELECTED",
                        "application_ids",
                        List.of(1, 2),
                        "max_apps_to_list",
                        10,
                        "show_header",
                        false,
                        "show_icon",
                        true,
                        "icon_size",
                        20,
                        "color",
                        "#AABBCC",
                        "h_align",
                        "END"));

    // listingMode and applicationIds are written because none were stored; showIcon equals the
    // stored "true" and is left out.
    verify(applicationSettingsService).updatePreferences(context,
                                                         Map.of("maxAppsToList",
                                                                "10",
                                                                "listingMode",
                                                                "SELECTED",
                                                                "applicationIds",
                                                                "1,2",
                                                                "showHeader",
                                                                "false",
                                                                "iconSize",
                                                                "20",
                                                                "color",
                                                                "#AABBCC",
                                                                "hAlign",
                                                                "END"));
    verify(applicationSettingsService, never()).markOwner(any(),
                                                          anyMap());
    verify(translationService, never()).saveTranslationLabels(anyString(),
                                                              anyString(),
                                                              anyString(),
                                                              anyMap(),
                                                              anyString(),
                                                              anyBoolean());
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
  }

  @Test
  void testTemplateChangeIsComparedAgainstTheNewTemplateDefaults() throws Exception {
    // Only options that differ from the new template's defaults are written.
    ApplicationSettingsContext toCards = context(Map.of("template", "ROW"), false);
    // From ROW to CARDS, show_icon false is written and list_in_row true is not.
    plugin.apply(toCards,
                 Map.of("template",
                        "CARDS",
                        "show_icon",
                        false,
                        "list_in_row",
                        true));
    verify(applicationSettingsService).updatePreferences(toCards,
                                                         Map.of("template", "CARDS", "showIcon", "false"));

    // Values equal to the COLUMN defaults or to the stored values leave only
    // the template to write.
    ApplicationSettingsContext toColumn = context(Map.of("template", "ROW", "iconSize", "40"), false);
    // From ROW to COLUMN, show_see_more true and h_align START are not written, and icon_size 40
    // equals the stored "40".
    plugin.apply(toColumn,
                 Map.of("template",
                        "COLUMN",
                        "show_see_more",
                        true,
                        "h_align",
                        "START",
                        "icon_size",
                        40));
    verify(applicationSettingsService).updatePreferences(toColumn,
                                                         Map.of("template", "COLUMN"));
  }

  /**
   * A header change on a window that does not own its setting moves it to NEW_NAME: save the name,
   * copy the list, save titles under the new name, then mark ownership with the rewritten
   * preferences.
   */
  @Test
  void testHeaderWriteRekeysAWindowThatDoesNotOwnItsSetting() throws Exception {
    lenient().when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, SETTING_NAME));
    // 41 is the copy of application 1 and is owned by the new setting, so it is listable there.
    when(applicationCenterStorage.getApplication(41L)).thenReturn(contextApplication(41, NEW_NAME));
    // 5 is the space id saveSettingName is expected to receive.
    when(settingsService.getContextSpaceId(NEW_NAME, PAGE_REFERENCE)).thenReturn(5L);
    Map<String, String> stored = Map.of("name", SETTING_NAME,
                                        "applicationId", LEGACY_ID,
                                        "listingMode", "SELECTED",
                                        "applicationIds", "1,2");
    ApplicationSettingsContext context = context(stored, false);
    // The copy maps application 1 to 41; application 2 gets no entry.
    when(copyService.copyListToSetting(context.getPreferences(), NEW_NAME, USERNAME))
                                                                                     .thenReturn(Map.of(1L,
                                                                                                        41L));

    plugin.apply(context, Map.of("header_title", Map.of("en", "Tools", "fr", "Outils"), "max_apps_to_list", 6));

    ArgumentCaptor<Map<String, String>> preferences = ArgumentCaptor.forClass(Map.class);
    InOrder inOrder = inOrder(cmsService, copyService, translationService, applicationSettingsService);
    // The setting is saved first, with space 5 and owner identity 7, before the list is copied
    // into it.
    inOrder.verify(cmsService).saveSettingName(OBJECT_TYPE, NEW_NAME, PAGE_REFERENCE, 5L, 7L);
    inOrder.verify(copyService).copyListToSetting(stored, NEW_NAME, USERNAME);
    inOrder.verify(translationService).saveTranslationLabels(OBJECT_TYPE,
                                                             NEW_NAME,
                                                             FIELD,
                                                             Map.of(Locale.ENGLISH, "Tools", Locale.FRENCH, "Outils"),
                                                             USERNAME,
                                                             false);

    // markOwner comes last and receives the preferences to write, in place of updatePreferences.
    inOrder.verify(applicationSettingsService).markOwner(eq(context), preferences.capture());
    // 1 is replaced by its copy 41, and 2, having no copy entry, stays: "1,2" becomes "41,2". The
    // name moves to NEW_NAME, and applicationId is emptied so the legacy header key no longer
    // applies.
    assertEquals(Map.of("maxAppsToList", "6",
                        "applicationIds", "41,2",
                        "name", NEW_NAME,
                        "applicationId", ""),
                 preferences.getValue());

    // Nothing goes through updatePreferences, and the old setting's translations are left
    // untouched.
    verify(applicationSettingsService, never()).updatePreferences(any(), anyMap());
    verify(translationService, never()).saveTranslationLabels(eq(OBJECT_TYPE), eq(SETTING_NAME), anyString(), anyMap(), anyString(), anyBoolean());
  }

  @Test
  void testHeaderWriteValidatesTheStoredListingItRewrites() throws Exception {
    // A header write on a window that does not own its setting validates the
    // stored listing it copies.
    when(applicationCenterStorage.getApplication(9L)).thenReturn(null);
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME,
                                                        "listingMode", "SELECTED",
                                                        "applicationIds", "9"),
                                                 false);

    assertRefused(context, Map.of("header_title", Map.of("en", "Tools")), "value is not accepted for application_ids");
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());

    // A window that owns its setting writes the header in place.
    ApplicationSettingsContext owned = owned(Map.of("name", SETTING_NAME,
                                                    "listingMode", "SELECTED",
                                                    "applicationIds", "9"));
    assertDoesNotThrow(() -> plugin.validate(owned, Map.of("header_title", Map.of("en", "Tools"))));
  }

  @Test
  void testHeaderWriteOnAnOwnedWindowWritesInPlace() throws Exception {
    ApplicationSettingsContext context = owned(Map.of("name", SETTING_NAME));

    plugin.apply(context, Map.of("header_title", Map.of("en", "Tools"), "max_apps_to_list", 6));

    verify(translationService).saveTranslationLabels(OBJECT_TYPE,
                                                     SETTING_NAME,
                                                     FIELD,
                                                     Map.of(Locale.ENGLISH, "Tools"),
                                                     USERNAME,
                                                     false);
    verify(applicationSettingsService).updatePreferences(context, Map.of("maxAppsToList", "6"));
    verify(applicationSettingsService, never()).markOwner(any(), anyMap());
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
  }

  @Test
  void testMarkedWindowWhoseSettingHangsElsewhereIsRekeyed() throws Exception {
    // A window marked as owner whose setting belongs to another page is
    // rekeyed to a setting of its own page.
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME),
                                                 true);
    // The window is marked as owner, but its stored setting is on OTHER_PAGE, whereas owned()
    // would have used PAGE_REFERENCE.
    when(settingsService.getSetting(SETTING_NAME))
                                                  .thenReturn(new CMSSetting(OBJECT_TYPE,
                                                                             SETTING_NAME,
                                                                             OTHER_PAGE,
                                                                             0L));

    // Rekeying saves NEW_NAME on the window's own page and marks ownership again.
    plugin.apply(context, Map.of("header_title", Map.of("en", "Tools")));

    verify(cmsService).saveSettingName(eq(OBJECT_TYPE),
                                       eq(NEW_NAME),
                                       eq(PAGE_REFERENCE),
                                       anyLong(),
                                       eq(7L));
    verify(applicationSettingsService).markOwner(eq(context), anyMap());
  }

  /**
   * A window with a carried copy and no name is keyed by a header write, and the carried copy is
   * cleared.
   */
  @Test
  void testHeaderWriteOnAnUnkeyedWindowKeysItAndConsumesTheCopy() throws Exception {
    when(applicationCenterStorage.getApplication(41L)).thenReturn(contextApplication(41, NEW_NAME));
    // The payload carries application 1 and the English title "Carried".
    String payload = payload(Map.of("en", "Carried"), 1);
    ApplicationSettingsContext context = context(Map.of("data.init", payload,
                                                        "listingMode", "SELECTED",
                                                        "applicationIds", "1,2"),
                                                 false);
    when(copyService.copyListToSetting(context.getPreferences(), NEW_NAME, USERNAME))
                                                                                     .thenReturn(Map.of(1L,
                                                                                                        41L));

    plugin.apply(context, Map.of("header_title", Map.of("en", "Tools")));

    ArgumentCaptor<Map<String, String>> preferences = ArgumentCaptor.forClass(Map.class);
    verify(cmsService).saveSettingName(eq(OBJECT_TYPE),
                                       eq(NEW_NAME),
                                       eq(PAGE_REFERENCE),
                                       anyLong(),
                                       eq(7L));
    // Titles are saved under the new name with the posted English text, not the carried "Carried".
    verify(translationService).saveTranslationLabels(OBJECT_TYPE,
                                                     NEW_NAME,
                                                     FIELD,
                                                     Map.of(Locale.ENGLISH, "Tools"),
                                                     USERNAME,
                                                     false);
    verify(applicationSettingsService).markOwner(eq(context), preferences.capture());
    // data.init is written as empty, consuming the copy, and 1 becomes 41 in "41,2".
    assertEquals(Map.of("name", NEW_NAME,
                        "data.init", "",
                        "applicationIds", "41,2"),
                 preferences.getValue());
  }

  @Test
  void testRekeyDropsAnApplicationWhoseCopyWasRefused() throws Exception {
    ApplicationSettingsContext context = context(Map.of("name", SETTING_NAME,
                                                        "listingMode", "SELECTED",
                                                        "applicationIds", "1,2"),
                                                 false);
    // A null copy id means the copy of application 1 was refused
    Map<Long, Long> created = new HashMap<>();
    // A HashMap is used because Map.of does not accept null values.
    created.put(1L, null);
    when(copyService.copyListToSetting(context.getPreferences(), NEW_NAME, USERNAME))
                                                                                     .thenReturn(created);

    plugin.apply(context, Map.of("header_title", Map.of("en", "Tools")));

    ArgumentCaptor<Map<String, String>> preferences = ArgumentCaptor.forClass(Map.class);
    verify(applicationSettingsService).markOwner(eq(context), preferences.capture());
    // Application 1 had no copy id and is removed; only 2 remains.
    assertEquals("2", preferences.getValue().get("applicationIds"));
  }

  @Test
  void testWriteOnAWindowCarryingACopyKeysItAndConsumesTheCopy() throws Exception {
    // Application 1 is carried by the copy, application 9 is not.
    lenient().when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, "Untitled-1-source"));
    // Application 9 belongs to the source setting and is not carried, so listing it is refused.
    when(applicationCenterStorage.getApplication(9L)).thenReturn(contextApplication(9, "Untitled-1-source"));
    lenient().when(applicationCenterStorage.getApplication(41L)).thenReturn(contextApplication(41, NEW_NAME));
    String payload = payload(Map.of("en", "Carried"), 1);
    ApplicationSettingsContext context = context(Map.of("data.init", payload,
                                                        "applicationIds", "1"),
                                                 false);

    assertRefused(context,
                  Map.of("listing_mode", "SELECTED", "application_ids", List.of(9)),
                  "value is not accepted for application_ids");
    assertDoesNotThrow(() -> plugin.validate(context,
                                             Map.of("listing_mode", "SELECTED", "application_ids", List.of(1))));

    // anyMap is needed because the copy is made from the posted list, not from the stored
    // preferences.
    when(copyService.copyListToSetting(ArgumentMatchers.anyMap(), eq(NEW_NAME), eq(USERNAME)))
                                                                                               .thenReturn(Map.of(1L,
                                                                                                                  41L));

    // There is no header change here, yet a write on a carrying window still keys it.
    plugin.apply(context,
                 Map.of("template",
                        "ROW",
                        "listing_mode",
                        "SELECTED",
                        "application_ids",
                        List.of(2, 1)));

    ArgumentCaptor<Map<String, String>> source = ArgumentCaptor.forClass(Map.class);
    ArgumentCaptor<Map<String, String>> preferences = ArgumentCaptor.forClass(Map.class);

    // The copy is made from the posted list, in the posted order.
    InOrder inOrder = inOrder(cmsService, copyService, applicationSettingsService);
    inOrder.verify(cmsService).saveSettingName(eq(OBJECT_TYPE),
                                               eq(NEW_NAME),
                                               eq(PAGE_REFERENCE),
                                               anyLong(),
                                               eq(7L));
    // The copy source holds the posted "2,1" together with the carried payload it copies from.
    inOrder.verify(copyService).copyListToSetting(source.capture(), eq(NEW_NAME), eq(USERNAME));
    inOrder.verify(applicationSettingsService).markOwner(eq(context), preferences.capture());

    assertEquals("2,1", source.getValue().get("applicationIds"));
    assertEquals(payload, source.getValue().get("data.init"));

    // The copied id replaces its source and the carried copy is cleared.
    assertEquals(Map.of("template", "ROW",
                        "listingMode", "SELECTED",
                        "applicationIds", "2,41",
                        "name", NEW_NAME,
                        "data.init", ""),
                 preferences.getValue());
    // All writes go through markOwner, and no title is saved because none was posted.
    verify(applicationSettingsService, never()).updatePreferences(any(), anyMap());
    verify(translationService, never()).saveTranslationLabels(anyString(),
                                                              anyString(),
                                                              anyString(),
                                                              anyMap(),
                                                              anyString(),
                                                              anyBoolean());
  }

  @Test
  void testWriteOnANeverRenderedWindowWritesItsPreferencesOnly() throws Exception {
    // A window without a setting name or a carried copy only has its
    // preferences written.
    ApplicationSettingsContext context = context(Map.of(), false);

    // No name and no data.init, so only updatePreferences runs.
    plugin.apply(context, Map.of("listing_mode", "SELECTED", "application_ids", List.of(2)));

    verify(applicationSettingsService).updatePreferences(context,
                                                         Map.of("listingMode", "SELECTED", "applicationIds", "2"));
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
    verify(copyService, never()).copyListToSetting(anyMap(),
                                                   anyString(),
                                                   anyString());
  }

  @Test
  void testSiteContainerWritesPlainOptionsAndRefusesAChangedHeader() throws Exception {
    // The stored header title is "Tools", and stored showHeader is false.
    storedHeader(SETTING_NAME, Map.of(Locale.ENGLISH, "Tools"));
    ApplicationSettingsContext context = siteContainer(Map.of("name", SETTING_NAME,
                                                              "showHeader", "false"));

    // A changed header title is refused in a site container.
    Map<String, Object> changedHeader = Map.of("show_header", true, "header_title", Map.of("en", "Apps"));
    // This refusal has its own message naming the site container, not the value message.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> plugin.validate(context, changedHeader));
    assertEquals("not configurable in a site container: header_title", e.getMessage());

    // An unchanged header title is accepted and not written.
    plugin.apply(context, Map.of("show_header", true, "header_title", Map.of("en", "Tools"), "template", "COLUMN"));
    // The unchanged title is dropped from the write, while showHeader and template are written.
    verify(applicationSettingsService).updatePreferences(context, Map.of("showHeader", "true", "template", "COLUMN"));

    verify(translationService, never()).saveTranslationLabels(anyString(),
                                                              anyString(),
                                                              anyString(),
                                                              anyMap(),
                                                              anyString(),
                                                              anyBoolean());
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
  }

  @Test
  void testSiteContainerWindowCarryingACopyIsNotKeyed() throws Exception {
    // In a site container, a window carrying a copy has its preferences
    // written without keying a setting or consuming the copy.
    lenient().when(applicationCenterStorage.getApplication(1L)).thenReturn(contextApplication(1, "Untitled-1-source"));
    String payload = payload(Map.of("en", "Carried"), 1);
    ApplicationSettingsContext context = siteContainer(Map.of("data.init", payload,
                                                              "listingMode", "SELECTED",
                                                              "applicationIds", "1"));

    // Posting ids [1, 2]; listingMode already equals the stored SELECTED and is not sent.
    plugin.apply(context, Map.of("template", "ROW", "application_ids", List.of(1, 2)));

    // The carried copy stays in place, and the ids are written as posted.
    verify(applicationSettingsService).updatePreferences(context,
                                                         Map.of("template", "ROW", "applicationIds", "1,2"));
    verify(cmsService, never()).saveSettingName(anyString(),
                                                anyString(),
                                                anyString(),
                                                anyLong(),
                                                anyLong());
    verify(copyService, never()).copyListToSetting(anyMap(),
                                                   anyString(),
                                                   anyString());
    verify(applicationSettingsService, never()).markOwner(any(),
                                                          anyMap());
  }

  /**
   * Stubs the stored header titles for one translation key; the LinkedHashMap keeps the locale
   * order of the given labels.
   */
  private void storedHeader(String key, Map<Locale, String> labels) throws Exception {
    TranslationField field = new TranslationField();
    field.setLabels(new LinkedHashMap<>(labels));
    lenient().when(translationService.getTranslationField(OBJECT_TYPE, key, FIELD))
                                                                                   .thenReturn(field);
  }

  /**
   * Runs validate and expects an IllegalArgumentException with exactly this message.
   */
  private void assertRefused(ApplicationSettingsContext context, Map<String, Object> settings, String message) {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> plugin.validate(context, settings));
    assertEquals(message, e.getMessage());
  }

  /**
   * Builds a page window context with storage id 45, the portlet's path, a mutable copy of the
   * preferences, site portal classic, PAGE_REFERENCE and mary. isOwner is stubbed for this exact
   * instance, so each context carries its own ownership.
   */
  private ApplicationSettingsContext context(Map<String, String> preferences, boolean owner) {
    ApplicationSettingsContext context = new ApplicationSettingsContext(STORAGE_ID,
                                                                        "app-center/AppCenterMyApplicationsPortlet",
                                                                        new HashMap<>(preferences),
                                                                        false,
                                                                        true,
                                                                        null,
                                                                        SiteKey.portal("classic"),
                                                                        PAGE_REFERENCE,
                                                                        0L,
                                                                        USERNAME);
    lenient().when(applicationSettingsService.isOwner(context)).thenReturn(owner);
    return context;
  }

  /**
   * An owner whose stored setting is on the window's own page, so header writes stay in place
   * instead of rekeying.
   */
  private ApplicationSettingsContext owned(Map<String, String> preferences) {
    ApplicationSettingsContext context = context(preferences, true);
    String name = preferences.get("name");
    lenient().when(settingsService.getSetting(name)).thenReturn(new CMSSetting(OBJECT_TYPE, name, PAGE_REFERENCE, 0L));
    return context;
  }

  /**
   * A site container window: the flag is set and the page reference removed, so the site layout
   * right applies.
   */
  private ApplicationSettingsContext siteContainer(Map<String, String> preferences) {
    ApplicationSettingsContext context = context(preferences, false);
    context.setSiteContainer(true);
    context.setPageReference(null);
    return context;
  }

  /**
   * An application whose context setting name marks which setting owns it.
   */
  private Application contextApplication(long id, String owner) {
    Application application = new Application();
    application.setId(id);
    application.setContextSettingName(owner);
    return application;
  }

  /**
   * Serialises an ApplicationListCopy with the given header titles and one copy per id, titled
   * "Wiki " plus the id, as the JSON stored under data.init.
   */
  private String payload(Map<String, String> headerTitles, long... applicationIds) {
    List<ApplicationCopy> applications = Arrays.stream(applicationIds).mapToObj(id -> {
      ApplicationCopy copy = new ApplicationCopy();
      copy.setId(id);
      copy.setTitle("Wiki " + id);
      return copy;
    }).toList();
    return JsonUtils.toJsonString(new ApplicationListCopy(headerTitles, applications));
  }

  /**
   * Metadata with the given id and type name; setUp gives "category" by default, and tests use
   * "tags" for invalid ids.
   */
  private static Metadata metadata(long id, String type) {
    Metadata metadata = new Metadata();
    metadata.setId(id);
    metadata.setType(new MetadataType(1L, type));
    return metadata;
  }

  /**
   * A mocked locale configuration that returns only its locale.
   */
  private LocaleConfig localeConfig(Locale locale) {
    LocaleConfig config = mock(LocaleConfig.class);
    lenient().when(config.getLocale()).thenReturn(locale);
    return config;
  }

}
