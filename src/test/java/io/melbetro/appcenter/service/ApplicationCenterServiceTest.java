/*
 * Checks the app center's services against the context of AppCenterContextTest. The tests cover
 * copying a My Applications window, storing a copied contextual application with its image and
 * categories, refusing bad input, deleting, and deciding access, display and who may edit
 * settings. Results are read back through the services and storages rather than through REST. The
 * copy test makes its calls in this order: copy the preferences onto the target window, get that
 * window's setting name, register the name as a CMS setting, then consume the copy under it.
 */
package io.melbetro.appcenter.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.appcenter.AppCenterContextTest;
import io.melbetro.appcenter.constant.WindowKind;
import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.model.ApplicationForm;
import io.melbetro.appcenter.model.exception.ApplicationNotFoundException;
import io.melbetro.appcenter.storage.PortletWindowStorage;
import io.melbetro.social.cms.service.CMSService;

import java.util.List;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ApplicationCenterServiceTest extends AppCenterContextTest {

  @Autowired
  private ApplicationCenterService      applicationCenterService;

  @Autowired
  private MyApplicationsCopyService     copyService;

  @Autowired
  private MyApplicationsSettingsService settingsService;

  @Autowired
  private PortletWindowStorage          windowStorage;

  @Autowired
  private CMSService                    cmsService;

  @Test
  void aCopiedWindowCreatesItsOwnApplicationsOnItsFirstRender() throws Exception {
    // Two applications tied to SETTING_NAME; window 48 lists both as its selected applications
    // through the comma-separated applicationIds preference.
    long one = application(USERS_AUDIENCE, SETTING_NAME).getId();
    long two = application(USERS_AUDIENCE, SETTING_NAME).getId();
    windowStorage.savePreferences("48", Map.of("name", SETTING_NAME, "listingMode", "SELECTED", "applicationIds", one + "," + two));

    // the layout pastes the copy on window 46, whose first render names it
    windowStorage.savePreferences("46", copyService.getCopyPreferences(windowStorage.getPreferences("48"), false, "mary"));
    // Returns the setting name of window 46. When a name is needed, it comes from the supplier,
    // which generates a fresh PAGE-kind name for the window.
    String name = copyService.getOrStoreSettingName("46", () -> settingsService.generateSettingName("46", WindowKind.PAGE));
    // Registers the name as a myApplicationsPortlet setting of the classic home page, in no space
    // (0) and with owner 1, before the copy is consumed under it.
    cmsService.saveSettingName("myApplicationsPortlet", name, "portal::classic::home", 0, 1);
    Map<String, String> rendered = copyService.consumeWindowCopy("46", name);

    // The rendered applicationIds preference is parsed back into ids to check what the copy
    // produced.
    List<Long> copies = MyApplicationsSettingsService.getApplicationIds(rendered.get("applicationIds"));
    assertEquals(2, copies.size());
    // Two ids come back and neither is an original, so the window now lists new applications. Each
    // of them is tied to the new setting name.
    assertFalse(copies.contains(one) || copies.contains(two));
    copies.forEach(id -> assertEquals(name, applicationCenterService.getApplication(id).getContextSettingName()));
    assertEquals("", windowStorage.getPreferences("46").get("data.init"));
    // A second consume returns the same ids, so the applications are copied once and not again on
    // each render.
    assertEquals(rendered.get("applicationIds"), copyService.consumeWindowCopy("46", name).get("applicationIds"));
  }

  @Test
  void copiedContextApplicationIsStoredWithItsIllustrationAndCategories() throws Exception {
    ApplicationForm form = form("https://wiki.example.org");
    // Categories are given as 2 then 1, yet come back below as [1, 2], so the stored order is
    // ascending for this input.
    form.setCategoryIds(List.of(2L, 1L));

    // The illustration bytes {1, 2} are stored with the application, which is tied to
    // SETTING_NAME.
    Application created = applicationCenterService.createCopiedContextApplication(form, new byte[] { 1, 2 }, SETTING_NAME);

    Application stored = applicationCenterService.getApplication(created.getId());
    assertTrue(stored.isActive());
    assertEquals(SETTING_NAME, stored.getContextSettingName());
    // jack may access the copied application.
    assertTrue(applicationCenterService.canAccess(stored, "jack"));
    assertArrayEquals(new byte[] { 1, 2 }, applicationCenterService.getApplicationImageInputStream(created.getId()).readAllBytes());
    assertEquals(Map.of(created.getId(), List.of(1L, 2L)), applicationCenterService.getApplicationCategoryIds(List.of(created.getId())));
    // An application created without an illustration gives a null stream, not an empty one.
    assertNull(applicationCenterService.getApplicationImageInputStream(application(USERS_AUDIENCE, null).getId()));
  }

  @Test
  void copiedContextApplicationIsRefusedForAnUnsafeUrlOrAnUnknownSetting() {
    // A javascript: URL fails the URL check even with no illustration given.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> applicationCenterService.createCopiedContextApplication(form("javascript:alert(1)"),
                                                                                                            null,
                                                                                                            SETTING_NAME));
    assertEquals("appCenter.contextual.invalidUrl", e.getMessage());
    // A valid URL still fails with ObjectNotFoundException when no CMS setting has the given name.
    assertThrows(ObjectNotFoundException.class,
                 () -> applicationCenterService.createCopiedContextApplication(form("https://wiki.example.org"), null, "Untitled-0-unknown"));
  }

  @Test
  void deletedApplicationIsGoneAndCannotBeDeletedAgain() throws Exception {
    long id = application(USERS_AUDIENCE, null).getId();

    // After deletion, the application reads back as null, and a second delete throws
    // ApplicationNotFoundException instead of passing silently.
    applicationCenterService.deleteApplication(id);

    assertNull(applicationCenterService.getApplication(id));
    assertThrows(ApplicationNotFoundException.class, () -> applicationCenterService.deleteApplication(id));
  }

  @Test
  void accessFollowsTheAudienceAndEditorsSeeTheirSettingApplications() {
    // Audience is the members of /spaces/team, and the application is tied to SETTING_NAME.
    Application team = application("member:/spaces/team", SETTING_NAME);

    // john is let in by the member audience and mary is not.
    assertTrue(applicationCenterService.canAccess(team, "john"));
    assertFalse(applicationCenterService.canAccess(team, "mary"));
    // A manager audience on the same space keeps john out.
    assertFalse(applicationCenterService.canAccess(application("manager:/spaces/team", null), "john"));
    // mary cannot access team, yet isShown with true as its last argument gives true under team's
    // own setting name and false under another one.
    assertTrue(applicationCenterService.isShown(team, SETTING_NAME, "mary", true));
    assertFalse(applicationCenterService.isShown(team, "Untitled-1-other", "mary", true));
  }

  @Test
  void settingsAreEditedByTheEditorsOfTheirPageAndBelongToItsSpace() {
    // mary may edit SETTING_NAME and john may not.
    assertTrue(settingsService.canEditSettings(SETTING_NAME, "mary"));
    assertFalse(settingsService.canEditSettings(SETTING_NAME, "john"));
    // A setting name with no CMS setting is not editable by anyone tried here.
    assertFalse(settingsService.canEditSettings("Untitled-0-unknown", "mary"));
    // For a setting name with no CMS setting, the space id follows the page reference passed in:
    // the space page gives 5 and the portal page gives 0.
    assertEquals(5L, settingsService.getContextSpaceId("Untitled-0-unknown", "group::/spaces/team::home"));
    assertEquals(0L, settingsService.getContextSpaceId("Untitled-0-unknown", "portal::classic::home"));
    // Two calls for the same window and kind give different names, so a name is never reused
    // between calls.
    assertNotEquals(settingsService.generateSettingName("46", WindowKind.PAGE), settingsService.generateSettingName("46", WindowKind.PAGE));
  }

  /**
   * Only title and url are set; categories stay unset unless a test sets them.
   */
  private static ApplicationForm form(String url) {
    ApplicationForm form = new ApplicationForm();
    form.setTitle("Wiki");
    form.setUrl(url);
    return form;
  }

}
