package com.atlassian.business.insights.utils.files;

import com.atlassian.business.insights.utils.Product;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where a product's exports are written, and text clean-up for comparing exported cells.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * The default export root of a product: {@code <home>/data-pipeline/export}, where the home is the system property
     * {@code <productId>.home}, by default {@code target/<productId>/home} under the working directory.
     */
    public static Path getExportPathForProduct(Product product) {
        String productId = product.getProductId();
        return Paths.get(System.getProperty(productId + ".home", "target/" + productId + "/home"))
                .resolve("data-pipeline")
                .resolve("export")
                .toAbsolutePath();
    }

    /**
     * Turns Windows and old Mac line breaks into {@code \n}; null stays null.
     */
    public static String normalizeCarriageReturn(String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
    }
}
