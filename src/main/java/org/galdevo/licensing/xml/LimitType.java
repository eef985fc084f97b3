/*
 * JAXB binding for a limit element carrying one max attribute. The value stays a String, so no
 * numeric parsing or range check happens here.
 */
package org.galdevo.licensing.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

// Java class for limitType complex type.
//

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "limitType")
public class LimitType {

    @XmlAttribute(name = "max")
    protected String max;


    /**
     * Null when the max attribute is absent.
     */
    public String getMax() {
        return max;
    }


    public void setMax(String value) {
        this.max = value;
    }

}
