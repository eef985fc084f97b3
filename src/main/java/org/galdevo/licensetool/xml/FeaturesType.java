package org.galdevo.licensetool.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for featuresType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="featuresType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="unrestricted" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="commandlogging" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="wanreplication" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="dractiveactive" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       </sequence>
 *       <attribute name="trial" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "featuresType", propOrder = {
    "unrestricted",
    "commandlogging",
    "wanreplication",
    "dractiveactive"
})
public class FeaturesType {

    protected Boolean unrestricted;
    protected Boolean commandlogging;
    protected Boolean wanreplication;
    protected Boolean dractiveactive;
    @XmlAttribute(name = "trial")
    protected Boolean trial;

    /**
     * Gets the value of the unrestricted property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUnrestricted() {
        return unrestricted;
    }

    /**
     * Sets the value of the unrestricted property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUnrestricted(Boolean value) {
        this.unrestricted = value;
    }

    /**
     * Gets the value of the commandlogging property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isCommandlogging() {
        return commandlogging;
    }

    /**
     * Sets the value of the commandlogging property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setCommandlogging(Boolean value) {
        this.commandlogging = value;
    }

    /**
     * Gets the value of the wanreplication property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isWanreplication() {
        return wanreplication;
    }

    /**
     * Sets the value of the wanreplication property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setWanreplication(Boolean value) {
        this.wanreplication = value;
    }

    /**
     * Gets the value of the dractiveactive property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDractiveactive() {
        return dractiveactive;
    }

    /**
     * Sets the value of the dractiveactive property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDractiveactive(Boolean value) {
        this.dractiveactive = value;
    }

    /**
     * Gets the value of the trial property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isTrial() {
        return trial;
    }

    /**
     * Sets the value of the trial property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setTrial(Boolean value) {
        this.trial = value;
    }

}
