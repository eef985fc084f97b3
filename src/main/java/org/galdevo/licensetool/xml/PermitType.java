package org.galdevo.licensetool.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Data representation of XML licensing data, exclusive of the signature.  
 * 
 * <p>Java class for permitType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="permitType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="type" type="{http://www.w3.org/2001/XMLSchema}string" default="Enterprise Edition" minOccurs="0"/>
 *         <element name="issuer" type="{}issuerType"/>
 *         <element name="issuedate" type="{http://www.w3.org/2001/XMLSchema}date" default="1970-01-01" minOccurs="0"/>
 *         <element name="licensee" type="{http://www.w3.org/2001/XMLSchema}string" default="GaldeVo User" minOccurs="0"/>
 *         <element name="expiration" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         <element name="hostcount" type="{}hostcountType"/>
 *         <element name="features" type="{}featuresType"/>
 *         <element name="note" type="{http://www.w3.org/2001/XMLSchema}string" default="" minOccurs="0"/>
 *         <element name="extensions" type="{}extensionsType" minOccurs="0"/>
 *       </sequence>
 *       <attribute name="version" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       <attribute name="scheme" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "permitType", propOrder = {
    "type",
    "issuer",
    "issuedate",
    "licensee",
    "expiration",
    "hostcount",
    "features",
    "note",
    "extensions"
})
public class PermitType {

    @XmlElement(defaultValue = "Enterprise Edition")
    protected String type;
    @XmlElement(required = true)
    protected IssuerType issuer;
    @XmlElement(defaultValue = "1970-01-01")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar issuedate;
    @XmlElement(defaultValue = "GaldeVo User")
    protected String licensee;
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar expiration;
    @XmlElement(required = true)
    protected HostcountType hostcount;
    @XmlElement(required = true)
    protected FeaturesType features;
    @XmlElement(defaultValue = "")
    protected String note;
    protected ExtensionsType extensions;
    @XmlAttribute(name = "version")
    protected Integer version;
    @XmlAttribute(name = "scheme")
    protected Integer scheme;

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the issuer property.
     * 
     * @return
     *     possible object is
     *     {@link IssuerType }
     *     
     */
    public IssuerType getIssuer() {
        return issuer;
    }

    /**
     * Sets the value of the issuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link IssuerType }
     *     
     */
    public void setIssuer(IssuerType value) {
        this.issuer = value;
    }

    /**
     * Gets the value of the issuedate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getIssuedate() {
        return issuedate;
    }

    /**
     * Sets the value of the issuedate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setIssuedate(XMLGregorianCalendar value) {
        this.issuedate = value;
    }

    /**
     * Gets the value of the licensee property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * Sets the value of the licensee property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicensee(String value) {
        this.licensee = value;
    }

    /**
     * Gets the value of the expiration property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getExpiration() {
        return expiration;
    }

    /**
     * Sets the value of the expiration property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setExpiration(XMLGregorianCalendar value) {
        this.expiration = value;
    }

    /**
     * Gets the value of the hostcount property.
     * 
     * @return
     *     possible object is
     *     {@link HostcountType }
     *     
     */
    public HostcountType getHostcount() {
        return hostcount;
    }

    /**
     * Sets the value of the hostcount property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostcountType }
     *     
     */
    public void setHostcount(HostcountType value) {
        this.hostcount = value;
    }

    /**
     * Gets the value of the features property.
     * 
     * @return
     *     possible object is
     *     {@link FeaturesType }
     *     
     */
    public FeaturesType getFeatures() {
        return features;
    }

    /**
     * Sets the value of the features property.
     * 
     * @param value
     *     allowed object is
     *     {@link FeaturesType }
     *     
     */
    public void setFeatures(FeaturesType value) {
        this.features = value;
    }

    /**
     * Gets the value of the note property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNote() {
        return note;
    }

    /**
     * Sets the value of the note property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNote(String value) {
        this.note = value;
    }

    /**
     * Gets the value of the extensions property.
     * 
     * @return
     *     possible object is
     *     {@link ExtensionsType }
     *     
     */
    public ExtensionsType getExtensions() {
        return extensions;
    }

    /**
     * Sets the value of the extensions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExtensionsType }
     *     
     */
    public void setExtensions(ExtensionsType value) {
        this.extensions = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public int getVersion() {
        if (version == null) {
            return  1;
        } else {
            return version;
        }
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(Integer value) {
        this.version = value;
    }

    /**
     * Gets the value of the scheme property.
     * 
     */
    public Integer getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     * 
     */
    public void setScheme(Integer value) {
        this.scheme = value;
    }

}
