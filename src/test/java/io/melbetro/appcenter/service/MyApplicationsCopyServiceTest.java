/*
 * Tests MyApplicationsCopyService. The service turns a window's preferences into a copy whose JSON
 * payload under "data.init" carries the contextual applications, the header title labels and
 * Base64 illustrations, and later recreates those applications under a new setting name. Every
 * collaborator is a mock. setUp emulates the window storage over one in-memory committed map, so
 * getPreferences, savePreferences, getOrSetPreference and callOnWindow all read and write the
 * state the assertions check. The tests cover filtering by audience, activity and edit rights;
 * rewriting the id list on consumption; source-to-copy id maps; and the claim that lets only one
 * render consume a window, including across threads.
 */
package io.melbetro.appcenter.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.appcenter.constant.ApplicationType;
import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.model.ApplicationCopy;
import io.melbetro.appcenter.model.ApplicationForm;
import io.melbetro.appcenter.model.ApplicationListCopy;
import io.melbetro.appcenter.model.exception.WindowPreferencesTimeoutException;
import io.melbetro.appcenter.storage.PortletWindow;
import io.melbetro.appcenter.storage.PortletWindowStorage;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.commons.file.services.FileStorageException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The test context holds only the service class. Its collaborators come from the MockitoBean
 * fields below, so nothing else is wired.
 */
@SpringBootTest(classes = { MyApplicationsCopyService.class })
@ExtendWith(MockitoExtension.class)
class MyApplicationsCopyServiceTest {

  // Setting name of the source window; the applications built with it are the ones a copy carries.
  private static final String     SETTING_NAME    = "Untitled-12-1b4e28ba";

  // Setting name the copy consumes under. createCopiedContextApplication is mostly stubbed for
  // this name only, so a creation under another name would get no stubbed answer.
  private static final String     COPY_NAME       = "Untitled-34-2c5f39cb";

  // Setting name owning applications that belong to neither window, used to check that foreign
  // applications are dropped from lists and payloads.
  private static final String     OTHER_NAME      = "Untitled-56-3d6a4adc";

  private static final String     USERNAME        = "john";

  // Only window id the storage stubs in setUp answer; every test addresses its window through it.
  private static final String     STORAGE_ID      = "34";

  // Translation object type under which application titles and descriptions are read and saved,
  // with the application id as a string object id.
  private static final String     APP_TYPE        = "appCenter";

  // Translation object type for the header title, whose object id is a setting name and whose
  // field is HEADER_FIELD.
  private static final String     HEADER_TYPE     = "myApplicationsPortlet";

  private static final String     HEADER_FIELD    = "headerTitle";

  // Illustration bytes returned by the mocked image stream. They are compared only for equality
  // after a Base64 round trip, so their content is never interpreted.
  private static final byte[]     PNG             = { (byte) 0x89,
                                                      0x50,
                                                      0x4e,
                                                      0x47,
                                                      0x0d,
                                                      0x0a,
                                                      0x1a,
                                                      0x0a,
                                                      0x00,
                                                      0x00 };

  // Audience given to applications whose canAccess is stubbed to false, so it differs from the
  // default audience set by appCenterApplication.
  private static final List<String> SPACE_AUDIENCE  = List.of("*:/spaces/team");

  // Non-empty default audience for every helper-built application; an empty or null audience is
  // expected to deny.
  private static final List<String> USERS_AUDIENCE  = List.of("*:/platform/users");

  // Collaborators of the service, replaced by mocks in the test context and stubbed per test.
  @MockitoBean
  private ApplicationCenterService      applicationCenterService;

  @MockitoBean
  private MyApplicationsSettingsService myApplicationsSettingsService;

  @MockitoBean
  private TranslationService            translationService;

  // Stubbed in setUp to read and write the committed map, so its calls behave like a single
  // persistent window.
  @MockitoBean
  private PortletWindowStorage          windowStorage;

  // Committed preferences of the one emulated window. Storage reads return copies of it and writes
  // merge into it. JUnit creates a test instance per method, so each test starts empty.
  private final Map<String, String> committed       = new HashMap<>();

  // Window handed to the function the service passes to callOnWindow; its reads and writes also go
  // to the committed map.
  private final PortletWindow       window          = mock(PortletWindow.class);

  // End callback from the latest callOnWindow call. It runs in a finally block so the service's
  // end-of-task step happens whether the window function returns or throws.
  private Runnable                  taskEnd;

  // The only real bean under test. Its consumingWindows set is cleared in setUp because it
  // survives across test methods.
  @Autowired
  private MyApplicationsCopyService copyService;

