package com.veltalix.util;

import com.veltalix.webservers.serviceprovider.SSLUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Test fault injector for SAML Responses from the IdP. When the instance property test_saml is set
 * to a number above 0, AfterIdpLoginHandler passes each parsed response through alterSAML, which
 * damages it so that one rejection branch of the validation can be exercised:
 * <ul>
 * <li>1 - remove the signatures of the Response and of its (encrypted) Assertions: "response_not_signed"</li>
 * <li>2 - change the NameID and AttributeValue texts in the XML without signing again: "SAML Signature is not valid"
 *     or "Assertion signature is invalid"</li>
 * <li>3 - remove the signatures, then sign the Response with SSO Connect's own key: "invalid_signing_key" or
 *     "SAML Signature is not valid", unless the IdP metadata holds SSO Connect's certificate</li>
 * <li>4 - remove the Status: "Status not found"</li>
 * <li>5 - change the Destination: "SAML Destination is invalid"</li>
 * <li>6 - move the IssueInstant one hour back: "System time differs from IdP time"</li>
 * <li>7 - change the Issuer: "Issuer is invalid"</li>
 * <li>8 - add an unsigned copy of the first Assertion (same ID): "Malformed SAML assertions"</li>
 * </ul>
 * For 4 to 8 a signed Response is signed again with SSO Connect's own key, so the targeted check is only
 * reached when the IdP metadata also holds SSO Connect's certificate; otherwise the signature check rejects
 * it first. Other numbers, and any failure while altering, leave the response unchanged.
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
			case 2:
				return tamperSignedValues(response);
			case 3:
				removeSignatures(response, samlUtils);
				samlUtils.signSamlObject(response, XMLObjectProviderRegistrySupport.getBuilderFactory());
				return response;
			case 4:
				response.setStatus(null);
				break;
			case 5:
				response.setDestination(response.getDestination() + "/altered");
				break;
			case 6:
				response.setIssueInstant(response.getIssueInstant().minusSeconds(3600));
				break;
			case 7:
				response.getIssuer().setValue(response.getIssuer().getValue() + "/altered");
				break;
			case 8:
				if (!(response instanceof Response) || ((Response) response).getAssertions().isEmpty()) {
					logger.warn("test_saml 8 needs a Response with an unencrypted Assertion; response left unchanged");
					return response;
				}
				List<Assertion> assertions = ((Response) response).getAssertions();
				Assertion copy = XMLObjectSupport.cloneXMLObject(assertions.get(0));
				copy.setSignature(null);
				assertions.add(copy);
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

	/**
	 * Changes the values in the parsed XML and builds a new response from it, so the signatures no
	 * longer match the signed content.
	 */
	private static StatusResponseType tamperSignedValues(StatusResponseType response) throws Exception {
		Element root = SamlResponseUtil.marshallObject(response);
		int altered = alterText(root.getElementsByTagNameNS("*", "NameID"))
				+ alterText(root.getElementsByTagNameNS("*", "AttributeValue"));
		if (altered == 0) {
			logger.warn("test_saml 2 found no NameID or AttributeValue to change (encrypted Assertions?); response left unchanged");
			return response;
		}
		return (StatusResponseType) XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
				.getUnmarshaller(root).unmarshall(root);
	}

	private static int alterText(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			node.setTextContent(node.getTextContent() + "x");
		}
		return nodes.getLength();
	}
}
