/*
 * Reads and writes applications and their category links over JDBC. COLUMNS sets one column order
 * shared by two statements: the insert in createApplication, whose placeholders are bound by
 * position, and the select in getApplication, whose rows toApplication maps by column name.
 * Permissions are stored as one comma-joined string and split back on read. Category links live in
 * their own table; saveApplicationCategoryIds replaces them as a whole and
 * getApplicationCategoryIds reads them in bulk.
 */
package io.melbetro.appcenter.storage;

import io.melbetro.appcenter.constant.ApplicationType;
import io.melbetro.appcenter.model.Application;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Component;

/**
 * Applications of the application center and their categories, in the
 * database.
 */
@Component
public class ApplicationCenterStorage {

  /**
   * The insert binds indexes 1 to 15 in this order. Adding or moving a column means changing the
   * placeholder count and every index in createApplication.
   */
  private static final String        COLUMNS = "TITLE, DESCRIPTION, TYPE, URL, HELP_PAGE_URL, ICON, BADGE_NAME, SAME_TAB, MOBILE,"
      + " ALLOW_DETACH, ACTIVE, PERMISSIONS, IMAGE_FILE_ID, CONTEXT_SETTING_NAME, CONTEXT_SPACE_ID";

  /**
   * Used for the positional queries.
   */
  @Autowired
  private JdbcTemplate               jdbcTemplate;

  /**
   * Used where a list must be expanded into an IN clause.
   */
  @Autowired
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  /**
   * @return the application, null when it doesn't exist
   */
  public Application getApplication(long id) {
    // query returns a list instead of throwing when no row matches, and an empty list gives the
    // null result.
    List<Application> applications = jdbcTemplate.query("SELECT ID, " + COLUMNS + " FROM AC_APPLICATION WHERE ID = ?",
                                                        (resultSet, row) -> toApplication(resultSet),
                                                        id);
    return applications.isEmpty() ? null : applications.get(0);
  }

  /**
   * @return the created application, with its id
   */
  public Application createApplication(Application application) {
    // Receives the id the database generates for the new row.
    GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
    jdbcTemplate.update(connection -> {
      // RETURN_GENERATED_KEYS is needed for keyHolder to be filled.
      PreparedStatement statement = connection.prepareStatement("INSERT INTO AC_APPLICATION (" + COLUMNS
          + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
      statement.setString(1, application.getTitle());
      statement.setString(2, application.getDescription());
      // A missing type is stored as LINK, so toApplication can always map it back with valueOf.
      statement.setString(3, application.getType() == null ? ApplicationType.LINK.name() : application.getType().name());
      statement.setString(4, application.getUrl());
      statement.setString(5, application.getHelpPageURL());
      statement.setString(6, application.getIcon());
      statement.setString(7, application.getBadgeName());
      statement.setBoolean(8, application.isSameTab());
      statement.setBoolean(9, application.isMobile());
      statement.setBoolean(10, application.isAllowDetach());
      statement.setBoolean(11, application.isActive());
      // Stored comma-joined; toApplication splits on commas, so a null list comes back as an empty
      // one.
      statement.setString(12, application.getPermissions() == null ? null : StringUtils.join(application.getPermissions(), ","));
      // setObject keeps a null Long as SQL NULL instead of 0.
      statement.setObject(13, application.getImageFileId());
      statement.setString(14, application.getContextSettingName());
      statement.setObject(15, application.getContextSpaceId());
      return statement;
    }, keyHolder);
    // The id is set on the given object, which is then returned as the created application.
    application.setId(keyHolder.getKey().longValue());
    return application;
  }

  /**
   * @return whether the application existed
   */
  public boolean deleteApplication(long id) {
    // An update count of zero means no row had this id.
    return jdbcTemplate.update("DELETE FROM AC_APPLICATION WHERE ID = ?", id) > 0;
  }

  public void saveApplicationCategoryIds(long id, List<Long> categoryIds) {
    // Replaces every link of the application: the old rows are deleted first, then one insert runs
    // per id. An empty list only clears the links.
    jdbcTemplate.update("DELETE FROM AC_APPLICATION_CATEGORY WHERE APPLICATION_ID = ?", id);
    for (Long categoryId : categoryIds) {
      jdbcTemplate.update("INSERT INTO AC_APPLICATION_CATEGORY (APPLICATION_ID, CATEGORY_ID) VALUES (?, ?)", id, categoryId);
    }
  }

  /**
   * @return the category ids of each given application that has any
   */
  public Map<Long, List<Long>> getApplicationCategoryIds(List<Long> ids) {
    Map<Long, List<Long>> categoryIds = new LinkedHashMap<>();
    // Returning early avoids expanding an empty list into an empty IN clause.
    if (ids.isEmpty()) {
      return categoryIds;
    }
    // The sort makes each list ascending and, together with the LinkedHashMap, orders the keys by
    // ascending application id. Applications without links are absent from the map.
    namedParameterJdbcTemplate.query("SELECT APPLICATION_ID, CATEGORY_ID FROM AC_APPLICATION_CATEGORY WHERE APPLICATION_ID IN (:ids)"
        + " ORDER BY APPLICATION_ID, CATEGORY_ID", Map.of("ids", ids), resultSet -> {
          // Called once per row; the first category of an application creates its list.
          categoryIds.computeIfAbsent(resultSet.getLong(1), id -> new ArrayList<>()).add(resultSet.getLong(2));
        });
    return categoryIds;
  }

  private Application toApplication(ResultSet resultSet) throws SQLException {
    Application application = new Application();
    application.setId(resultSet.getLong("ID"));
    application.setTitle(resultSet.getString("TITLE"));
    application.setDescription(resultSet.getString("DESCRIPTION"));
    // valueOf needs the stored name of an ApplicationType constant.
    application.setType(ApplicationType.valueOf(resultSet.getString("TYPE")));
    application.setUrl(resultSet.getString("URL"));
    application.setHelpPageURL(resultSet.getString("HELP_PAGE_URL"));
    application.setIcon(resultSet.getString("ICON"));
    application.setBadgeName(resultSet.getString("BADGE_NAME"));
    application.setSameTab(resultSet.getBoolean("SAME_TAB"));
    application.setMobile(resultSet.getBoolean("MOBILE"));
    application.setAllowDetach(resultSet.getBoolean("ALLOW_DETACH"));
    application.setActive(resultSet.getBoolean("ACTIVE"));
    String permissions = resultSet.getString("PERMISSIONS");
    // A blank column gives an empty audience, which canAccess treats as admitting nobody.
    application.setPermissions(StringUtils.isBlank(permissions) ? List.of() : List.of(StringUtils.split(permissions, ",")));
    // getObject with Long.class keeps NULL as null, where getLong would give 0.
    application.setImageFileId(resultSet.getObject("IMAGE_FILE_ID", Long.class));
    application.setContextSettingName(resultSet.getString("CONTEXT_SETTING_NAME"));
    application.setContextSpaceId(resultSet.getObject("CONTEXT_SPACE_ID", Long.class));
    return application;
  }

}
