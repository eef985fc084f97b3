/*
 * JAXB binding for the issuer block of a permit. The empty propOrder leaves its child elements
 * unordered. Company, email and url are marked required for schema generation, while phone is
 * optional and null when absent.
 */
package org.galdevo.licensing.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Java class for issuerType complex type.
//

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "issuerType", propOrder = {

})
public class IssuerType {

    @XmlElement(required = true)
    protected String company;
    @XmlElement(required = true)
    protected String email;
    @XmlElement(required = true)
    protected String url;
    protected String phone;


    public String getCompany() {
        return company;
    }


    public void setCompany(String value) {
        this.company = value;
    }


    public String getEmail() {
        return email;
    }


    public void setEmail(String value) {
        this.email = value;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String value) {
        this.url = value;
    }


    // Null when the XML has no phone element.
    public String getPhone() {
        return phone;
    }


    public void setPhone(String value) {
        this.phone = value;
    }

}
