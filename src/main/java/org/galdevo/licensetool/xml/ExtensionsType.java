package org.galdevo.licensetool.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

// Java class for extensionsType complex type: any elements, kept as read, so that the
// re-marshalled permit (which the signature covers) is unchanged.

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extensionsType", propOrder = { "any" })
public class ExtensionsType {

    @XmlAnyElement(lax = true)
    protected List<Object> any;

}
