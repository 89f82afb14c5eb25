/*
 * Drives the app center's pin endpoints through MockMvc as a signed-in user: PUT /pins/{id} pins
 * an application, DELETE /pins/{id} unpins it, and GET /pins lists the pinned ids as a JSON array.
 * Before each test, the pins of mary and jack (the only users signed in here) are emptied directly
 * through ApplicationPinStorage. Some tests also use that storage to seed long pin lists without
 * going through the endpoint's checks. Together the tests fix the pin order, the listing's cache
 * header, the status and reason of each refusal, the cap of 100 pins and which applications the
 * listing leaves out.
 */
package io.melbetro.appcenter.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.appcenter.AppCenterContextTest;
import io.melbetro.appcenter.storage.ApplicationPinStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

class ApplicationPinRestTest extends AppCenterContextTest {

  @Autowired
  private ApplicationPinStorage pinStorage;

  @BeforeEach
  void unpinAll() {
    // The endpoint reads and writes the same storage bean, so without this reset a test could see
    // pins left by an earlier one. An empty list is written for each user.
    List.of("mary", "jack").forEach(username -> pinStorage.setPinnedApplicationIds(username, List.of()));
  }

  @Test
  void pinnedApplicationsAreListedInPinOrderUntilUnpinned() throws Exception {
    // wiki is created before tasks but pinned after it, so the match on [tasks, wiki] checks that
    // the listing follows pin order rather than creation order.
    long wiki = application(USERS_AUDIENCE, null).getId();
    long tasks = application(USERS_AUDIENCE, null).getId();

    pin("mary", tasks).andExpect(status().isOk());
    pin("mary", wiki).andExpect(status().isOk());
    // The strict flag makes the JSON match exact: the same ids, in the same order, with nothing
    // extra. The no-store, private header tells caches to keep no copy of one user's pins.
    list("mary").andExpect(status().isOk())
                .andExpect(header().string("Cache-Control", "no-store, private"))
                .andExpect(content().json(ids(tasks, wiki), true));

    // No helper exists for unpinning, so the DELETE is built here. Afterwards only wiki should
    // remain.
    mockMvc.perform(delete("/pins/" + tasks).headers(signedIn("mary"))).andExpect(status().isOk());
    list("mary").andExpect(content().json(ids(wiki), true));
  }

  @Test
  void pinIsRefusedForWhatCannotBePinned() throws Exception {
    // Each refusal is checked in turn. An id with no application gives 404. A space group audience
    // and an empty audience each give 403. An application built with false as the third helper
    // argument, or one tied to SETTING_NAME, is refused with reason appCenter.pin.pinNotAllowed.
    pin("jack", Long.MAX_VALUE).andExpect(status().isNotFound());
    pin("jack", application("member:/spaces/team", null).getId()).andExpect(status().isForbidden());
    pin("jack", application("", null).getId()).andExpect(status().isForbidden());
    pin("jack", application(USERS_AUDIENCE, null, false).getId()).andExpect(status().isBadRequest()).andExpect(status().reason("appCenter.pin.pinNotAllowed"));
    pin("jack", application(USERS_AUDIENCE, SETTING_NAME).getId()).andExpect(status().reason("appCenter.pin.pinNotAllowed"));
    // A non-numeric id gives 400, and the next request, sent without the signed-in headers, gives
    // 401.
    mockMvc.perform(put("/pins/wiki").headers(signedIn("jack"))).andExpect(status().isBadRequest());
    mockMvc.perform(get("/pins")).andExpect(status().isUnauthorized());
    // unpinning what isn't pinned is harmless
    mockMvc.perform(delete("/pins/" + Long.MAX_VALUE).headers(signedIn("jack"))).andExpect(status().isOk());
    // None of the refused pins were stored, so jack's list is still empty.
    list("jack").andExpect(content().json("[]", true));
  }

  @Test
  void pinsAreCappedAndListedWithoutDeletedOrContextualApplications() throws Exception {
    // Stream.toList returns an unmodifiable list, and the test later removes and adds ids, so the
    // result is copied into an ArrayList. The 100 applications fill the cap exactly.
    List<Long> pinned = new ArrayList<>(IntStream.range(0, 100).mapToObj(index -> application(USERS_AUDIENCE, null).getId()).toList());
    // Seeding through the storage puts all 100 pins in place in one call, in list order, instead
    // of making 100 PUT requests.
    pinStorage.setPinnedApplicationIds("mary", pinned);
    long another = application(USERS_AUDIENCE, null).getId();

    // With 100 pins already held, a 101st distinct application is refused with reason
    // appCenter.pin.tooManyPins.
    pin("mary", another).andExpect(status().isBadRequest()).andExpect(status().reason("appCenter.pin.tooManyPins"));
    // pinning again keeps the one pin
    pin("mary", pinned.get(0)).andExpect(status().isOk());
    // The listing still equals the 100 seeded ids in their seeded order. So re-pinning the first
    // id was not refused by the cap, added no duplicate and did not move the id to the end.
    list("mary").andExpect(content().json(ids(pinned.stream().mapToLong(Long::longValue).toArray()), true));

    // a deleted application gives its place
    applicationCenterStorage.deleteApplication(pinned.remove(1));
    // Once the second application is deleted, the same pin that was refused above is accepted. So
    // a deleted application no longer counts toward the cap. The new pin goes to the end, which is
    // why the expected list drops the deleted id and appends another.
    pin("mary", another).andExpect(status().isOk());
    pinned.add(another);
    list("mary").andExpect(content().json(ids(pinned.stream().mapToLong(Long::longValue).toArray()), true));

    // jack's pins are seeded with a contextual application ahead of another. The listing drops the
    // contextual one and keeps only another.
    long contextual = application(USERS_AUDIENCE, SETTING_NAME).getId();
    pinStorage.setPinnedApplicationIds("jack", List.of(contextual, another));
    list("jack").andExpect(content().json(ids(another), true));
  }

  private ResultActions pin(String username, long applicationId) throws Exception {
    return mockMvc.perform(put("/pins/" + applicationId).headers(signedIn(username)));
  }

  private ResultActions list(String username) throws Exception {
    return mockMvc.perform(get("/pins").headers(signedIn(username)));
  }

  /**
   * Builds the expected JSON array, e.g. ids(3, 7) gives "[3,7]" and ids() gives "[]".
   */
  private static String ids(long... ids) {
    return "[" + StringUtils.join(ids, ',') + "]";
  }

}
