/*
 * JAXB binding for the body of a license: issuer, dates, licensee, optional core and host limits,
 * feature flags, note, version ranges and extensions. Child elements are serialized in the
 * propOrder sequence, and version and scheme are attributes. Getters return the raw fields, except
 * getVersion, which supplies a fallback.
 */
package org.galdevo.licensing.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

// Java class for permitType complex type.
//

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "permitType", propOrder = { "type", "issuer", "issuedate",
        "licensee", "expiration", "corecount", "hostcount", "features",
        "note", "versions", "extensions" })
public class PermitType {

    // The defaultValue belongs to the schema mapping only; getType still returns null when the
    // element is absent.
    @XmlElement(defaultValue = "Enterprise Edition")
    protected String type;
    @XmlElement(required = true)
    protected IssuerType issuer;
    // Mapped to xs:date, so the calendar carries a date without a time of day; getIssuedate does
    // not return the default when the element is missing.
    @XmlElement(defaultValue = "1970-01-01")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar issuedate;
    @XmlElement(defaultValue = "GaldeVo User")
    protected String licensee;
    // Optional element, so it is null when the XML has no expiration.
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar expiration;
    // Both limits are optional and null when absent; see LimitType for the unparsed max value.
    protected LimitType corecount;
    protected LimitType hostcount;
    @XmlElement(required = true)
    protected FeaturesType features;
    @XmlElement(defaultValue = "")
    protected String note;
    protected VersionsType versions;
    protected ExtensionsType extensions;
    // Kept as Integer so an absent attribute is distinguishable; getVersion hides that by
    // returning an int.
    @XmlAttribute(name = "version")
    protected Integer version;
    @XmlAttribute(name = "scheme")
    protected Integer scheme;


    public String getType() {
        return type;
    }


    public void setType(String value) {
        this.type = value;
    }


    public IssuerType getIssuer() {
        return issuer;
    }


    public void setIssuer(IssuerType value) {
        this.issuer = value;
    }


    public XMLGregorianCalendar getIssuedate() {
        return issuedate;
    }


    public void setIssuedate(XMLGregorianCalendar value) {
        this.issuedate = value;
    }


    public String getLicensee() {
        return licensee;
    }


    public void setLicensee(String value) {
        this.licensee = value;
    }


    public XMLGregorianCalendar getExpiration() {
        return expiration;
    }


    public void setExpiration(XMLGregorianCalendar value) {
        this.expiration = value;
    }


    public LimitType getCorecount() {
        return corecount;
    }


    public void setCorecount(LimitType value) {
        this.corecount = value;
    }


    public LimitType getHostcount() {
        return hostcount;
    }


    public void setHostcount(LimitType value) {
        this.hostcount = value;
    }


    public FeaturesType getFeatures() {
        return features;
    }


    public void setFeatures(FeaturesType value) {
        this.features = value;
    }


    public String getNote() {
        return note;
    }


    public void setNote(String value) {
        this.note = value;
    }


    public VersionsType getVersions() {
        return versions;
    }


    public void setVersions(VersionsType value) {
        this.versions = value;
    }


    public ExtensionsType getExtensions() {
        return extensions;
    }


    public void setExtensions(ExtensionsType value) {
        this.extensions = value;
    }


    // An absent version attribute reads as 3, while version="4" reads as 4. The return type is
    // int, so this never yields null, unlike getScheme.
    public int getVersion() {
        if (version == null) {
            return 3;
        } else {
            return version;
        }
    }


    public void setVersion(Integer value) {
        this.version = value;
    }


    // Null when the scheme attribute is absent, since no fallback is applied.
    public Integer getScheme() {
        return scheme;
    }


    public void setScheme(Integer value) {
        this.scheme = value;
    }

}