  @BeforeEach
  @SuppressWarnings("unchecked") // NOSONAR
  void setUp() throws Exception {
    // With this default, every translation field reads as missing unless givenLabels stubs a label
    // map for that exact object type, id and field.
    lenient().when(translationService.getTranslationField(anyString(), anyString(), anyString()))
             .thenThrow(new ObjectNotFoundException("no labels"));

    // By default the user reaches every application; tests deny single applications by stubbing
    // canAccess for that instance.
    lenient().when(applicationCenterService.canAccess(any(), anyString())).thenReturn(true);
    // Runs the real isShown on the mock, so the decisions about inactive and empty-audience
    // applications come from that method rather than from a stub.
    lenient().when(applicationCenterService.isShown(any(), any(), any(), anyBoolean()))
             .thenCallRealMethod();

    // The consuming-window set lives in RAM and outlives the tests
    ((Set<?>) ReflectionTestUtils.getField(copyService, "consumingWindows")).clear();

    // The windows stores emulated over one committed store per window
    lenient().when(windowStorage.getPreferences(STORAGE_ID))
             .thenAnswer(invocation -> new HashMap<>(committed));
    // Storage writes merge with putAll, so keys the service does not write keep their committed
    // values. Example: writing only "data.init" leaves "name" and "applicationIds" as they were.
    lenient().doAnswer(invocation -> {
      committed.putAll(invocation.getArgument(1));
      return null;
    }).when(windowStorage).savePreferences(eq(STORAGE_ID), any());
    // Each read returns a fresh copy, so changes the service makes to a map it has read never
    // reach the committed state without a save.
    lenient().when(window.getPreferences()).thenAnswer(invocation -> new HashMap<>(committed));
    // Window writes merge into the same committed map as storage writes, so a later read by either
    // path sees them.
    lenient().doAnswer(invocation -> {
      committed.putAll(invocation.getArgument(0));
      return null;
    }).when(window).savePreferences(any());
    // Runs the window function on the calling thread with the emulated window, then always runs
    // the end callback, even when the function throws. Tests that need a task left running replace
    // this stub.
    lenient().when(windowStorage.callOnWindow(eq(STORAGE_ID), any(), any()))
             .thenAnswer(invocation -> {
               taskEnd = invocation.getArgument(2);
               try {
                 // The second argument is the task over the window; its result is what the storage
                 // call returns to the service.
                 return invocation.<Function<PortletWindow, Object>> getArgument(1).apply(window);
               } finally {
                 // Running the end callback here releases whatever the service holds for the
                 // window, as a finished task would.
                 taskEnd.run();
               }
             });

    // Emulates an atomic get-or-set on one preference. A non-blank committed value wins; otherwise
    // the default is stored and returned. Example: with "name" absent, asking with COPY_NAME
    // stores and returns COPY_NAME, and a later ask with OTHER_NAME returns COPY_NAME.
    lenient().when(windowStorage.getOrSetPreference(eq(STORAGE_ID), anyString(), anyString()))
             .thenAnswer(invocation -> {
               String name = invocation.getArgument(1);
               // merge with a function that takes the new value also overwrites an existing blank
               // value, not only an absent one, and returns what it stored.
               return StringUtils.isNotBlank(committed.get(name))
                                                                  ? committed.get(name)
                                                                  : committed.merge(name, invocation.getArgument(2), (old, value) -> value);
             });
  }

  // The source window lists 1, 2 and 3. Only 1 is owned by SETTING_NAME; 2 has no setting name and
  // 3 belongs to OTHER_NAME. So the payload carries 1 alone while the id list is passed on
  // unchanged.
  @Test
  void getCopyPreferencesCarriesTheWindowApplicationsAndHeaderTitleInPlaceOfItsSetting() throws Exception {
    Application owned = contextApplication(1, SETTING_NAME);
    // A non-null image file id makes the service read the image stream of application 1 for its
    // illustration.
    owned.setImageFileId(9L);
    when(applicationCenterService.getApplicationImageInputStream(1)).thenReturn(new ByteArrayInputStream(PNG));
    // Labels are stubbed by Locale but expected in the payload by language tag. Example:
    // Locale.FRENCH is expected as "fr".
    givenLabels(APP_TYPE, "1", "title", Map.of(Locale.FRENCH, "Wiki fr", Locale.ENGLISH, "Wiki"));
    givenLabels(APP_TYPE, "1", "description", Map.of(Locale.ENGLISH, "<b>Wiki</b>"));
    givenLabels(HEADER_TYPE, SETTING_NAME, HEADER_FIELD, Map.of(Locale.ENGLISH, "Shortcuts"));
    appCenterApplication(2);
    contextApplication(3, OTHER_NAME);

    // The second argument is false, the non-draft case; the draft case is tested separately.
    Map<String, String> copy = copyService.getCopyPreferences(preferences(SETTING_NAME, "1,2,3", null), false, USERNAME);

    // The setting name and applicationId are dropped from the copy, so the copy cannot be taken
    // for the source window.
    assertFalse(copy.containsKey("name"));
    assertFalse(copy.containsKey("applicationId"));
    assertEquals("SELECTED", copy.get("listingMode"));
    assertEquals("1,2,3", copy.get("applicationIds"));
    ApplicationListCopy listCopy = JsonUtils.fromJsonString(copy.get("data.init"), ApplicationListCopy.class);
    assertEquals(Map.of("en", "Shortcuts"), listCopy.getHeaderTitles());
    // One application, because 2 and 3 are not owned by the source setting.
    assertEquals(1, listCopy.getApplications().size());
    ApplicationCopy applicationCopy = listCopy.getApplications().get(0);
    assertEquals(1L, applicationCopy.getId());
    assertEquals("Wiki 1", applicationCopy.getTitle());
    assertEquals(ApplicationType.LINK, applicationCopy.getType());
    assertEquals("https://wiki.example.org/1", applicationCopy.getUrl());
    assertTrue(applicationCopy.isSameTab());
    assertEquals(Map.of("fr", "Wiki fr", "en", "Wiki"), applicationCopy.getTitles());
    assertEquals(Map.of("en", "<b>Wiki</b>"), applicationCopy.getDescriptions());
    // The illustration travels as a Base64 string and must decode back to the exact bytes read
    // from the stream.
    assertArrayEquals(PNG, Base64.getDecoder().decode(applicationCopy.getIllustration()));

    // Nobody is consulted on the rights another application's setting grants
    verify(myApplicationsSettingsService, never()).canEditSettings(any(), any());
  }

  // For a user without edit rights, an application is kept only when it is accessible and active.
  // Of 1, 2 and 3, only 3 passes both tests.
  @Test
  void getCopyPreferencesForAViewerCarriesOnlyTheActiveApplicationsTheViewerAccesses() throws Exception {
    // Not accessible to the viewer
    Application hidden = contextApplication(1, SETTING_NAME);
    hidden.setPermissions(SPACE_AUDIENCE);
    // Stubbed on this instance only; the other applications keep the setUp default of true.
    when(applicationCenterService.canAccess(hidden, USERNAME)).thenReturn(false);
    // Disabled
    Application inactive = contextApplication(2, SETTING_NAME);
    inactive.setActive(false);
    // Visible
    contextApplication(3, SETTING_NAME);
    // The viewer cannot edit the setting
    when(myApplicationsSettingsService.canEditSettings(SETTING_NAME, USERNAME)).thenReturn(false);

    assertEquals(List.of(3L), copiedIds(copyService.getCopyPreferences(preferences(SETTING_NAME, "1,2,3", null), false, USERNAME)));
  }

