/*
 * Unit tests for the plugin that turns a My Applications portlet window into a hidden-application
 * entry, with Mockito mocks injected into the plugin. Each test stubs the CMS setting, the
 * settings service, translation or permission checks, then calls getApplication or canView and
 * checks the result. The bundle stub in setUp supplies the fallback title "Shortcuts" for every
 * test. The cases cover an unknown window, a window on a page, a shared-layout window and a
 * site-layout window.
 */
package io.melbetro.appcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.when;

import io.melbetro.appcenter.service.MyApplicationsSettingsService;
import io.melbetro.social.cms.model.CMSSetting;
import io.melbetro.social.cms.service.CMSService;
import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.translation.service.TranslationService;

import java.util.ListResourceBundle;
import java.util.Locale;

import org.exoplatform.services.resources.ResourceBundleService;
import org.exoplatform.services.security.Identity;
import org.exoplatform.services.security.IdentityConstants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class MyApplicationsHiddenApplicationPluginTest {

  /**
   * Window name used as the CMS setting name in every stub and passed to the plugin unchanged.
   */
  private static final String NAME           = "Untitled-12-abc";

  /**
   * Page reference stored in the mocked setting; the layout tests expect it to be dropped from the
   * result.
   */
  private static final String PAGE_REFERENCE = "portal::dw::overview";

  @Mock
  private CMSService          cmsService;

  @Mock
  private MyApplicationsSettingsService myApplicationsSettingsService;

  @Mock
  private TranslationService  translationService;

  @Mock
  private ResourceBundleService resourceBundleService;

  /**
   * Mockito builds the plugin and fills its dependencies from the four mocks above.
   */
  @InjectMocks
  private MyApplicationsHiddenApplicationPlugin plugin;

  @BeforeEach
  void setUp() {
    // Lenient because tests such as canView never load the bundle, and strict stubbing would
    // otherwise fail them for an unused stub.
    lenient()
             .when(resourceBundleService.getResourceBundle(eq("locale.portlet.MyApplications"),
                                                           any(Locale.class)))
             .thenReturn(new ListResourceBundle() {
               @Override
               protected Object[][] getContents() {
                 return new Object[][] { { "myApplications.hide.defaultName", "Shortcuts" } };
               }
             });
  }

  @Test
  void getApplicationOfAnUnknownWindowIsNull() {
    // No setting is stubbed, so cmsService.getSetting returns the mock default null and the plugin
    // must answer null.
    assertNull(plugin.getApplication(NAME, "fr"));
  }

  @Test
  void getApplicationTitleIsTheHeaderOfTheWindow() {
    mockSetting();
    when(myApplicationsSettingsService.isHideAllowed(NAME)).thenReturn(true);
    // Locale.FRENCH must equal the locale the plugin builds from the "fr" code, or strict stubbing
    // reports an argument mismatch.
    when(translationService.getTranslationLabelOrDefault("myApplicationsPortlet",
                                                         NAME,
                                                         "headerTitle",
                                                         Locale.FRENCH)).thenReturn("Mes raccourcis");

    HiddenApplication application = plugin.getApplication(NAME, "fr");
    assertEquals("myApplications", application.getType());
    assertEquals("Mes raccourcis", application.getTitle());
    assertEquals(PAGE_REFERENCE, application.getPageReference());
    // Follows the isHideAllowed stub above; without it the mock default false would apply, as in
    // the next test.
    assertTrue(application.isAllowHide());
  }

  @Test
  void getApplicationTitleWithoutHeaderIsTheDefaultName() {
    mockSetting();

    // No translation is stubbed, so the label lookup returns null and the title falls back to the
    // bundle's "Shortcuts"; isHideAllowed also stays at its default false.
    HiddenApplication application = plugin.getApplication(NAME, "fr");
    assertEquals("Shortcuts", application.getTitle());
    assertFalse(application.isAllowHide());
  }

  @Test
  void canViewIsTheAccessPermissionOfTheWindow() {
    Identity identity = new Identity("user");
    // Only this identity is stubbed, so any other identity gets the mock default false. The first
    // call uses the stub, so strict stubbing takes the second call as no argument mismatch.
    when(cmsService.hasAccessPermission(identity, "myApplicationsPortlet", NAME)).thenReturn(true);

    assertTrue(plugin.canView(NAME, identity));
    assertFalse(plugin.canView(NAME, new Identity("other")));
  }

  @Test
  void sharedLayoutWindowHasNoPageAndShowsToEveryUser() {
    mockSetting();
    when(myApplicationsSettingsService.isSharedLayoutWindow(NAME, PAGE_REFERENCE)).thenReturn(true);

    // The shared-layout check uses the setting's page reference, yet the result carries none.
    assertNull(plugin.getApplication(NAME, "fr").getPageReference());
    assertTrue(plugin.canView(NAME, new Identity("user")));
    // Shared-layout windows show to any named user, but the anonymous identity and a null identity
    // are both refused.
    assertFalse(plugin.canView(NAME, new Identity(IdentityConstants.ANONIM)));
    assertFalse(plugin.canView(NAME, null));
  }

  @Test
  void siteLayoutWindowHasNoPageAndShowsToTheUsersOfItsSite() {
    mockSetting();
    when(myApplicationsSettingsService.isSiteLayoutWindow(NAME, PAGE_REFERENCE)).thenReturn(true);

    Identity siteUser = new Identity("siteUser");
    // Site-layout visibility is checked per page reference and identity. An identity without this
    // stub is refused; siteUser's call uses the stub first, so strict stubbing reports no mismatch.
    when(myApplicationsSettingsService.canViewSiteLayoutWindow(PAGE_REFERENCE, siteUser)).thenReturn(true);

    // A site-layout window is in no page: Hidden content would drop it for its
    // recorded page.
    assertNull(plugin.getApplication(NAME, "fr").getPageReference(),
               "A site-layout window is in no page: Hidden content would drop it for its recorded page");
    // Passes only through the per-identity stub above, since the site-layout check decides
    // visibility here.
    assertTrue(plugin.canView(NAME, siteUser));
    assertFalse(plugin.canView(NAME, new Identity("other")));
  }

  /**
   * Gives the window a CMS setting with its page reference; every test that expects a non-null
   * application needs this first.
   */
  private void mockSetting() {
    when(cmsService.getSetting("myApplicationsPortlet", NAME)).thenReturn(new CMSSetting("myApplicationsPortlet",
                                                                                         NAME,
                                                                                         PAGE_REFERENCE,
                                                                                         0L));
  }

}
