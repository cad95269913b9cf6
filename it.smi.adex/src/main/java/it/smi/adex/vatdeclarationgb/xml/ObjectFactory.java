/*
 * JAXB registry whose one factory method returns a new, empty VATDECL.
 */
package it.smi.adex.vatdeclarationgb.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {}

    public VATDECL createVATDECL() {
        return new VATDECL();
    }
}