  // Edit rights on the setting keep application 1 although canAccess denies it. Id 2 is not in the
  // list, so the expected ids are 1 and 3.
  @Test
  void getCopyPreferencesForAnEditorCarriesTheApplicationsTheWindowManagesOutsideTheirAudience() throws Exception {
    Application outsideAudience = contextApplication(1, SETTING_NAME);
    outsideAudience.setPermissions(SPACE_AUDIENCE);
    when(applicationCenterService.canAccess(outsideAudience, USERNAME)).thenReturn(false);
    contextApplication(3, SETTING_NAME);
    when(myApplicationsSettingsService.canEditSettings(SETTING_NAME, USERNAME)).thenReturn(true);

    assertEquals(List.of(1L, 3L), copiedIds(copyService.getCopyPreferences(preferences(SETTING_NAME, "1,3", null), false, USERNAME)));
  }

  // Applications 1 and 2 are built with an audience, then lose it before the call. Both are
  // expected to be excluded, so the check reads the application's current permissions.
  @Test
  void getCopyPreferencesNeverCarriesAnApplicationWhoseAudienceAnAdministratorEmptied() throws Exception {
    // An empty audience is a denial, read from the application rather than remembered
    Application emptiedAudience = contextApplication(1, SETTING_NAME);
    emptiedAudience.setPermissions(List.of());
    Application noAudience = contextApplication(2, SETTING_NAME);
    noAudience.setPermissions(null);
    contextApplication(3, SETTING_NAME);

    // Neither with a user nor without one
    assertEquals(List.of(3L), copiedIds(copyService.getCopyPreferences(preferences(SETTING_NAME, "1,2,3", null), false, USERNAME)));
    // A null user is expected to skip the access checks in general, yet the emptied audiences
    // still exclude 1 and 2.
    assertEquals(List.of(3L), copiedIds(copyService.getCopyPreferences(preferences(SETTING_NAME, "1,2,3", null), false, null)));
  }

  // With a null user, neither canAccess nor canEditSettings is expected to be called, and every
  // owned application in the list is carried.
  @Test
  void getCopyPreferencesWithNoUserCarriesEveryApplication() throws Exception {
    contextApplication(1, SETTING_NAME);
    contextApplication(2, SETTING_NAME);

    assertEquals(List.of(1L, 2L), copiedIds(copyService.getCopyPreferences(preferences(SETTING_NAME, "1,2", null), false, null)));
    verify(applicationCenterService, never()).canAccess(any(), any());
    verify(myApplicationsSettingsService, never()).canEditSettings(any(), any());
  }

  // A payload already present is expected back verbatim, with the application center never
  // consulted, while the name is still removed.
  @Test
  void getCopyPreferencesPassesAnUnconsumedPayloadThroughWhateverTheName() {
    // A payload not yet consumed, carried forward together with its list
    Map<String, String> preferences = preferences(SETTING_NAME, "1", "{\"applications\":[]}");

    Map<String, String> copy = copyService.getCopyPreferences(preferences, false, USERNAME);

    assertEquals("{\"applications\":[]}", copy.get("data.init"));
    // The name goes
    assertFalse(copy.containsKey("name"));
    verifyNoInteractions(applicationCenterService);
  }

  // With draft true, the copy is expected to equal the input map, and neither applications nor
  // labels are read.
  @Test
  void getCopyPreferencesOfADraftKeepsThemUnchanged() {
    Map<String, String> preferences = preferences(SETTING_NAME, "1", null);

    assertEquals(preferences, copyService.getCopyPreferences(preferences, true, USERNAME));
    verifyNoInteractions(applicationCenterService, translationService);
  }

  // A null preferences map is answered with an empty map rather than null.
  @Test
  void getCopyPreferencesOfNoPreferencesIsEmpty() {
    assertTrue(copyService.getCopyPreferences(null, false, USERNAME).isEmpty());
  }

  // Application 2 has no context setting name, so nothing is carried and the "data.init" key is
  // left out entirely, not written empty.
  @Test
  void getCopyPreferencesWithNothingToCarryCarriesNoPayload() {
    // An application whose setting is not a contextual one belongs to no list
    appCenterApplication(2);

    Map<String, String> copy = copyService.getCopyPreferences(preferences(SETTING_NAME, "2", null), false, USERNAME);

    assertFalse(copy.containsKey("data.init"));
    assertEquals("2", copy.get("applicationIds"));
  }

  // No name and no payload means there is no setting to read applications from, so no lookup is
  // expected.
  @Test
  void getCopyPreferencesOfAWindowNeverRenderedCarriesNoPayload() {
    // Nothing was ever consumed or computed for this copy
    Map<String, String> preferences = preferences(null, "1", null);

    assertFalse(copyService.getCopyPreferences(preferences, false, USERNAME).containsKey("data.init"));
    verifyNoInteractions(applicationCenterService);
  }

  // SETTING_NAME has no header labels here, so the only title available is the one stored under
  // the applicationId value. The test expects it in the payload and the applicationId key removed.
  @Test
  void getCopyPreferencesCarriesTheLegacyHeaderTitleOfAWindowWithNoOther() throws Exception {
    // A copy of a duplicate, which never persisted the copy's setting name
    givenLabels(HEADER_TYPE, "4242", HEADER_FIELD, Map.of(Locale.ENGLISH, "Legacy"));
    Map<String, String> preferences = preferences(SETTING_NAME, "", null);
    preferences.put("applicationId", "4242");

    Map<String, String> copy = copyService.getCopyPreferences(preferences, false, USERNAME);

    assertFalse(copy.containsKey("applicationId"));
    assertEquals(Map.of("en", "Legacy"),
                 JsonUtils.fromJsonString(copy.get("data.init"), ApplicationListCopy.class).getHeaderTitles());
  }

  // The stream returns 102401 bytes, one byte past 100 × 1024. The application is still carried,
  // but with a null illustration.
  @Test
  void getCopyPreferencesOmitsAnIllustrationLargerThanAnIllustrationMayBe() throws Exception {
    Application owned = contextApplication(1, SETTING_NAME);
    owned.setImageFileId(9L);
    when(applicationCenterService.getApplicationImageInputStream(1))
                                                                    .thenReturn(new ByteArrayInputStream(new byte[102401]));

    ApplicationListCopy listCopy = listCopy(copyService.getCopyPreferences(preferences(SETTING_NAME, "1", null), false, USERNAME));

    // An illustration too large is not carried
    assertNull(listCopy.getApplications().get(0).getIllustration());
  }

