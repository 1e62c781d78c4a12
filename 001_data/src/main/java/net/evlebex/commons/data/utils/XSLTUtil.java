package net.evlebex.commons.data.utils;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public final class XSLTUtil {

  /**
   * An identity transformer with secure processing on and no external DTD or stylesheet access,
   * like the factories in XMLUtil.
   */
  public static Transformer getTransformer() throws TransformerConfigurationException {
    TransformerFactory factory = TransformerFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    return factory.newTransformer();
  }

  private XSLTUtil() {}
}
