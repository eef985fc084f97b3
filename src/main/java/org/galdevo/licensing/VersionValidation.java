/*
 * Decides whether a build version string falls within a version range by parsing each string into
 * three integer components and comparing them left to right. Components a bound does not state are
 * filled with 0 for a lower bound and Integer.MAX_VALUE for an upper bound, so a partial bound
 * such as "2.5" covers every 2.5.x build.
 */
package org.galdevo.licensing;

import java.util.List;

public class VersionValidation
{
    // A version range.
    public static class VersionRange
    {
        /**
         * Either bound may be null, meaning no limit on that side; the strings are only parsed
         * when passed to inRange.
         */
        public final String min;
        public final String max;

        public VersionRange(String min, String max) {
            this.min = min;
            this.max = max;
        }

        // Create displayable string for the version number range.
        //
        @Override
        public String toString() {
            String item;
            if (min!=null && max!=null) {
                // Equal bounds print as one version, e.g. ("1.2","1.2") gives "1.2", while
                // ("1.2","2.0") gives "1.2 to 2.0".
                if (min.equals(max)) {
                    item = min;
                } else {
                    item = String.format("%s to %s", min, max);
                }
            } else if (max != null) {
                item = String.format("up to %s", max);
            } else if (min != null) {
                item = String.format("%s and up", min);
            } else {
                item = "any";
            }
            return(item);
        }

        // Create displayable string for a list of version ranges.
        //
        public static String listToString(List<?> list) {
            String str = null;
            // A null or empty list yields null, not an empty string; each element is cast to
            // VersionRange, so any other element type throws ClassCastException.
            if(list !=null && !list.isEmpty()) {
                str = "";
                String sep = "";
                for(Object obj : list) {
                    str += sep + (VersionRange)obj;
                    sep = ", ";
                }
            }
            return(str);
        }
    }


    // A class to parse and represent a semantic version number.
    //
    public static class Version
    {
        private final int[] v = new int[3];
        private final int   pad;

        public Version(String str) {
            this(str, false);
        }
        public Version(String str, boolean high) {
            // The pad fills every component the string does not supply, and toString treats
            // pad-valued trailing components as unstated.
            pad = high ? Integer.MAX_VALUE : 0;
            v[0] = v[1] = v[2] = pad;
            if (str !=null && !str.isEmpty()) {
                digest(str);
            }
        }
        @Override
        public String toString() {
            String out = "";
            String sep = "";
            for(int k=2; k>=0; --k) {
                // Trailing pad components are skipped until a real one is seen, so low "2.5"
                // ([2,5,0]) prints "2.5", and a version of "0" prints "any".
                if (!out.isEmpty() || v[k] != pad) {
                    out = String.valueOf(v[k]) + sep + out;
                    sep = ".";
                }
            }
            return(out.isEmpty() ? "any" : out);
        }
        private void digest(String in) {
            int ix;
            // Everything from the first hyphen on is ignored, so "2.5-beta" parses like "2.5".
            if ((ix = in.indexOf('-')) >= 0) {
                in = in.substring(0, ix);
            }
            String[] part = in.split("\\.", -1);
            // Parsing stops at the first non-numeric part and keeps the pad for the rest: "3.x.7"
            // gives 3, pad, pad. A numeric part beyond int range makes parseInt throw
            // NumberFormatException.
            for(int k=0; k< 3 && k<part.length && part[k].matches("^\\d+$"); ++k) {
                v[k] = Integer.parseInt(part[k]);
            }
        }
    }


    // Is the build version string in the range of the low and high version numbers?
    public static boolean inRange(String subject, String lowVer, String highVer)
    {
        Version subj = new Version(subject);
        Version low  = new Version(lowVer, false);
        Version high = new Version(highVer, true);
        // Worked case: inRange("2.5.3","2.5","2.5") compares [2,5,3] with low [2,5,0] and high
        // [2,5,MAX], so it is true; a null bound becomes all pad, so that side always passes.
        return compare(subj, low) >= 0 && compare(subj, high) <= 0;
    }


    // Is the build version string in the version number range?
    //
    public static boolean inRange(String subject, VersionRange range)
    {
        return inRange(subject, range.min, range.max);
    }


    // Does the build version string exactly match the version string specification?
    //
    public static boolean matches(String subject, String object)
    {
        // Because the upper copy is padded high, a spec matches every version that starts with its
        // components: "2.5" matches "2.5.9" but not "2.6".
        return inRange(subject, object, object);
    }


    private static int compare(Version subject, Version other) {
        int cmp = 0;
        // The first differing component decides the result, which is -1, 0 or 1.
        for(int k=0; k<3 && cmp==0; ++k) {
            if (subject.v[k] != other.v[k]) {
                cmp = subject.v[k] < other.v[k] ? -1 : 1;
            }
        }
        return(cmp);
    }

}