  // A FileStorageException from the image stream is expected to cost only the illustration; the
  // application itself is still in the payload.
  @Test
  void getCopyPreferencesCarriesAnApplicationWithoutTheIllustrationItCannotRead() throws Exception {
    Application owned = contextApplication(1, SETTING_NAME);
    owned.setImageFileId(9L);
    when(applicationCenterService.getApplicationImageInputStream(1))
                                                                    .thenAnswer(invocation -> {
                                                                      throw new FileStorageException("Binary of file 9 not found");
                                                                    });

    ApplicationListCopy listCopy = listCopy(copyService.getCopyPreferences(preferences(SETTING_NAME, "1", null), false, USERNAME));

    assertEquals(1L, listCopy.getApplications().get(0).getId());
    assertNull(listCopy.getApplications().get(0).getIllustration());
  }

  // The list 1,2,3,4 becomes "41,2". 1 is recreated as 41 in its place. 2 has no setting and is
  // kept. 3 belongs to OTHER_NAME and is dropped. 4 is neither carried nor known to the mock, so
  // it is dropped.
  @Test
  void consumeCopyCreatesTheCarriedApplicationsInTheCopyAndRewritesItsList() throws Exception {
    ApplicationCopy copy = copy(1);
    copy.setTitles(Map.of("fr", "Wiki fr"));
    copy.setDescriptions(Map.of("en", "<b>Wiki</b>"));
    copy.setIllustration(Base64.getEncoder().encodeToString(PNG));
    appCenterApplication(2);
    contextApplication(3, OTHER_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));

    // The header title comes from the payload because the copy has no header labels of its own;
    // setUp makes the lookup fail.
    String applicationIds = copyService.consumeCopy(COPY_NAME, payload(Map.of("en", "Shortcuts"), copy), "1,2,3,4");

    // Positions kept, the copied id taking the place of its source
    assertEquals("41,2", applicationIds);

    ArgumentCaptor<ApplicationForm> form = ArgumentCaptor.forClass(ApplicationForm.class);
    ArgumentCaptor<byte[]> illustration = ArgumentCaptor.forClass(byte[].class);
    // The form and illustration bytes handed to creation must reflect the carried copy field by
    // field.
    verify(applicationCenterService).createCopiedContextApplication(form.capture(), illustration.capture(), eq(COPY_NAME));
    assertEquals("Wiki 1", form.getValue().getTitle());
    assertEquals(ApplicationType.LINK, form.getValue().getType());
    assertEquals("https://wiki.example.org/1", form.getValue().getUrl());
    assertTrue(form.getValue().isSameTab());
    assertArrayEquals(PNG, illustration.getValue());

