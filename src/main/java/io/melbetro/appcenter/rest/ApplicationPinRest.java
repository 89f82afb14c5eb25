/*
 * Lets the authenticated user list, pin and unpin the applications shown in their topbar, under
 * the "pins" path. Each endpoint takes the user from the request's remote user and passes the work
 * to the application center service, so the controller keeps no state of its own. The listing is
 * returned with a private, no-store cache control through RestUtils, so caches never keep one
 * user's pins. Pinning turns the service's exceptions into 404, 403 or 400 responses, while
 * unpinning passes the call through unmapped.
 */
package io.melbetro.appcenter.rest;

import io.melbetro.appcenter.model.exception.ApplicationNotFoundException;
import io.melbetro.appcenter.rest.util.RestUtils;
import io.melbetro.appcenter.service.ApplicationCenterService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * REST endpoints of the applications pinned to the topbar of an authenticated
 * user.
 */
@RestController
@RequestMapping("pins")
@Tag(name = "/app-center/rest/pins",
     description = "Manage the applications pinned to the topbar of the authenticated user")
public class ApplicationPinRest {

  /**
   * One service backs all three endpoints; pin order, the 100-pin limit and access checks are left
   * to it, as the API descriptions state.
   */
  @Autowired
  private ApplicationCenterService appCenterService;

  @GetMapping
  @Secured("users")
  @Operation(summary = "Retrieves the ids of the applications pinned to the topbar of the authenticated user",
             method = "GET",
             description = "Returns the application ids in pin order, leaving out the pins of deleted applications and of applications created from a Shortcuts portlet")
  @ApiResponses(@ApiResponse(responseCode = "200", description = "Request fulfilled"))
  public ResponseEntity<List<Long>> getPinnedApplicationIds(HttpServletRequest request) {
    // The list comes back as 200 with Cache-Control "no-store, private", so a shared cache cannot
    // serve one user's pins to another.
    return RestUtils.privateAnswer(appCenterService.getPinnedApplicationIds(request.getRemoteUser()));
  }

  @PutMapping(path = "{applicationId}")
  @Secured("users")
  @Operation(summary = "Pins an application to the topbar of the authenticated user",
             method = "PUT",
             description = "Pins an active application the authenticated user can access, not created from a Shortcuts portlet, after the applications already pinned, up to 100 pinned applications")
  @ApiResponses({
                  @ApiResponse(responseCode = "200", description = "Request fulfilled"),
                  @ApiResponse(responseCode = "400",
                               description = "Invalid application id, inactive application or application created from a Shortcuts portlet (appCenter.pin.pinNotAllowed), or an application not pinned yet while 100 applications are already pinned (appCenter.pin.tooManyPins)"),
                  @ApiResponse(responseCode = "403",
                               description = "The authenticated user can't access the application"),
                  @ApiResponse(responseCode = "404", description = "Application not found")
  })
  public void pinApplication(HttpServletRequest request,
                             @Parameter(description = "Application technical id to pin", required = true)
                             @PathVariable("applicationId")
                             long applicationId) {
    try {
      // The user is always the request's remote user, never a parameter, so a caller can only
      // change their own pins.
      appCenterService.pinApplication(applicationId, request.getRemoteUser());
    } catch (ApplicationNotFoundException e) {
      // Each service failure becomes a ResponseStatusException, which Spring answers with that
      // status and the exception message as reason, for example the appCenter.pin.tooManyPins key
      // named in the 400 description.
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
    } catch (IllegalAccessException e) {
      // IllegalAccessException is a checked exception, used here to signal that the user can't
      // access the application; it maps to 403.
      throw new ResponseStatusException(HttpStatus.FORBIDDEN, e.getMessage());
    } catch (IllegalArgumentException e) {
      // Invalid, inactive or Shortcuts-created applications and the pin limit all surface as
      // IllegalArgumentException and share the 400 status.
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
    }
  }

  @DeleteMapping(path = "{applicationId}")
  @Secured("users")
  @Operation(summary = "Unpins an application from the topbar of the authenticated user",
             method = "DELETE",
             description = "Unpins the application, if pinned")
  @ApiResponses(@ApiResponse(responseCode = "200", description = "Request fulfilled"))
  public void unpinApplication(HttpServletRequest request,
                               @Parameter(description = "Application technical id to unpin", required = true)
                               @PathVariable("applicationId")
                               long applicationId) {
    // No exceptions are mapped here: unpinning an application that isn't pinned is documented to
    // do nothing, and the 200 status is the only documented response.
    appCenterService.unpinApplication(applicationId, request.getRemoteUser());
  }

}
