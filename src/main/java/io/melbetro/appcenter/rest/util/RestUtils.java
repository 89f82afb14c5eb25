package io.melbetro.appcenter.rest.util;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Responses of the user-specific REST endpoints of the application center.
 */
public class RestUtils {

  /** Answers carrying data of a single user are never kept by caches. */
  private static final CacheControl PRIVATE_NO_STORE = CacheControl.noStore().cachePrivate();

  private RestUtils() {
  }

  public static <T> ResponseEntity<T> privateAnswer(T body) {
    // Status 200 with "Cache-Control: no-store, private".
    return ResponseEntity.ok().cacheControl(PRIVATE_NO_STORE).body(body);
  }

  public static <T> ResponseEntity<T> privateRefusal(HttpStatus status) {
    // Refusals carry the same header, with no body.
    return ResponseEntity.status(status).cacheControl(PRIVATE_NO_STORE).build();
  }

}