    // Labels are saved under the created id "41", not the source id, with language tags turned
    // back into Locales. The title and header calls pass false and the description call passes
    // true.
    verify(translationService).saveTranslationLabels(APP_TYPE, "41", "title", Map.of(Locale.FRENCH, "Wiki fr"), false);
    verify(translationService).saveTranslationLabels(APP_TYPE, "41", "description", Map.of(Locale.ENGLISH, "<b>Wiki</b>"), true);
    verify(translationService).saveTranslationLabels(HEADER_TYPE, COPY_NAME, HEADER_FIELD, Map.of(Locale.ENGLISH, "Shortcuts"), false);
  }

  // The payload carries 1 and 9, but the list names only 1, so a single creation is expected.
  @Test
  void consumeCopyCreatesOnlyTheCarriedApplicationsTheListNames() throws Exception {
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));

    // The list names only the first one, the second was removed on the copy
    String applicationIds = copyService.consumeCopy(COPY_NAME, payload(null, copy(1), copy(9)), "1");

    assertEquals("41", applicationIds);
    verify(applicationCenterService, times(1)).createCopiedContextApplication(any(),
                                                                              any(),
                                                                              any());
  }

  // The first creation throws and the second returns 42. The refused application disappears from
  // the list instead of keeping its source id.
  @Test
  void consumeCopyDropsACarriedApplicationWhoseFieldsAreRefused() throws Exception {
    // A copied application the creation refuses
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenThrow(new IllegalArgumentException("appCenter.contextual.invalidUrl"))
                                                                                              .thenReturn(created(42));

    String applicationIds = copyService.consumeCopy(COPY_NAME, payload(null, copy(1), copy(2)), "1,2");

    // The list does not name what was never created
    assertEquals("42", applicationIds);
  }

  // "not base64 !" cannot be decoded. 136540 Base64 characters decode to 136540 / 4 × 3 = 102405
  // bytes, over 100 × 1024. Both applications are expected to be created with a null illustration.
  @Test
  void consumeCopyCreatesAnApplicationWithoutAnIllustrationThatIsNotBase64OrTooLong() throws Exception {
    ApplicationCopy notBase64 = copy(1);
    notBase64.setIllustration("not base64 !");
    ApplicationCopy tooLong = copy(2);
    tooLong.setIllustration("A".repeat(136540));
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41),
                                                                                                          created(42));

    String applicationIds = copyService.consumeCopy(COPY_NAME, payload(null, notBase64, tooLong), "1,2");

    assertEquals("41,42", applicationIds);
    verify(applicationCenterService, times(2)).createCopiedContextApplication(any(), isNull(), eq(COPY_NAME));
  }

  // With no readable payload, the list is filtered by the applications themselves. From 1,2,3,5: 1
  // is unknown to the mock, 2 has no setting, 3 belongs to OTHER_NAME and 5 to COPY_NAME. That
  // gives "2,5".
  @Test
  void consumeCopyOfAnUnreadablePayloadKeepsTheApplicationCenterApplicationsOnly() throws Exception {
    appCenterApplication(2);
    contextApplication(3, OTHER_NAME);
    contextApplication(5, COPY_NAME);

    String applicationIds = copyService.consumeCopy(COPY_NAME, "not json", "1,2,3,5");

    // Only the application center applications and the copy's own applications stay
    assertEquals("2,5", applicationIds);
    verify(applicationCenterService, never()).createCopiedContextApplication(any(),
                                                                             any(),
                                                                             any());
    verify(translationService, never()).saveTranslationLabels(anyString(), anyString(), anyString(), any(), anyBoolean());
  }

  // The copy's header title lookup returns "Mine", so no header label save is expected at all.
  @Test
  void consumeCopyKeepsTheHeaderTitleTheCopyHasAlready() throws Exception {
    // The copy already bears its header title: the carried one is not taken over
    givenLabels(HEADER_TYPE, COPY_NAME, HEADER_FIELD, Map.of(Locale.ENGLISH, "Mine"));

    copyService.consumeCopy(COPY_NAME, payload(Map.of("en", "Shortcuts")), "");

    verify(translationService, never()).saveTranslationLabels(eq(HEADER_TYPE),
                                                              anyString(),
                                                              anyString(),
                                                              any(),
                                                              anyBoolean());
  }

  // An empty language tag cannot become a Locale worth saving; only the "en" label reaches
  // saveTranslationLabels.
  @Test
  void consumeCopyDropsALabelUnderATagNamingNoLanguage() throws Exception {
    // A payload with a label under an empty language tag
    copyService.consumeCopy(COPY_NAME, payload(Map.ofEntries(Map.entry("", "Nobody's"), Map.entry("en", "Shortcuts"))), "");

    verify(translationService).saveTranslationLabels(HEADER_TYPE, COPY_NAME, HEADER_FIELD, Map.of(Locale.ENGLISH, "Shortcuts"), false);
  }

  // Without a payload, the source applications are read live. Only 1 is owned by SETTING_NAME, so
  // the result maps 1 to 41. No image file id is set, so the illustration passed is null.
  @Test
  void copyListToSettingCopiesTheHeaderAndTheWindowApplicationsToTheNewSetting() throws Exception {
    contextApplication(1, SETTING_NAME);
    appCenterApplication(2);
    contextApplication(3, OTHER_NAME);
    givenLabels(HEADER_TYPE, SETTING_NAME, HEADER_FIELD, Map.of(Locale.ENGLISH, "Shortcuts"));
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));

    Map<Long, Long> copies = copyService.copyListToSetting(preferences(SETTING_NAME, "1,2,3", null), COPY_NAME, USERNAME);

    assertEquals(Map.of(1L, 41L), copies);
    ArgumentCaptor<ApplicationForm> form = ArgumentCaptor.forClass(ApplicationForm.class);
    verify(applicationCenterService).createCopiedContextApplication(form.capture(), isNull(), eq(COPY_NAME));
    assertEquals("Wiki 1", form.getValue().getTitle());
    verify(translationService).saveTranslationLabels(HEADER_TYPE, COPY_NAME, HEADER_FIELD, Map.of(Locale.ENGLISH, "Shortcuts"), false);
  }

  // The payload carries 1 and 9 while the list names 1 and 2. Only 1 is both carried and listed,
  // and getApplication is never expected to be called.
  @Test
  void copyListToSettingUsesTheCarriedPayloadAsItIs() throws Exception {
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));

    Map<Long, Long> copies = copyService.copyListToSetting(preferences(null,
                                                                       "1,2",
                                                                       payload(Map.of("fr", "Raccourcis"), copy(1), copy(9))),
                                                           COPY_NAME,
                                                           USERNAME);

    // Never re-reading the copied applications
    assertEquals(Map.of(1L, 41L), copies);
    verify(applicationCenterService, times(1)).createCopiedContextApplication(any(), any(), any());
    verify(applicationCenterService, never()).getApplication(anyLong());
    verify(translationService).saveTranslationLabels(HEADER_TYPE, COPY_NAME, HEADER_FIELD, Map.of(Locale.FRENCH, "Raccourcis"), false);
  }

  // Every carried and listed source id gets an entry. A refused creation maps to null, which is
  // why the result is checked by key rather than compared with an immutable map.
  @Test
  void copyListToSettingMapsARefusedCopyToNull() throws Exception {
    contextApplication(1, SETTING_NAME);
    contextApplication(2, SETTING_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenThrow(new IllegalArgumentException("appCenter.contextual.invalidUrl"))
                                                                                              .thenReturn(created(42));

    Map<Long, Long> copies = copyService.copyListToSetting(preferences(SETTING_NAME, "1,2", null), COPY_NAME, USERNAME);

    // Every listed application is answered, the refused one by a null
    assertEquals(2, copies.size());
    assertTrue(copies.containsKey(1L));
    assertNull(copies.get(1L));
    assertEquals(42L, copies.get(2L));
  }

  // Both cases lack anything to copy: the only listed application has no setting, and the second
  // window has neither name nor payload. Both expect an empty map and no writes.
  @Test
  void copyListToSettingWithNothingToCopyCreatesNothing() throws Exception {
    appCenterApplication(2);

    assertEquals(Map.of(),
                 copyService.copyListToSetting(preferences(SETTING_NAME, "2", null), COPY_NAME, USERNAME));
    // No name and no payload carried
    assertEquals(Map.of(), copyService.copyListToSetting(preferences(null, "2", null), COPY_NAME, USERNAME));

    verify(applicationCenterService, never()).createCopiedContextApplication(any(), any(), any());
    verify(translationService, never()).saveTranslationLabels(anyString(), anyString(), anyString(), any(), anyBoolean());
  }

  // The committed name wins over the supplier's name. The supplier's value still reaches
  // getOrSetPreference as the default, and no separate save is expected.
  @Test
  void getOrStoreSettingNameKeepsTheNameTheWindowHolds() {
    committed.put("name", COPY_NAME);

    assertEquals(COPY_NAME, copyService.getOrStoreSettingName(STORAGE_ID, () -> OTHER_NAME));

    verify(windowStorage).getOrSetPreference(STORAGE_ID, "name", OTHER_NAME);
    verify(windowStorage, never()).savePreferences(any(), any());
  }

  // The write is expected to hold only the given key, with an empty value kept as "" so the merge
  // overwrites the committed entry.
  @Test
  void saveWindowPreferenceWritesOverTheCommittedPreferences() {
    copyService.saveWindowPreference(STORAGE_ID, "applicationId", "");

    verify(windowStorage).savePreferences(STORAGE_ID, Map.of("applicationId", ""));
  }

  // After consumption, the list "41" and the empty payload are both returned and committed. The
  // empty "data.init" marks the payload as consumed, while the name stays as it was.
  @Test
  void consumeWindowCopyCreatesTheCarriedApplicationsAndStoresTheList() throws Exception {
    givenACommittedCopy(COPY_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));

    Map<String, String> copy = copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME);

    // The preferences the portlet renders with, carried forward and rewritten
    assertEquals("41", copy.get("applicationIds"));
    assertEquals("", copy.get("data.init"));
    // And the ones the next render will read back
    assertEquals("41", committed.get("applicationIds"));
    assertEquals("", committed.get("data.init"));
    assertEquals(COPY_NAME, committed.get("name"));
  }

  // The committed name differs from the one the render asks for, so the committed preferences are
  // expected back unchanged, with no creation and no window write.
  @Test
  void consumeWindowCopyOfAnotherNameCreatesNothing() throws Exception {
    givenACommittedCopy(OTHER_NAME);

    Map<String, String> copy = copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME);

    // The committed preferences answered anyway, the name of the render included
    assertEquals(OTHER_NAME, copy.get("name"));
    verify(applicationCenterService, never()).createCopiedContextApplication(any(), any(), any());
    verify(window, never()).savePreferences(any());
  }

  // The committed payload is already the empty consumed marker, so nothing is created. The only
  // expected write stores that empty payload on its own, leaving the committed list untouched.
  @Test
  void consumeWindowCopyOfAConsumedPayloadCreatesNothingAndEmptiesTheStaleCacheEntry() throws Exception {
    // Two contexts read the same committed preferences in the same instant
    givenACommittedCopy(COPY_NAME);
    committed.put("data.init", ""); // but the other one already consumed it

    Map<String, String> render = copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME);

    assertEquals("1", render.get("applicationIds"));
    verify(applicationCenterService, never()).createCopiedContextApplication(any(), any(), any());
    // The empty payload is cached for the copy itself, without the list
    verify(windowStorage).savePreferences(STORAGE_ID, Map.of("data.init", ""));
  }

  // The creation stub itself changes the committed state, as another consumer would, to a consumed
  // payload and list "2". The service must notice this on re-reading, delete 41 and answer the
  // committed "2".
  @Test
  void consumeWindowCopyOfAWindowChangedMeanwhileDeletesWhatItCreated() throws Exception {
    // The window changed while the creation was running
    givenACommittedCopy(COPY_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenAnswer(invocation -> {
                                                                                                committed.put("data.init",
                                                                                                              "");
                                                                                                committed.put("applicationIds",
                                                                                                              "2");
                                                                                                return created(41);
                                                                                              });

    Map<String, String> copy = copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME);

    // The committed preferences answered, the new list was neither stored nor returned
    assertEquals("2", copy.get("applicationIds"));
    assertEquals("2", committed.get("applicationIds"));
    verify(applicationCenterService).deleteApplication(41L);
  }

  // window.getPreferences throws from the start, yet creation still happens, so the failing read
  // is the one made through the window after creating. The error propagates and 41 is deleted.
  @Test
  void consumeWindowCopyDeletesWhatItCreatedWhenTheWindowCannotBeReadAgain() throws Exception {
    givenACommittedCopy(COPY_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));
    // The window cannot be read again after the creation
    when(window.getPreferences()).thenThrow(new IllegalStateException("database unreachable"));

    assertThrows(IllegalStateException.class, () -> copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME));

    verify(applicationCenterService).deleteApplication(41L);
  }

  // This callOnWindow stub throws a timeout without running the end callback and keeps it instead,
  // like a task still running after the render stopped waiting.
  @Test
  void consumeWindowCopyThatARenderStoppedWaitingForKeepsItsClaimUntilItEnds() throws Exception {
    givenACommittedCopy(COPY_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));
    // The claim went through, but the task was left waiting once the render gave up
    AtomicReference<Runnable> runningTaskEnd = new AtomicReference<>();
    when(windowStorage.callOnWindow(eq(STORAGE_ID), any(), any())).thenAnswer(invocation -> {
      runningTaskEnd.set(invocation.getArgument(2));
      throw new WindowPreferencesTimeoutException("not in time", null);
    });

    // The first render claims the window, then sees the timeout propagate.
    assertThrows(WindowPreferencesTimeoutException.class, () -> copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME));

    // The next render does not join the abandoned task's attempt
    assertNull(copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME));
    verify(windowStorage, times(1)).callOnWindow(any(), any(), any());

    // Once the abandoned task finally ends, the window consumes its copy again
    runningTaskEnd.get().run();
    assertThrows(WindowPreferencesTimeoutException.class, () -> copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME));
    verify(windowStorage, times(2)).callOnWindow(any(), any(), any());
  }

  // A failing read of listed application 7 keeps 7 in the list, unlike an application the mock
  // does not know, which is dropped. A failing header title read does not stop the copy either;
  // the result is "41,7".
  @Test
  void consumeCopyGoesOnWhenAListedApplicationOrTheHeaderTitleCannotBeRead() throws Exception {
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));
    // An application the list names cannot be read
    when(applicationCenterService.getApplication(7L)).thenThrow(new IllegalStateException("database unreachable"));
    // Nor can the copy's header title
    doThrow(new IllegalStateException("database unreachable")).when(translationService)
                                                              .getTranslationField(HEADER_TYPE, COPY_NAME, HEADER_FIELD);

    String applicationIds = copyService.consumeCopy(COPY_NAME, payload(Map.of("en", "Shortcuts"), copy(1)), "1,7");

    assertEquals("41,7", applicationIds);
  }

  @Test
  void consumeCopyGoesOnWhenACopiedApplicationFails() throws Exception {
    // The answers are consumed in order across the three creations: 41, then a failure, then 43.
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41))
                                                                                              // A failure saving the second application,
                                                                                              // and the labels store failing as well
                                                                                              .thenThrow(new IllegalStateException("database unreachable"))
                                                                                              .thenReturn(created(43));
    ApplicationCopy labelled = copy(1);
    labelled.setTitles(Map.of("fr", "Wiki fr"));
    doThrow(new IllegalStateException("database unreachable")).when(translationService)
                                                              .saveTranslationLabels(anyString(),
                                                                                     anyString(),
                                                                                     anyString(),
                                                                                     any(),
                                                                                     anyBoolean());

    // Every label save also fails here, including the title of application 1. The expected list
    // shows that neither kind of failure stops the remaining creations.
    String applicationIds = copyService.consumeCopy(COPY_NAME, payload(null, labelled, copy(2), copy(3)), "1,2,3");

    // The last application is still created
    assertEquals("41,43", applicationIds);
  }

  // The creation stub re-enters consumeWindowCopy on the same thread. That nested render must find
  // the window claimed and return null rather than create a second set.
  @Test
  void consumeWindowCopyMeetingAnotherConsumptionOfTheWindowConsumesNothing() throws Exception {
    givenACommittedCopy(COPY_NAME);
    // A render of the same window while the copy is being consumed
    AtomicReference<Map<String, String>> concurrentRender = new AtomicReference<>(Map.of());
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenAnswer(invocation -> {
                                                                                                concurrentRender.set(copyService.consumeWindowCopy(STORAGE_ID,
                                                                                                                                                   COPY_NAME));
                                                                                                return created(41);
                                                                                              });

    copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME);

    // The concurrent render answers with nothing
    assertNull(concurrentRender.get());
    verify(applicationCenterService, times(1)).createCopiedContextApplication(any(), any(), any());
  }

  // Two real threads. The first blocks inside creation until the second render has finished. The
  // second must see the claim and return null, and only the first creates and returns "41".
  @Test
  void consumeWindowCopyByTwoRendersAtOnceCreatesOneSet() throws Exception {
    givenACommittedCopy(COPY_NAME);
    // Both renders resolve the copy while no claim has yet been committed
    CountDownLatch creating = new CountDownLatch(1);
    CountDownLatch otherRenderDone = new CountDownLatch(1);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenAnswer(invocation -> {
                                                                                                // Signals that the first render holds the claim and
                                                                                                // is creating, so the second render is submitted
                                                                                                // only after that point.
                                                                                                creating.countDown();
                                                                                                // Held while the other render joins the
                                                                                                // copy within seconds
                                                                                                otherRenderDone.await(10,
                                                                                                                      TimeUnit.SECONDS);
                                                                                                return created(41);
                                                                                              });

    ExecutorService renders = Executors.newFixedThreadPool(2);
    try {
      Future<Map<String, String>> first =
                                        renders.submit(() -> copyService.consumeWindowCopy(STORAGE_ID,
                                                                                           COPY_NAME));
      assertTrue(creating.await(10, TimeUnit.SECONDS));

      Future<Map<String, String>> second =
                                         renders.submit(() -> copyService.consumeWindowCopy(STORAGE_ID,
                                                                                            COPY_NAME));
      // The second render knows the copy is being consumed and stands by
      assertNull(second.get(10, TimeUnit.SECONDS));

      otherRenderDone.countDown();
      assertEquals("41", first.get(10, TimeUnit.SECONDS)
                              .get("applicationIds"));
    } finally {
      // shutdownNow interrupts a thread still blocked on a latch if an assertion failed first.
      renders.shutdownNow();
    }

    verify(applicationCenterService, times(1)).createCopiedContextApplication(any(), any(), any());
  }

  // The window refuses the rewrite. Only the created 41 is deleted, never the source 1, and the
  // payload stays committed because the write never happened.
  @Test
  void consumeWindowCopyDeletesWhatItCreatedWhenItsListCannotBeStored() throws Exception {
    givenACommittedCopy(COPY_NAME);
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));
    // The window refuses the rewrite, the committed claim already went through
    doThrow(new IllegalStateException("database unreachable")).when(window).savePreferences(any());

    assertThrows(IllegalStateException.class, () -> copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME));

    verify(applicationCenterService).deleteApplication(41L);
    verify(applicationCenterService, never()).deleteApplication(1L);

    // Nothing stays locked, the next render retries from the committed payload and succeeds
    doAnswer(invocation -> {
      committed.putAll(invocation.getArgument(0));
      return null;
    }).when(window).savePreferences(any());
    copyService.consumeWindowCopy(STORAGE_ID, COPY_NAME);
    verify(applicationCenterService, times(2)).createCopiedContextApplication(any(), any(), eq(COPY_NAME));
  }

  // Both contexts ask for a name. The first stores COPY_NAME, and the second receives COPY_NAME
  // instead of its own OTHER_NAME. The first consumption creates 41 and marks the payload
  // consumed, so the second creates nothing.
  @Test
  void twoFirstRendersOfACopyCreateOneSetOwnedByTheNameItKeeps() throws Exception {
    // The stored preferences a copy reaches on its first render
    committed.put("data.init", payload(null, copy(1)));
    committed.put("applicationIds", "1");
    // Stubbed for any setting name, so a creation under OTHER_NAME would also be counted by the
    // single-creation check.
    when(applicationCenterService.createCopiedContextApplication(any(), any(), any()))
                                                                                      .thenReturn(created(41));

    // Two contexts on the copy, resolving the name one after the other
    String firstName = copyService.getOrStoreSettingName(STORAGE_ID, () -> COPY_NAME);
    String secondName = copyService.getOrStoreSettingName(STORAGE_ID, () -> OTHER_NAME);
    copyService.consumeWindowCopy(STORAGE_ID, firstName);
    copyService.consumeWindowCopy(STORAGE_ID, secondName);

    // One set of copies, owned by the one name the window keeps
    assertEquals(COPY_NAME, secondName);
    assertEquals(COPY_NAME, committed.get("name"));
    assertEquals("41", committed.get("applicationIds"));
    verify(applicationCenterService, times(1)).createCopiedContextApplication(any(), any(), any());
  }

  // The committed state of a pasted copy before its first consumption: a name, an unconsumed
  // payload carrying source 1, and the list "1".
  private void givenACommittedCopy(String name) {
    committed.put("name", name);
    committed.put("data.init", payload(null, copy(1)));
    committed.put("applicationIds", "1");
  }

  // Category ids read for the source travel in the payload and are passed on in the creation form.
  // Example: 1 maps to [3, 4] and the created form holds [3, 4].
  @Test
  void copiesCarryTheSourceCategories() throws Exception {
    contextApplication(1, SETTING_NAME);
    when(applicationCenterService.getApplicationCategoryIds(List.of(1L)))
                                                                         .thenReturn(Map.of(1L, List.of(3L, 4L)));

    // Passing no user skips the access checks, so only the category lookup decides the carried
    // categories.
    ApplicationCopy copy = listCopy(copyService.getCopyPreferences(preferences(SETTING_NAME, "1", null), false, null))
                                                                                                                      .getApplications()
                                                                                                                      .get(0);
    assertEquals(List.of(3L, 4L), copy.getCategoryIds());

    // And the copy re-classifies its paste with them
    when(applicationCenterService.createCopiedContextApplication(any(), any(), eq(COPY_NAME)))
                                                                                              .thenReturn(created(41));
    copyService.consumeCopy(COPY_NAME, payload(null, copy), "1");

    ArgumentCaptor<ApplicationForm> form = ArgumentCaptor.forClass(ApplicationForm.class);
    verify(applicationCenterService).createCopiedContextApplication(form.capture(), any(), eq(COPY_NAME));
    assertEquals(List.of(3L, 4L), form.getValue().getCategoryIds());
  }

  // Both applications' categories come from one call with [1, 2]. Application 1 is missing from
  // the returned map and is expected to carry null categories, not an empty list.
  @Test
  void getCopyPreferencesReadsTheCarriedApplicationsCategoriesAtOnce() {
    contextApplication(1, SETTING_NAME);
    contextApplication(2, SETTING_NAME);
    when(applicationCenterService.getApplicationCategoryIds(List.of(1L, 2L)))
                                                                             .thenReturn(Map.of(2L, List.of(5L)));

    List<ApplicationCopy> copies = listCopy(copyService.getCopyPreferences(preferences(SETTING_NAME, "1,2", null),
                                                                           false,
                                                                           null))
                                                                                       .getApplications();

    // The application outside any category is answered with none but read with its neighbour
    assertNull(copies.get(0).getCategoryIds());
    assertEquals(List.of(5L), copies.get(1).getCategoryIds());
    verify(applicationCenterService, times(1)).getApplicationCategoryIds(any());
  }

  // Builds window preferences in insertion order. The name and payload keys are left out entirely
  // when null so tests can cover absent keys, and listingMode is always "SELECTED".
  private Map<String, String> preferences(String name, String applicationIds, String payload) {
    Map<String, String> preferences = new LinkedHashMap<>();
    if (name != null) {
      preferences.put("name", name);
    }
    preferences.put("listingMode", "SELECTED");
    preferences.put("applicationIds", applicationIds);
    if (payload != null) {
      preferences.put("data.init", payload);
    }
    return preferences;
  }

  // An application center application that also belongs to the given setting, in context space 0;
  // this ownership decides what a copy carries.
  private Application contextApplication(long id, String name) {
    Application application = appCenterApplication(id);
    application.setContextSettingName(name);
    application.setContextSpaceId(0L);
    return application;
  }

  // Builds an active application with the default audience and registers it, so getApplication
  // returns this very instance. Setters a test calls afterwards therefore change what the service
  // reads.
  private Application appCenterApplication(long id) {
    Application application = new Application();
    application.setId(id);
    application.setTitle("Wiki " + id);
    application.setType(ApplicationType.LINK);
    application.setUrl("https://wiki.example.org/" + id);
    application.setSameTab(true);
    application.setActive(true);
    application.setPermissions(USERS_AUDIENCE);
    lenient().when(applicationCenterService.getApplication(id)).thenReturn(application);
    return application;
  }

  // What a creation answers: only the new id and COPY_NAME are set. Tests read only the id of
  // created applications.
  private Application created(long id) {
    Application application = new Application();
    application.setId(id);
    application.setContextSettingName(COPY_NAME);
    return application;
  }

  // A carried application whose fields follow the same id pattern as appCenterApplication.
  // Example: copy(1) has title "Wiki 1", which the form assertions expect.
  private ApplicationCopy copy(long id) {
    ApplicationCopy copy = new ApplicationCopy();
    copy.setId(id);
    copy.setTitle("Wiki " + id);
    copy.setType(ApplicationType.LINK);
    copy.setUrl("https://wiki.example.org/" + id);
    copy.setSameTab(true);
    return copy;
  }

  // Serializes the header titles and applications exactly as a payload is stored under
  // "data.init". Null header titles stand for a copy without them.
  private String payload(Map<String, String> headerTitles, ApplicationCopy... applications) {
    return JsonUtils.toJsonString(new ApplicationListCopy(headerTitles, List.of(applications)));
  }

  // Uses doReturn because when(...) would call getTranslationField on the mock, which setUp stubs
  // to throw ObjectNotFoundException. Lenient, since some tests never read the stubbed field.
  @SuppressWarnings("unchecked") // NOSONAR
  private void givenLabels(String objectType, String objectId, String fieldName, Map<Locale, String> labels) throws Exception {
    TranslationField translationField = new TranslationField();
    translationField.setLabels(new HashMap<>(labels));
    lenient().doReturn(translationField)
             .when(translationService)
             .getTranslationField(objectType, objectId, fieldName);
  }

  // Parses the "data.init" payload of a copy back into its model.
  private ApplicationListCopy listCopy(Map<String, String> copy) {
    return JsonUtils.fromJsonString(copy.get("data.init"), ApplicationListCopy.class);
  }

  // Ids of the carried applications in payload order, so assertions also check the order of the
  // list.
  private List<Long> copiedIds(Map<String, String> copy) {
    return listCopy(copy).getApplications().stream().map(ApplicationCopy::getId).toList();
  }
}
