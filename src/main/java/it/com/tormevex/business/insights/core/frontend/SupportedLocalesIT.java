/*
 * Checks that the locales the running product reports through a backdoor REST endpoint match the
 * locales listed for that product in a bundled properties file. The test fetches the endpoint's
 * JSON string array, then trims, sorts and collects it into a set. It loads the properties file
 * from the classpath and splits the product's entry on commas. It then asserts that both sets hold
 * the same elements in any order.
 */
package it.com.tormevex.business.insights.core.frontend;

import com.atlassian.business.insights.utils.Product;

import io.restassured.RestAssured;
import io.restassured.response.Response;

import it.com.tormevex.business.insights.IntegrationTestBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class SupportedLocalesIT extends IntegrationTestBase {
    private static final String SUPPORTED_LOCALES_PATH = "/locales/supported.properties";
    private static final String SUPPORTED_LOCALES_ENDPOINT = IT_BACKDOOR_URL + "locales/supported";

    private static Set<String> toSet(String[] array) {
        return new HashSet<>(Arrays.asList(array));
    }

    /**
     * Reads the comma-separated locales listed under the product's id in the supported locales file.
     */
    private static Set<String> getSupportedLocalesForProduct(Product product) throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = SupportedLocalesIT.class.getResourceAsStream(SUPPORTED_LOCALES_PATH)) {
            properties.load(inputStream);
        }
        // The product id must have an entry in the file. Split values are not trimmed, so the file
        // must list locales without spaces around commas to equal the trimmed endpoint values; for
        // example "en_US, fr_FR" would yield " fr_FR".
        return toSet(properties.getProperty(product.getProductId()).split(","));
    }

    private static Set<String> queryProductForSupportedLocales() {
        Response response = RestAssured.when().get(SUPPORTED_LOCALES_ENDPOINT);
        return prepareLocaleStringsForComparison(response.getBody().as(String[].class));
    }

    /**
     * Sorting into a LinkedHashSet gives a stable order and collapses duplicates, so [" fr", "en",
     * "fr"] becomes {en, fr}.
     */
    private static Set<String> prepareLocaleStringsForComparison(String[] strings) {
        return Arrays.stream(strings)
                .map(String::trim)
                .sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Test
    public void allLocalesAreSupported() throws IOException {
        Set<String> productSupportedLocales = queryProductForSupportedLocales();
        Set<String> pluginSupportedLocales = getSupportedLocalesForProduct(getProductUnderTest());

        // containsInAnyOrder needs a one-to-one match, so any locale present on only one side
        // fails the test.
        MatcherAssert.assertThat(
                "There is a mismatch in frontend tested/supported locales and what the product supports",
                pluginSupportedLocales,
                Matchers.containsInAnyOrder(productSupportedLocales.toArray())
        );
    }
}
