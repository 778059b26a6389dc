package com.veltalix.util;

import com.veltalix.webservers.serviceprovider.SSLUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusResponseType;

/**
 * Test fault injector for SAML Responses from the IdP. When the instance property test_saml is set
 * to a number above 0, AfterIdpLoginHandler passes each parsed response through alterSAML, which
 * damages it so that one rejection branch can be exercised:
 * <ul>
 * <li>1 - remove the signatures of the Response and of its (encrypted) Assertions: "response_not_signed"</li>
 * <li>4 - remove the Status: "The caller did not provide a response status"</li>
 * </ul>
 * For 4 a signed Response is signed again with SSO Connect's own key; the status check comes before the
 * signature check. Other numbers, and any failure while altering, leave the response unchanged.
 */
public class SamlMonkey {
	private static final Logger logger = LogManager.getLogger(SamlMonkey.class);

	public static StatusResponseType alterSAML(int testNumber, StatusResponseType response, SSLUtils samlUtils) {
		logger.warn("test_saml {}: altering the SAML Response from the IdP", testNumber);
		try {
			boolean wasSigned = response.getSignature() != null;
			switch (testNumber) {
			case 1:
				removeSignatures(response, samlUtils);
				return response;
			case 4:
				response.setStatus(null);
				break;
			default:
				logger.warn("test_saml {} is not a known test; response left unchanged", testNumber);
				return response;
			}
			if (wasSigned) {
				samlUtils.signSamlObject(response, XMLObjectProviderRegistrySupport.getBuilderFactory());
			}
		} catch (Exception ex) {
			logger.error("test_saml {}: unable to alter the SAML Response: {}", testNumber, ex.getMessage(), ex);
		}
		return response;
	}

	private static void removeSignatures(StatusResponseType response, SSLUtils samlUtils) {
		response.setSignature(null);
		SamlResponseUtil.getAssertionsUnsigned(response);
		if (response instanceof Response) {
			List<EncryptedAssertion> encryptedAssertions = ((Response) response).getEncryptedAssertions();
			List<EncryptedAssertion> unsigned = SamlResponseUtil.getEncryptedAssertionsUnsigned(response, samlUtils);
			// only replaced when every one could be decrypted with SSO Connect's key
			if (!encryptedAssertions.isEmpty() && unsigned.size() == encryptedAssertions.size()) {
				encryptedAssertions.clear();
				encryptedAssertions.addAll(unsigned);
			}
		}
	}
}
