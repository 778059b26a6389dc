/*
 * Performs the password step of a login: it picks a salt from an earlier LoginResponse, derives an
 * auth hash from the password, salt and iteration count through AuthVerifier, and sends that hash
 * with the echoed encrypted login token to authentication/validate_auth_hash. The server reply
 * becomes a LoginResult. Every failure path returns an error LoginResult built from the incoming
 * response instead of throwing: no salts, no matching salt, empty salt bytes, zero iterations, or
 * an API exception. A non-empty clone code in the reply is saved to Configuration before the
 * result is returned.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.encryption.AuthVerifier;
import com.veltalix.proto.Authentication.LoginResponse;
import com.veltalix.proto.Authentication.PasswordMethod;
import com.veltalix.proto.Authentication.Salt;
import com.veltalix.proto.Authentication.ValidateAuthHashRequest;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.sso.apirest.datatype.LoginResult;
import com.veltalix.webservers.config.Configuration;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class AuthHashLogin extends BaseKeeperCommand
{
    private static final Logger logger = LogManager.getLogger(AuthHashLogin.class);

    private final AuthVerifier authVerifier;
    private final Configuration configuration;

    @Inject
    public AuthHashLogin(APIClient apiClient,
                         AuthVerifier authVerifier,
                         Configuration configuration)
    {
        super(apiClient);
        this.authVerifier = authVerifier;
        this.configuration = configuration;
    }

    public LoginResult call(LoginResponse loginResponse,
                            String username,
                            String password,
                            byte[] sessionToken)
    {
        // Passes useAlternate as false, so the salt at index 0 is the one used.
        return call(loginResponse, username, password, sessionToken, false);
    }
    
    public LoginResult call(LoginResponse loginResponse,
                     String username,
                     String password,
                     byte[] sessionToken,
                     boolean useAlternate)
    {
        // Checking the count first keeps the getSalt(0) lookup below in range when the server sent
        // no salts.
        if (loginResponse.getSaltCount() == 0) {
            return LoginResult.fromError(loginResponse, "Salt is missing from API response");
        }

        // With useAlternate, the first salt whose name equals "alternate" exactly is chosen. For
        // example, salts named "default" then "alternate" select the second. Otherwise the first
        // salt in the list is taken.
        Optional<Salt> optSalt = useAlternate ?
                loginResponse.getSaltList().stream()
                .filter(s -> s.getName().equals("alternate"))
                .findFirst() :
                Optional.ofNullable(loginResponse.getSalt(0));

        // This can only be empty on the alternate path, when no salt carries that name.
        if (!optSalt.isPresent()) {
            return LoginResult.fromError(loginResponse, "Salt missing from API response");
        } else {
            Salt salt = optSalt.get();

            int iterations = salt.getIterations();

            // A salt with no bytes or with zero iterations cannot drive the hash derivation, so it
            // is reported the same way as a missing salt.
            if (salt.getSalt().isEmpty() || iterations == 0) {
                return LoginResult.fromError(loginResponse, "Salt missing from API response");
            } else {
                byte[] authHashBytes = authVerifier.getAuthResponse2(password, salt, iterations);
                // The login token is copied from the earlier response so the server can tie this
                // hash to that login attempt. ENTERED marks the password as typed in.
                ValidateAuthHashRequest request = ValidateAuthHashRequest.newBuilder()
                        .setAuthResponse(ByteString.copyFrom(authHashBytes))
                        .setEncryptedLoginToken(loginResponse.getEncryptedLoginToken())
                        .setPasswordMethod(PasswordMethod.ENTERED)
                        .build();

                LoginResponse response;
                try {
                    response = apiClient.callKeeperApi("authentication/validate_auth_hash",
                                                       request.toByteString(),
                                                       LoginResponse::parseFrom,
                                                       sessionToken);

                    logger.debug("Auth hash response: {}", response);
                } catch (KeeperApiException kex) {
                    // The error result wraps the original loginResponse, because no new reply
                    // exists, and keeps the exception.
                    return LoginResult.fromError(loginResponse,
                                           "Password-based login failed",
                                           kex);
                }

                // The clone code is stored only when the server sent one. An empty field leaves
                // the previously saved value untouched.
                if (!response.getCloneCode().isEmpty()) {
                    configuration.setCloneCode(response.getCloneCode().toByteArray());
                }

                return LoginResult.from(response);
            }
        }
    }

}
