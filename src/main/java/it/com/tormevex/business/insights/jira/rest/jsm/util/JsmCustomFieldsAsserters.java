package it.com.tormevex.business.insights.jira.rest.jsm.util;

import com.atlassian.business.insights.jira.extract.customfields.jsm.entity.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.Assert;

public final class JsmCustomFieldsAsserters
{
  public static final TypeReference<List<User>> USER_LIST_TYPE_REF = new TypeReference<List<User>>()
  {
  };
  public static final TypeReference<List<Long>> USER_IDS_LIST_TYPE_REF = new TypeReference<List<Long>>()
  {
  };

  private JsmCustomFieldsAsserters()
  {
  }

  /**
   * For different version of schema resolve expected assertion for asserting a list of user entities
   *
   * @param schemaVersion  version od JSM schema
   * @param expectedUsers  user-api client's list of expected users
   * @return schema - specific assertion for list of user entities
   */
  public static BiConsumer<String, String> getUserListAsserter(int schemaVersion, List<User> expectedUsers)
  {
    switch (schemaVersion) {
    case 1:
      return (actual, expected) -> {
        List<User> actualUser = readJsonAs(actual, USER_LIST_TYPE_REF);
        Assertions.assertThat(actualUser).containsExactlyInAnyOrderElementsOf(expectedUsers);
      };
    case 2:
      return (actual, expected) -> {
        List<Long> actualUserIds = readJsonAs(actual, USER_IDS_LIST_TYPE_REF);
        List<Long> expectedUserIds = extractUserIds(expectedUsers);

        Assertions.assertThat(actualUserIds).containsExactlyInAnyOrderElementsOf(expectedUserIds);
      };
    default:
      throw new RuntimeException("Unexpected schema version");
    }
  }

  private static List<Long> extractUserIds(List<User> users)
  {
    return users.stream()
        .map(User::getId)
        .collect(Collectors.toList());
  }

  /**
   * Deserialize json list to a list of objects
   *
   * @param body          json list
   * @param typeReference reference to parametrized list type
   * @param <T>           type of elements in list
   * @return converted list
   */
  public static <T> List<T> readJsonAs(String body, TypeReference<List<T>> typeReference)
  {
    try {
      return new ObjectMapper().readValue(body, typeReference);
    } catch (JsonProcessingException e) {
      Assert.fail("Json value should be valid list of elements but was: " + body);
    }
    return null;
  }
}
