/*
 * JAXB binding for a featuresType element whose four feature flags are child elements, serialized
 * in the propOrder sequence, plus a trial attribute. Every value is a Boolean wrapper, so null
 * means the element or attribute was absent, which differs from an explicit false.
 */
package org.galdevo.licensing.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

// Java class for featuresType complex type.
//

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "featuresType", propOrder = { "unrestricted", "commandlogging",
        "wanreplication", "dractiveactive" })
public class FeaturesType {

    protected Boolean unrestricted;
    protected Boolean commandlogging;
    protected Boolean wanreplication;
    protected Boolean dractiveactive;
    @XmlAttribute(name = "trial")
    protected Boolean trial;


    // Returns null when the element was absent; unboxing it directly into a boolean would throw
    // NullPointerException.
    public Boolean isUnrestricted() {
        return unrestricted;
    }


    public void setUnrestricted(Boolean value) {
        this.unrestricted = value;
    }


    public Boolean isCommandlogging() {
        return commandlogging;
    }


    public void setCommandlogging(Boolean value) {
        this.commandlogging = value;
    }


    public Boolean isWanreplication() {
        return wanreplication;
    }


    public void setWanreplication(Boolean value) {
        this.wanreplication = value;
    }


    public Boolean isDractiveactive() {
        return dractiveactive;
    }


    public void setDractiveactive(Boolean value) {
        this.dractiveactive = value;
    }


    // Null when the trial attribute is missing from the XML.
    public Boolean isTrial() {
        return trial;
    }


    public void setTrial(Boolean value) {
        this.trial = value;
    }

}
