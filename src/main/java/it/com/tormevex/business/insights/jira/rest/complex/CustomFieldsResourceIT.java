/*
 * Integration tests for the REST endpoint that lists exportable custom fields. The first test
 * calls the endpoint without turning the feature on and expects 404. Every other test enables the
 * exportable-custom-fields feature first and disables it as its last step, so the feature flag is
 * state shared across tests. The other tests cover a call with no credentials, an admin who is not
 * a system admin, and a plain user. Two calls through the base class's default request must return
 * exactly the predefined app fields, and then those fields plus one newly created field.
 */
package it.com.tormevex.business.insights.jira.rest.complex;

import com.atlassian.business.insights.api.customfields.model.ExportableCustomField;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.business.insights.utils.user.UserCreator;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.util.CustomFieldProp;
import it.util.ExportableCustomFieldUtils;
import it.util.RestResponse;

import java.util.Arrays;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

@Disabled("BI-185: Disabled exportable custom fields listing endpoint by removing annotations")
public class CustomFieldsResourceIT extends JiraIntegrationTestBase {
    @Test
    public void returnsNotFoundResponse_whenRequestingCustomFieldsButFlagDisabledByDefault() {
        // No enable call comes before this request, so a 404 here means the endpoint stays hidden
        // while the feature is off.
        getAllCustomFields().then().assertThat().statusCode(CoreMatchers.is(Response.Status.NOT_FOUND.getStatusCode()));
    }

    @Test
    public void returnsNoAuthResponse_whenRequestingCustomFieldsWithNoAuth() {
        enableExportableCustomFieldsFeature();
        final io.restassured.response.Response response = unAuthedAllCustomFieldsCall();
        assertNoAuthResponse(response);
        disableExportableCustomFieldsFeature();
    }

    @Test
    public void returnsInsufficientPermResponse_whenRequestingCustomFieldsAsAdminButNonSysAdmin() {
        enableExportableCustomFieldsFeature();
        // The ADMIN type gives an administrator who still lacks system-admin rights, which is the
        // case this test expects to be refused.
        final User user = UserCreator.createRandomUser(Product.JIRA, User.Type.ADMIN);
        final io.restassured.response.Response response = authedAllCustomFieldsCall(user.getUsername(), user.getPassword());
        assertInsufficientPermissionsResponse(response);
        disableExportableCustomFieldsFeature();
    }

    @Test
    public void returnsInsufficientPermResponse_whenRequestingCustomFieldsAsUser() {
        enableExportableCustomFieldsFeature();
        final User user = UserCreator.createRandomUser(Product.JIRA);
        final io.restassured.response.Response response = authedAllCustomFieldsCall(user.getUsername(), user.getPassword());
        assertInsufficientPermissionsResponse(response);
        disableExportableCustomFieldsFeature();
    }

    @Test
    public void returnsPredefinedCustomFields_whenRequestingCustomFields() {
        enableExportableCustomFieldsFeature();
        // extractSuccessfulResponse deserializes the body into an array, so the list below holds
        // every field the endpoint returned.
        final ExportableCustomField[] exportableCustomFields = RestResponse.extractSuccessfulResponse(getAllCustomFields(), ExportableCustomField[].class);
        // containsInAnyOrder needs an exact match: one extra or missing field fails the test,
        // though the order may differ.
        MatcherAssert.assertThat(
                Arrays.asList(exportableCustomFields),
                Matchers.containsInAnyOrder(ExportableCustomFieldUtils.PREDEFINED_APPS_CUSTOM_FIELDS)
        );
        disableExportableCustomFieldsFeature();
    }

    @Test
    public void returnsWithNewCustomField_whenRequestingCustomFields() {
        enableExportableCustomFieldsFeature();
        final String name = "cf name";
        final String description = "cf description";
        // The returned id is the server-assigned key of the new field, which the expected
        // ExportableCustomField needs because it cannot be known in advance.
        final String id = prepareCustomField(name, description, CustomFieldProp.MULTI_CHECKBOXES);
        final ExportableCustomField[] exportableCustomFields = RestResponse.extractSuccessfulResponse(getAllCustomFields(), ExportableCustomField[].class);
        // ArrayUtils.addAll builds a new array with the predefined fields followed by the new one,
        // so the predefined constant is not changed.
        MatcherAssert.assertThat(
                Arrays.asList(exportableCustomFields),
                Matchers.containsInAnyOrder(ArrayUtils.addAll(ExportableCustomFieldUtils.PREDEFINED_APPS_CUSTOM_FIELDS, new ExportableCustomField(id, name, description, CustomFieldProp.MULTI_CHECKBOXES.getType()))));
        disableExportableCustomFieldsFeature();
    }


}
