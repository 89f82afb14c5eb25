// Stand-in for the portal's identities: an id per user, given on first use.
package org.exoplatform.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.exoplatform.social.core.identity.model.Identity;
import org.springframework.stereotype.Service;

@Service
public class IdentityManager {

  private final AtomicLong            lastId     = new AtomicLong();

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  public Identity getOrCreateUserIdentity(String username) {
    return identities.computeIfAbsent(username, name -> new Identity(String.valueOf(lastId.incrementAndGet())));
  }

}
