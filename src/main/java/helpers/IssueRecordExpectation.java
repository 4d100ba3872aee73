package helpers;

import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;

import io.restassured.path.json.JsonPath;

import java.util.Map;

import org.junit.jupiter.api.function.Executable;

/**
 * Builds, for one exported issue row, an assertion per column against the issue as Jira's REST API returns it.
 */
@FunctionalInterface
public interface IssueRecordExpectation {

    Map<String, Executable> create(CsvRecord actual, JsonPath expected, CoreResources coreResources);
}
