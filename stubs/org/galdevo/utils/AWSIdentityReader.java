// Stands in for the host server's cloud-marketplace licence check. Off that marketplace no
// instance identity can be confirmed, so it always refuses; it calls no address.
package org.galdevo.utils;

public class AWSIdentityReader {
    public static boolean verify() {
        return false;
    }
}
