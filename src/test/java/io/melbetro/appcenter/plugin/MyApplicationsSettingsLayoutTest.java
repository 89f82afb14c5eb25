/*
 * Exercises the settings of My Applications windows through the layout HTTP endpoints, writing
 * with PUT and reading with GET as a signed-in user. One test checks that written values are read
 * back, with the template's defaults filling in the rest. Another checks that changing the header
 * of window 45 moves its contextual application to a copy under a new setting. A third checks that
 * refused writes carry the expected HTTP status and reason.
 */
package io.melbetro.appcenter.plugin;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.appcenter.AppCenterContextTest;
import io.melbetro.appcenter.model.Application;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

/**
 * The settings of My Applications windows, read and written through the
 * layout as the portal joins the plugin.
 */
class MyApplicationsSettingsLayoutTest extends AppCenterContextTest {

  @Test
  void writtenSettingsAreReadBack() throws Exception {
    // Two active applications open to every user, so both ids pass the listable filter.
    long wiki = application(USERS_AUDIENCE, null).getId();
    long tasks = application(USERS_AUDIENCE, null).getId();

    // The ids are posted as tasks then wiki to check that this order survives; 30 lies within the
    // accepted icon size range of 12 to 60.
    write("mary", "46", String.format("{\"listing_mode\":\"SELECTED\",\"application_ids\":[%s,%s],\"template\":\"CARDS\",\"icon_size\":30}",
                                      tasks,
                                      wiki)).andExpect(status().isOk());

    // show_see_more was not written, so it must read as the CARDS default, false.
    mockMvc.perform(get("/layout/windows/46/settings").headers(signedIn("mary")))
           .andExpect(status().isOk())
           .andExpect(jsonPath("$.schema.additionalProperties").value(false))
           .andExpect(jsonPath("$.settings.listing_mode").value("SELECTED"))
           .andExpect(jsonPath("$.settings.application_ids", contains((int) tasks, (int) wiki)))
           .andExpect(jsonPath("$.settings.template").value("CARDS"))
           .andExpect(jsonPath("$.settings.icon_size").value(30))
           .andExpect(jsonPath("$.settings.show_see_more").value(false));
  }

  @Test
  void headerWriteGivesTheWindowASettingOfItsOwnWithACopyOfItsList() throws Exception {
    // Bound to SETTING_NAME, the setting of window 45, so it is listable there.
    long shortcut = application(USERS_AUDIENCE, SETTING_NAME).getId();
    write("mary", "45", String.format("{\"listing_mode\":\"SELECTED\",\"application_ids\":[%s]}", shortcut)).andExpect(status().isOk());

    // Only the header is written; the response carries the settings as they stand after the write.
    String answer = write("mary", "45", "{\"header_title\":{\"en\":\"Tools\"}}").andExpect(status().isOk())
                                                                           .andExpect(jsonPath("$.settings.header_title.en").value("Tools"))
                                                                           .andReturn()
                                                                           .getResponse()
                                                                           .getContentAsString();

    // Numbers parsed from JSON come back as Integer or Long, hence the Number type.
    List<Number> ids = JsonPath.read(answer, "$.settings.application_ids");
    assertEquals(1, ids.size());
    Application copy = applicationCenterStorage.getApplication(ids.get(0).longValue());
    // The listed application is a new row, not the original one.
    assertNotEquals(shortcut, copy.getId());
    // Its setting name follows the Untitled-id-suffix form with 45 as the id, yet differs from the
    // window's earlier setting.
    assertTrue(copy.getContextSettingName().startsWith("Untitled-45-"));
    assertNotEquals(SETTING_NAME, copy.getContextSettingName());
  }

  @Test
  void writesAreRefusedWithTheLayoutCodes() throws Exception {
    // An unknown key is refused with 400 and a reason that names the key.
    write("mary", "46", "{\"view_template\":\"List\"}").andExpect(status().isBadRequest())
                                                       .andExpect(status().reason("value is not accepted for view_template"));
    // A user without edit rights on the page gets 403.
    write("jack", "46", "{\"show_header\":false}").andExpect(status().isForbidden());
    // An unknown window id gives 404.
    write("mary", "404", "{\"show_header\":false}").andExpect(status().isNotFound());
    // a site container takes plain writes, never a changed header
    write("mary", "47", "{\"header_title\":{\"en\":\"Site\"}}").andExpect(status().reason("not configurable in a site container: header_title"));
    // Keys other than the header are still accepted for window 47.
    write("mary", "47", "{\"show_header\":false}").andExpect(jsonPath("$.settings.show_header").value(false));
  }

  /**
   * Sends the settings as a JSON body with basic authentication for the given user.
   */
  private ResultActions write(String username, String storageId, String settings) throws Exception {
    return mockMvc.perform(put("/layout/windows/" + storageId + "/settings").headers(signedIn(username))
                                                                             .contentType(MediaType.APPLICATION_JSON)
                                                                             .content(settings));
  }

}
