/*
 * Supplies the public key for XML signature validation by always reading it from one configured
 * XML file, whatever `KeyInfo` the signature carries. Each `select` call re-parses the file and
 * takes the first `X509Certificate` element's certificate. `select` turns a failed read into a
 * `KeySelectorException`.
 */
package com.veltalix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class KeySelectorFromFile extends KeySelector {
  public static final String DSA_URI = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
  public static final String RSA_URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  public static final String KEYINFO_NS = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * Path read again on every `select` call, so changes to the file apply without rebuilding the
   * selector.
   */
  String keyFilename = null;

  public KeySelectorFromFile(String filename) {
    keyFilename = filename;
  }

  @Override
  public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose,
      AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    // The `keyInfo`, `purpose`, `method` and `context` arguments play no part; the key comes only
    // from the file.
    PublicKey pk = readPublicKeyFromXmlFile(keyFilename);

    if (pk == null) {
       throw new KeySelectorException("Unable to read a public key from " + keyFilename);
    }
    return new SimpleKeySelectorResult(pk);
  }

  /**
   * Returns null when the file cannot be parsed, holds no `X509Certificate` element, or its text
   * is not a valid certificate.
   */
  public PublicKey readPublicKeyFromXmlFile(String filename) {
    X509Certificate cert = null;
    Document jdoc = null;

    try {
      // reject DOCTYPE declarations and entity expansion to prevent XXE
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      builder.setExpandEntities(false);
      jdoc = builder.build(new File(filename));
    } catch (JDOMException | IOException ex) {
      ex.printStackTrace();
      return null;
    }

    // Walks all descendants in document order, so nesting depth does not matter and the first
    // match wins.
    for (Content child : jdoc.getDescendants()) {
      if (child.getCType() != Content.CType.Element) {
        continue;
      }
      Element elt = (Element) child;
      
      // Compares the local name only, so a namespace prefix such as "ds:" still matches.
      if (!elt.getName().equals("X509Certificate")) {
          continue;
      }

      try {
        String x509Text = elt.getValue();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The MIME decoder skips line breaks and other non-alphabet characters common in wrapped
        // certificate text.
        cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(x509Text)));
      } catch (Exception ex) {
          ex.printStackTrace();
          return null;
      }
      // Stops after the first certificate element, so later certificates in the file are ignored.
      break;
    }

    if (cert != null) {
        System.out.println("  returning key read from " + filename);
      return cert.getPublicKey();
    }
    return null;
  }
}
