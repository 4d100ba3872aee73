package com.atlassian.business.insights.utils.product.confluence;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

/**
 * The Confluence clients of the ITs, for Confluence's base URL and administrator. Creating them calls nothing.
 */
public final class ConfluenceResources {

    public static final ConfluenceRpcClient RPC_CLIENT = new ConfluenceRpcClient(
            Product.CONFLUENCE.getBaseUrl(), Product.CONFLUENCE.getAdminUser(), Product.CONFLUENCE.getAdminPassword());

    public static final ConfluenceRestClient REST_CLIENT = new ConfluenceRestClient(
            Product.CONFLUENCE.getBaseUrl(), Product.CONFLUENCE.getAdminUser(), Product.CONFLUENCE.getAdminPassword());

    private ConfluenceResources() {
    }
}
