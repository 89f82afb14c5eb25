package io.melbetro.appcenter;

import io.melbetro.appcenter.constant.ApplicationType;
import io.melbetro.appcenter.model.Application;
import io.melbetro.appcenter.storage.ApplicationCenterStorage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The add-on started as the portal starts it, with its layout add-on, over an
 * in-memory database and the portal's stand-ins.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:app-center;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
@ActiveProfiles("layout")
public abstract class AppCenterContextTest {

  /** Setting of window 45 of the stand-in data, on the page portal::classic::home. */
  protected static final String      SETTING_NAME   = "Untitled-45-1b4e28ba";

  protected static final String      USERS_AUDIENCE = "*:/platform/users";

  @Autowired
  protected MockMvc                  mockMvc;

  @Autowired
  protected ApplicationCenterStorage applicationCenterStorage;

  /**
   * Stores an application, contextual when a setting name is given.
   */
  protected Application application(String audience, String settingName) {
    return application(audience, settingName, true);
  }

  protected Application application(String audience, String settingName, boolean active) {
    Application application = new Application();
    application.setTitle("Wiki");
    application.setType(ApplicationType.LINK);
    application.setUrl("https://wiki.example.org");
    application.setActive(active);
    application.setPermissions(List.of(audience));
    application.setContextSettingName(settingName);
    return applicationCenterStorage.createApplication(application);
  }

  /**
   * Signs in a user of the stand-in data, whose password is the username.
   */
  protected static HttpHeaders signedIn(String username) {
    HttpHeaders headers = new HttpHeaders();
    headers.setBasicAuth(username, username);
    return headers;
  }

}
