/*
 * Fetches the account summary for the current session by sending a version-1 summary request
 * through APIClient.callKeeperApi and parsing the reply as AccountSummaryElements.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.proto.AccountSummary.AccountSummaryElements;
import com.veltalix.proto.AccountSummary.AccountSummaryRequest;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.webservers.config.Configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The session token is read from Configuration on each call, not at construction.
 */
@Singleton
@SuppressWarnings("WeakerAccess")
public class AccountSummary extends BaseKeeperCommand {
    private static final Logger logger = LogManager.getLogger(AccountSummary.class);

    public static final int VERSION_1 = 1;
    private final Configuration configuration;

    @Inject
    public AccountSummary(APIClient apiClient, Configuration configuration) {
        super(apiClient);
        this.configuration = configuration;
    }

    /**
     * Returns null instead of throwing when the reply is empty or cannot be decrypted or parsed;
     * server error statuses arrive as KeeperApiException after any public-key switches have been
     * retried.
     */
    public AccountSummaryElements call() throws KeeperApiException {
        AccountSummaryRequest request = AccountSummaryRequest.newBuilder()
                                            .setSummaryVersion(VERSION_1)
                                            .build();

        return apiClient.callKeeperApi(
                APIClient.API_AUTH_ACCOUNT_SUMMARY,
                request.toByteString(),
                AccountSummaryElements::parseFrom,
                configuration.getSessionToken());
    }
}
