// Stand-in for the portal that loads this add-on: its services and its sign-in, HTTP Basic over the
// users of the stand-in data, each signed-in user holding the authority "users".
package org.exoplatform.standin;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration(before = { SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class })
@ComponentScan(basePackages = { "org.exoplatform", "io.melbetro.social", "io.melbetro.layout" })
@EnableMethodSecurity(securedEnabled = true)
public class PortalAutoConfiguration {

  @Bean
  public PortalData portalData() {
    return PortalData.load();
  }

  @Bean
  public UserDetailsService userDetailsService(PortalData portalData) {
    InMemoryUserDetailsManager users = new InMemoryUserDetailsManager();
    portalData.getUsers()
              .forEach((username, user) -> users.createUser(User.withUsername(username)
                                                                .password("{noop}" + user.getPassword())
                                                                .authorities("users")
                                                                .build()));
    return users;
  }

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
    return http.csrf(AbstractHttpConfigurer::disable)
               .authorizeHttpRequests(requests -> requests.requestMatchers("/error").permitAll().anyRequest().authenticated())
               .httpBasic(Customizer.withDefaults())
               .build();
  }

}
