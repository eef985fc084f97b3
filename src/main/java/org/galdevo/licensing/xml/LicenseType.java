/*
 * JAXB binding that pairs a permit with its signature, written as two required child elements,
 * permit first and then signature. The signature is held as text and is not checked here.
 */
package org.galdevo.licensing.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Java class for licenseType complex type.
//

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "licenseType", propOrder = { "permit", "signature" })
public class LicenseType {

    @XmlElement(required = true)
    protected PermitType permit;
    @XmlElement(required = true)
    protected String signature;


    public PermitType getPermit() {
        return permit;
    }


    public void setPermit(PermitType value) {
        this.permit = value;
    }


    public String getSignature() {
        return signature;
    }


    public void setSignature(String value) {
        this.signature = value;
    }

}
