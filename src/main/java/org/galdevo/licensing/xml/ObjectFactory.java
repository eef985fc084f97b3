/*
 * JAXB registry that creates an empty instance of each bound licensing type when JAXB builds
 * objects during unmarshalling. It also declares the top-level license element.
 */
package org.galdevo.licensing.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{

    private final static QName _License_QNAME = new QName("", "license");

    public VersionsType createVersionsType()
    {
        return new VersionsType();
    }

    public LicenseType createLicenseType()
    {
        return new LicenseType();
    }

    public PermitType createPermitType()
    {
        return new PermitType();
    }

    public IssuerType createIssuerType()
    {
        return new IssuerType();
    }

    public FeaturesType createFeaturesType()
    {
        return new FeaturesType();
    }

    public ExtensionsType createExtensionsType()
    {
        return new ExtensionsType();
    }

    public LimitType createLimitType()
    {
        return new LimitType();
    }

    public VersionsType.Range createVersionsTypeRange()
    {
        return new VersionsType.Range();
    }

    @XmlElementDecl(namespace = "", name = "license")
    public JAXBElement<LicenseType> createLicense(LicenseType value)
    {
        // LicenseType has no root-element annotation, so a license must be wrapped in this
        // element, named "license" in no namespace, before it can be marshalled as a document
        // root.
        return new JAXBElement<LicenseType>(_License_QNAME, LicenseType.class, null, value);
    }

}
