/*
 * SAX error handler used during schema validation: each recoverable error is thrown again as a
 * SAXParseException with a copy of its position. That position is also kept in a field, readable
 * through getLocator; warnings keep the do-nothing behavior of DefaultHandler.
 */
package it.smi.adex.vatdeclarationgb.xml;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.Locator2Impl;
import org.xml.sax.helpers.DefaultHandler;

public class ValidationErrorHandler extends DefaultHandler {
   /**
    * Null until the first error; each later error replaces it.
    */
   Locator2Impl locator = null;
	
   public ValidationErrorHandler() {
       super();
   }

   @Override
   public void error(SAXParseException e) throws SAXException {                 
       throw new SAXParseException(e.getMessage(), buildLocator(e), e);
   }
   
   /**
    * Copies line, column and both identifiers of the failing position into a new locator.
    */
   private Locator buildLocator(SAXParseException e) {
       locator = new Locator2Impl();
       locator.setLineNumber(e.getLineNumber());
       locator.setColumnNumber(e.getColumnNumber());
       locator.setSystemId(e.getSystemId());
       locator.setPublicId(e.getPublicId());
       return locator;
   }
   
   public Locator2Impl getLocator() {
       return locator;
   }
}
