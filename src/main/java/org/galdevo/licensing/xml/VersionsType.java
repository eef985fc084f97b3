/*
 * JAXB binding for a list of version ranges with an optional ltsonly flag. Each Range holds its
 * min and max attributes as unparsed strings.
 */
package org.galdevo.licensing.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// Java class for versionsType complex type.
//

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionsType", propOrder = { "range" })
public class VersionsType {

    @XmlElement(required = true)
    protected List<VersionsType.Range> range;
    @XmlAttribute(name = "ltsonly")
    protected Boolean ltsonly;


    // Creates the list on first call, so this never returns null. There is no setter, so callers
    // add ranges to the returned live list.
    public List<VersionsType.Range> getRange() {
        if (range == null) {
            range = new ArrayList<VersionsType.Range>();
        }
        return this.range;
    }


    // Null when the ltsonly attribute is absent.
    public Boolean isLtsonly() {
        return ltsonly;
    }


    public void setLtsonly(Boolean value) {
        this.ltsonly = value;
    }

    // Java class for anonymous complex type.
    //

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Range {

        /**
         * Either attribute may be missing and is then null; no default is supplied.
         */
        @XmlAttribute(name = "min")
        protected String min;
        @XmlAttribute(name = "max")
        protected String max;


        public String getMin() {
            return min;
        }


        public void setMin(String value) {
            this.min = value;
        }


        public String getMax() {
            return max;
        }


        public void setMax(String value) {
            this.max = value;
        }

    }

}
