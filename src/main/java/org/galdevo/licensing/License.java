/*
 * Creates, signs, writes, reads back and verifies license files in XML form, and parses existing
 * ones into immutable fields. A new license starts in the field constructor; buildPermit then
 * builds a JAXB tree in the shared document field. The signature covers only the canonicalized
 * bytes of the permit element, so it can be stored in the license element afterwards without
 * changing what was signed. A loaded license fills its fields from a schema-validated file and
 * keeps the parsed tree, so verifySignature can re-serialize the permit and check it against the
 * stored signature. The static create method runs the whole cycle: validate, build, sign, write,
 * re-read, verify.
 */
package org.galdevo.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.galdevo.licensing.xml.FeaturesType;
import org.galdevo.licensing.xml.IssuerType;
import org.galdevo.licensing.xml.LicenseType;
import org.galdevo.licensing.xml.LimitType;
import org.galdevo.licensing.xml.ObjectFactory;
import org.galdevo.licensing.xml.PermitType;
import org.galdevo.licensing.xml.VersionsType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class License {

    /**
     * In the limit's max attribute this string and UNLIMITED_VALUE map to each other both ways, so
     * a numeric limit equal to Integer.MAX_VALUE is written as "unlimited".
     */
    public static final String UNLIMITED_STRING = "unlimited";
    public static final int UNLIMITED_VALUE = Integer.MAX_VALUE;

    public final String typeString;
    public final boolean isTrial;
    public final String licensee;
    public final String note;
    /**
     * Holds the signature with line breaks and indentation removed. It is set by the file
     * constructor or by buildAndSignLicense, and reset to null when signing fails.
     */
    public String signature;
    public final GregorianCalendar issued;
    public final GregorianCalendar expires;
    /**
     * Counts hosts or cores depending on isCoreLimit; 0 when a loaded file has neither element.
     */
    public final int hostOrCoreLimit;
    public final boolean isCoreLimit;

    /**
     * Shared JAXB tree. It is filled by unmarshalling or by buildPermit, and read by
     * normalizedSignatureString, getCanonicalizedBytes and writeLicenseToFile, so a newly created
     * license must be built before it can be written or verified.
     */
    private JAXBElement<LicenseType> document;

    public static final String issuerCompany = "Example Issuer";
    public static final String issuerUrl = "http://licensing.example/";
    public static final String issuerEmail = "support@licensing.example";
    /**
     * buildPermit sets company, email and url on the issuer but never a phone.
     */
    public static final String issuerPhone = null;

    /**
     * Not read from or written to the license XML.
     */
    public final boolean commandLoggingEnabled = true;
    public final boolean activePassiveDREnabled;
    public final boolean activeActiveDREnabled;
    public final boolean unrestricted;
    /**
     * Highest schema number that create accepts; it also indexes the last entry of its
     * schema-to-version table.
     */
    public static final int defaultSchema = 3;
    public final int version;
    public final int scheme;

    /**
     * Both constructors clear this bit from the scheme, so a requested scheme of 3 is stored and
     * written as 2.
     */
    public static final int schemeSoftExpiration = 0x01;

    // The list of allowed GaldeVo versions to validate.
    // Should be NULL if unrestricted (equivalent to unrestricted(*));
    // empty list not allowed. Note that this restriction is all GaldeVo version
    // numbers that match at least one range in the list.
    public final List<VersionValidation.VersionRange> allowedGaldevoVersions;

    // LTS-Only license
    public final boolean isLtsOnly;

    /**
     * Constructor used when creating a new License. Note license is not signed.
     */
    public License(int version, String type, boolean isTrial,
            String licensee, GregorianCalendar issued,
            GregorianCalendar expires, int scheme, int hostOrCoreLimit,
            boolean isCoreLimit, String note,
            boolean activePassiveDREnabled, boolean activeActiveDREnabled,
            List<VersionValidation.VersionRange> allowedGaldevoVersions) {

        this.version = version;
        this.typeString = type;
        this.isTrial = isTrial;
        this.licensee = licensee;
        this.issued = issued;
        this.expires = expires;
        this.scheme = scheme & ~schemeSoftExpiration;    // never save LSB
        this.hostOrCoreLimit = hostOrCoreLimit;
        this.isCoreLimit = isCoreLimit;
        this.note = note;

        this.activePassiveDREnabled = activePassiveDREnabled;
        this.activeActiveDREnabled = activeActiveDREnabled;
        this.unrestricted = false;

        // An empty list becomes null, so buildPermit writes no range restriction for it.
        this.allowedGaldevoVersions = (allowedGaldevoVersions == null || allowedGaldevoVersions.isEmpty())
                ? null
                : allowedGaldevoVersions;

        // LTS-only is never set when creating a license
        this.isLtsOnly = false;
    }

    /**
     * Parses and schema-validates a license file. Every failure, including a bad limit string or a
     * missing signature that makes normalizedSignatureString throw, is rethrown as
     * LicenseException.
     */
    public License(File licenseFile) throws LicenseException {
        try {
            // Initialize JAXB and other parser classes
            JAXBContext jaxbContext = JAXBContext.newInstance("org.galdevo.licensing.xml");
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = schemaFactory.newSchema(getClass().getResource("/org/galdevo/licensing/LicenseSchema.xsd"));
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setSchema(schema);
            // The root element is expected to wrap a LicenseType; the cast is unchecked.
            document = (JAXBElement<LicenseType>) unmarshaller.unmarshal(licenseFile);

            LicenseType license = document.getValue();
            PermitType permit = license.getPermit();
            this.version = permit.getVersion();
            // normalizedSignatureString reads from document, so this call must come after the
            // unmarshal above.
            this.signature = normalizedSignatureString();
            String tempType = permit.getType();
            // Tolerate fully-prehistoric license files that did not display the type
            if (tempType == null) {
                tempType = "Enterprise Edition";
            }
            this.typeString = tempType;
            int tempScheme = 0;
            if (permit.getScheme() != null) {
                // Same masking as the creating constructor, so a loaded license never reports the
                // soft-expiration bit.
                tempScheme = permit.getScheme() & ~schemeSoftExpiration;
            }
            this.scheme = tempScheme;
            GregorianCalendar tempIssued = new GregorianCalendar(1970, 1, 1);
            XMLGregorianCalendar xmlIssued = permit.getIssuedate();
            // tolerate old license files that do not display the issued date
            if (xmlIssued != null) {
                tempIssued = xmlIssued.toGregorianCalendar();
            }
            this.issued = tempIssued;
            // placeholder last valid date, well beyond any reasonable licensing period
            GregorianCalendar tempExpires = new GregorianCalendar(2070, 1, 1);
            XMLGregorianCalendar xmlExpires = permit.getExpiration();
            if (xmlExpires != null) {
                tempExpires = xmlExpires.toGregorianCalendar();
            }
            this.expires = tempExpires;
            int tempLimit = 0;
            boolean tempIsCore = false;
            if (permit.getHostcount() != null) {
                tempLimit = getLimit(permit.getHostcount());
                tempIsCore = false;
            }
            // Core count is checked after host count, so if a file carries both, the core limit
            // wins and isCoreLimit is true.
            if (permit.getCorecount() != null) {
                tempLimit = getLimit(permit.getCorecount());
                tempIsCore = true;
            }
            this.hostOrCoreLimit = tempLimit;
            this.isCoreLimit = tempIsCore;
            this.licensee = permit.getLicensee();
            this.note = permit.getNote();

            FeaturesType Features = permit.getFeatures();
            // Each feature flag is a nullable Boolean; an absent flag counts as false.
            boolean tempUnrestricted = ((Features.isUnrestricted() != null) && Features.isUnrestricted());
            boolean tempActivePassive = ((Features.isWanreplication() != null) && Features.isWanreplication());
            boolean tempActiveActive = ((Features.isDractiveactive() != null) && Features.isDractiveactive());
            boolean tempIsTrial = ((Features.isTrial() != null) && Features.isTrial());

            // An unrestricted license also gets active-passive DR, but not active-active.
            this.activePassiveDREnabled = tempUnrestricted | tempActivePassive;
            this.activeActiveDREnabled = tempActiveActive;
            this.unrestricted = tempUnrestricted;
            this.isTrial = tempIsTrial;

            VersionsType versions = permit.getVersions();
            List<VersionValidation.VersionRange> allowed = new ArrayList<>();
            boolean ltsOnly = false;

            if (versions != null) {
                for (VersionsType.Range r : versions.getRange()) {
                    allowed.add(new VersionValidation.VersionRange(r.getMin(), r.getMax()));
                }
                // Boolean.TRUE.equals treats an absent ltsonly attribute as false.
                ltsOnly = Boolean.TRUE.equals(versions.isLtsonly());
            }
            // A versions element with no ranges gives null, meaning no range restriction, while
            // isLtsOnly can still be true.
            this.allowedGaldevoVersions = allowed.isEmpty() ? null : allowed;
            this.isLtsOnly = ltsOnly;
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    private static int getLimit(LimitType limit) {
        // Maps "unlimited" to UNLIMITED_VALUE; any other non-integer text throws
        // NumberFormatException.
        return parseLimit(limit.getMax());
    }

    private static int parseLimit(String limit) {
        return limit.equals(UNLIMITED_STRING) ? UNLIMITED_VALUE : Integer.parseInt(limit);
    }

    private static void setLimit(LimitType limit, int value) {
        // Inverse of parseLimit: UNLIMITED_VALUE is written as "unlimited" and any other value as
        // its decimal digits.
        limit.setMax(value == UNLIMITED_VALUE ? UNLIMITED_STRING : String.valueOf(value));
    }

    /**
     * Builds a fresh tree, then signs its permit bytes. The signature is then stored in the XML
     * with line breaks and indentation, while the field keeps the plain form. Because only the
     * permit is signed, setting the signature after signing leaves the signed bytes unchanged.
     */
    public void buildAndSignLicense(String pubkey, String privkey) throws LicenseException {
        try {
            LicenseType license = buildPermit();
            String signature = produceSignature(pubkey, privkey);
            license.setSignature(formatSignatureString(signature));
            this.signature = signature;
        } catch (Exception ex) {
            // Leaves no stale signature behind when building or signing fails.
            this.signature = null;
            throw new LicenseException(ex);
        }
    }

    /**
     * Reads both key files as text in the platform default charset. The existence checks run only
     * when assertions are enabled.
     */
    public void buildAndSignLicense(File pubkey, File privkey) throws LicenseException {
        assert(pubkey.exists());
        assert(privkey.exists());

        try {
            byte[] encoded = Files.readAllBytes(pubkey.toPath());
            String pubkeyStr = new String(encoded);
            encoded = Files.readAllBytes(privkey.toPath());
            String privkeyStr = new String(encoded);
            buildAndSignLicense(pubkeyStr, privkeyStr);
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Each call replaces document with a new tree built from the fields, dropping any tree that
     * was parsed from a file.
     */
    private LicenseType buildPermit() throws DatatypeConfigurationException {
        // XML object factory
        ObjectFactory factory = new ObjectFactory();

        DatatypeFactory dtf = DatatypeFactory.newInstance();

        // Construct XML structure
        LicenseType license = factory.createLicenseType();
        document = factory.createLicense(license);

        // Create permit
        PermitType permit = factory.createPermitType();
        // Version 0 writes permit version 1 and omits scheme, type, licensee, note and issue date;
        // expiration, issuer, limit, features and versions are still written below.
        if (version == 0) {
            // hack for old signature calculation for v0.
            permit.setVersion(1);
            license.setPermit(permit);
        }
        else {
            permit.setVersion(version);
            permit.setScheme(scheme);
            permit.setType(typeString);
            license.setPermit(permit);
            // Null or empty licensee and note are left out of the XML rather than written as empty
            // values.
            if (licensee != null && !licensee.isEmpty()) {
                permit.setLicensee(licensee);
            }
            if (note != null && !note.isEmpty()) {
                permit.setNote(note);
            }
            XMLGregorianCalendar xmlgcIssued = dtf.newXMLGregorianCalendar(issued);
            // Clears the timezone field so the written date carries no zone offset; the same is
            // done for the expiration below.
            xmlgcIssued.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
            permit.setIssuedate(xmlgcIssued);
        }
        XMLGregorianCalendar xmlgcExpiration = dtf.newXMLGregorianCalendar(expires);
        xmlgcExpiration.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
        permit.setExpiration(xmlgcExpiration);
        IssuerType issuer = factory.createIssuerType();
        issuer.setCompany(issuerCompany);
        issuer.setEmail(issuerEmail);
        issuer.setUrl(issuerUrl);
        permit.setIssuer(issuer);
        LimitType limit = factory.createLimitType();
        setLimit(limit, hostOrCoreLimit);
        // Only one of corecount or hosthost count is written, which the file constructor reads
        // back into isCoreLimit.
        if (isCoreLimit) {
            permit.setCorecount(limit);
        }
        else {
            permit.setHostcount(limit);
        }
        FeaturesType features = factory.createFeaturesType();
        // The trial flag is written even when false, unlike the DR flags, which are written only
        // when true.
        features.setTrial(isTrial);
        if (activePassiveDREnabled) {
            features.setWanreplication(true);
            // Active-active is written only together with wanreplication; the unrestricted flag is
            // never written by this method.
            if (activeActiveDREnabled) {
                features.setDractiveactive(true);
            }
        }
        permit.setFeatures(features);

        // Version restrictions.
        // A null versions object in the license means no restrictions,
        // so no versions object is written when there are none.
        if (allowedGaldevoVersions != null) {
            VersionsType versions = factory.createVersionsType();
            for (VersionValidation.VersionRange range : allowedGaldevoVersions) {
                VersionsType.Range item = factory.createVersionsTypeRange();
                // A null bound is left unset in the range item.
                if (range.min != null) {
                    item.setMin(range.min);
                }
                if (range.max != null) {
                    item.setMax(range.max);
                }
                versions.getRange().add(item);
            }
            if (isLtsOnly) {
                versions.setLtsonly(isLtsOnly);
            }
            permit.setVersions(versions);
        }
        else if (isLtsOnly) {
            // no range restriction, but still lts-only
            VersionsType versions = factory.createVersionsType();
            versions.setLtsonly(isLtsOnly);
            permit.setVersions(versions);
        }
        return license;
    }

    /**
     * Verify signature of a license file
     */
    public boolean verifySignature(String pubkey) throws LicenseException {
        try {
            Signer signer = new Signer();
            PublicKey pub = signer.readPublicKey(pubkey);
            return verify(signer, pub);
        } catch (Exception ex) {
            throw new LicenseException("Unable to verify license signature. " + ex.getMessage());
        }
    }

    /**
     * Verify signature of a license file
     */
    public boolean verifySignature(File pubkey) throws LicenseException {
        try {
            Signer signer = new Signer();
            PublicKey pub = signer.readPublicKeyFromFile(pubkey);
            return verify(signer, pub);
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Re-serializes the current tree's permit and checks it against the signature stored in
     * document, not against the signature field.
     */
    private boolean verify(Signer signer, PublicKey pub) throws ParserConfigurationException, JAXBException,
                                                          TransformerException, IOException,
                                                          NoSuchAlgorithmException,
                                                          NoSuchProviderException,
                                                          InvalidKeyException, SignatureException {
        byte[] c14nbytes = getCanonicalizedBytes();

        boolean valid = signer.verifyContent(pub, c14nbytes, normalizedSignatureString());

        return valid;
    }

    /**
     * Splits the signature after its 46th character into two lines indented by eight spaces,
     * ending with a newline and four spaces. For an 88-character signature the lines are 46 and 42
     * characters long. A signature shorter than 46 characters throws
     * StringIndexOutOfBoundsException, which buildAndSignLicense wraps.
     */
    private String formatSignatureString(String original) {
        String pad = "        ";
        String formatted = "\n"+pad+original.substring(0, 46) + "\n"+pad+original.substring(46)+"\n    ";
        return formatted;
    }

    private String normalizedSignatureString() {
        String orig = document.getValue().getSignature();
        // Removes line breaks and any run of two or more whitespace characters. This turns
        // formatSignatureString's output back into the plain signature; a single space inside the
        // value would survive.
        String normalized = orig.replaceAll("\\s\\s+|\\n|\\r", "");
        return normalized;
    }

    /**
     * Writes the current document with indentation. It needs document set, either by
     * buildAndSignLicense or by the file constructor.
     */
    public void writeLicenseToFile(File file) throws LicenseException, FileNotFoundException {
        try {
            JAXBContext  context  = JAXBContext.newInstance(LicenseType.class);
            Marshaller   marshaller = context.createMarshaller();
            marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
            marshaller.marshal(document, file);
        } catch (JAXBException ex) {
            // A missing target directory or a file that can't be opened surfaces from JAXB as a
            // linked exception; unwrapping it lets callers handle FileNotFoundException directly.
            Throwable t = ex.getLinkedException();
            if ((t != null) && (t instanceof FileNotFoundException) ) {
                throw (FileNotFoundException)t;
            }
            throw new LicenseException(ex);
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Pairs the public and private keys for the signer and signs the canonical permit bytes of the
     * current document.
     */
    private String produceSignature(String pubkey, String privkey) throws IOException,
                                                                    ParserConfigurationException, JAXBException,
                                                                    TransformerException, InvalidKeyException,
                                                                    SignatureException, GeneralSecurityException {
        Signer signer = new Signer();
        PrivateKey priv = signer.readPrivateKey(privkey);
        PublicKey  pub = signer.readPublicKey(pubkey);
        KeyPair kp = new KeyPair(pub, priv);
        byte[] c14nbytes = getCanonicalizedBytes();
        String signContent = signer.signContent(kp, c14nbytes);
        return signContent;
    }

    /**
     * Produces the exact bytes that are signed and verified. It marshals document into a
     * namespace-aware DOM, finds the license element's permit child by local name, and serializes
     * only that subtree. Signing and verification both use this path, so any change here
     * invalidates existing signatures.
     */
    private byte[] getCanonicalizedBytes() throws ParserConfigurationException, JAXBException, TransformerException, IOException {
        // The documentBuilder
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);

        Document doc = dbf.newDocumentBuilder().newDocument();

        // Get the license node
        JAXBContext  context  = JAXBContext.newInstance(LicenseType.class);
        Marshaller   marshaller = context.createMarshaller();
        marshaller.marshal(document, doc);
        NodeList childNodes = doc.getChildNodes();
        for (int ii=0; ii < childNodes.getLength(); ++ii) {
            Node licenseNode = childNodes.item(ii);
            if (licenseNode.getLocalName() != null &&
                    licenseNode.getLocalName().equals("license")) {
                // yay, found it
                NodeList licenseNodes = licenseNode.getChildNodes();
                for (int jj=0; jj < licenseNodes.getLength(); ++jj) {
                    Node permitNode = licenseNodes.item(jj);
                    if (permitNode.getLocalName() != null &&
                            permitNode.getLocalName().equals("permit")) {
                        // Merges adjacent text nodes and drops empty ones, so the serialized bytes
                        // don't depend on how the text was split in the DOM.
                        permitNode.normalize();

                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();

                        File tempfile = null;
                        try {
                            // The temp file goes in the default temporary directory; the suffix
                            // "xml" has no dot.
                            tempfile = File.createTempFile("domtmp", "xml");
                        }
                        catch (IOException io_ex) {
                            throw new IOException("Attempt to normalize license file failed, unable to create file in /tmp: " + io_ex.getMessage());
                        }
                        StreamResult os = new StreamResult(tempfile);
                        transformer.transform(new DOMSource(permitNode), os);

                        // Reads the serialized permit back as raw bytes, sized by the file length
                        // cast to int.
                        byte[] bytes = new byte[(int)tempfile.length()];
                        FileInputStream is = new FileInputStream(tempfile);
                        is.read(bytes);
                        is.close();
                        tempfile.delete();
                        return bytes;
                    }
                }
            }
        }

        // With no permit element, this throws AssertionError when assertions are enabled and
        // otherwise returns null to the signer.
        assert(false):"Did not find permit node in license.";
        return null;
    }

    /*
     * Loads a key from the resources: the real key if present,
     * otherwise the test key, otherwise the given placeholder.
     */
    private static String selectKey(String real, String test, String unk) {
        // find the key
        real = "/org/galdevo/licensetool/" + real;
        // The real key name is made absolute under the licensetool resource path, while the test
        // name has no leading slash and so resolves relative to this class's package. The third
        // argument is returned unchanged when neither resource exists.
        if (License.class.getResource(real) != null) {
            return IStoS(License.class.getResourceAsStream(real));
        }
        if (License.class.getResource(test) != null) {
            return IStoS(License.class.getResourceAsStream(test));
        }
        return unk;
    }

    private static String IStoS(InputStream stream) {
        java.util.Scanner scanner = new java.util.Scanner(stream);
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // stream; an empty stream yields "".
        scanner.useDelimiter("\\A");
        String result = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return result;
    }

    // Private key for signing the licenses. This should never be
    // made public.
    private static final String privateKey = selectKey("volt.privatekey", "priv_test.key", "UNKNOWNPATHTOPRIVATEKEY");

    // Public key for verifying the licenses
    private static final String publicKey = selectKey("volt.publickey", "pub_test.key", "UNKNOWNPATHTOPUBLICKEY");

    /**
     *
     * Dr types are either null, "DR", or "XDCR"
     *
     * @return the abbreviated signature
     */
    public static String create(int licenseSchema, String filename, String typeStr,
                                boolean isTrial, String licensee, Date issued, Date expires, int scheme,
                                int hostOrCoreLimit, boolean isCoreLimit, String note, String drType,
                                List<VersionValidation.VersionRange> versionRestrictions)
            throws LicenseException, FileNotFoundException
    {
        // Schema numbers 1 to 3 are accepted; anything else fails before any other check.
        if ((licenseSchema < 1) || (licenseSchema > defaultSchema)) {
            throw new IllegalArgumentException(String.format("Unknown schema version %d", licenseSchema));
        }

        // map from user schema to actual license version
        int[] schemaToVersion = { 0, 1, 3 };
        // Schema 1 maps to license version 0, schema 2 to version 1 and schema 3 to version 3; for
        // example, schema 2 reads index 1 and gives version 1.
        int licenseVersion = schemaToVersion[licenseSchema - 1];

        if ((typeStr == null) || typeStr.isEmpty()) {
            throw new IllegalArgumentException("License type required");
        }
        if ((licensee == null) || licensee.isEmpty()) {
            throw new IllegalArgumentException("Licensee required");
        }

        boolean allowDrReplication = false;
        boolean allowDrActiveActive = false;

        // A null drType enables no DR; any value other than "DR" or "XDCR" is rejected, and "XDCR"
        // enables both flags.
        if (drType != null) {
            switch (drType) {
            case "DR":
                allowDrReplication = true;
                break;
            case "XDCR":
                allowDrActiveActive = true;
                allowDrReplication = true;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown DR type '%s'", drType));
            }
        }

        // sanity check dates
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        // Compared with the current instant, so an expiration earlier than now fails even if it
        // falls on today's date.
        if (expires.before(today)) {
            throw new IllegalArgumentException(String.format("Expiration date '%s' must be in the future",
                    sdf.format(expires)));
        }
        if (expires.before(issued)) {
            throw new IllegalArgumentException(String.format(
                    "Expiration date '%s' must be after issued date '%s'",
                    sdf.format(expires), sdf.format(issued)));
        }
        if (versionRestrictions != null) {
            // This pattern requires at least 1 digit for major number, optionally
            // followed by . and minor number, and also optionally followed by
            // an additional dot and another set of digits.
            final String version_pat = "\\d+(\\.\\d+)?(\\.\\d+)?";
            String bogus = "";
            for (VersionValidation.VersionRange range : versionRestrictions) {
                if (range.min != null && !range.min.matches(version_pat)) {
                    bogus += " " + range.min;
                }
                if (range.max != null && !range.max.matches(version_pat)) {
                    bogus += " " + range.max;
                }
            }
            if (!bogus.isEmpty()) {
                throw new IllegalArgumentException(
                        "Invalid version in version restrictions:" + bogus);
            }
        }

        // sanity check against schema version
        if (licenseVersion < 3) {
            // Schemas 1 and 2 map to versions 0 and 1, which support neither core limits nor
            // version ranges.
            if (isCoreLimit) {
                throw new IllegalArgumentException(
                        String.format("Max corecount not supported in schema version %d ", licenseSchema));
            }
            // An empty restriction list passes here because the constructor turns it into null.
            if ((versionRestrictions != null) && !versionRestrictions.isEmpty()) {
                throw new IllegalArgumentException(
                        String.format("Version restrictions not supported in schema version %d", licenseSchema));
            }
        }


        String sig = null;
        boolean readOk = false;
        try {
            // utilize UTC everywhere to avoid unforeseen errors near timezone boundaries
            TimeZone tz_utc = TimeZone.getTimeZone("UTC");

            // Both calendars use UTC, so the written dates don't depend on the JVM's default zone.
            GregorianCalendar issuedCal = new GregorianCalendar(tz_utc);
            issuedCal.setTime(issued);
            GregorianCalendar expiresCal = new GregorianCalendar(tz_utc);
            expiresCal.setTime(expires);

            License license = new License(licenseVersion, typeStr,
                                          isTrial, licensee,
                                          issuedCal, expiresCal,
                                          scheme, hostOrCoreLimit, isCoreLimit, note,
                                          allowDrReplication, allowDrActiveActive,
                                          versionRestrictions);
            // Signs with the resource keys chosen at class load time.
            license.buildAndSignLicense(publicKey, privateKey);
            license.writeLicenseToFile(new File(filename));
            // Abbreviates the plain signature from the field, not the indented XML form.
            sig = abbreviatedSignature(license.signature);
        }
        catch (FileNotFoundException fnfe_ex) {
            // FileNotFoundException and LicenseException are rethrown as-is so they aren't wrapped
            // twice by the general catch.
            throw fnfe_ex;
        }
        catch (LicenseException le_ex) {
            throw le_ex;
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }

        // read the written file back in and verify its signature
        try {
            // Re-parses the written file through the schema-validating constructor and verifies it
            // with the same public key, so a file that was written but can't be read back or
            // verified makes create fail.
            License license = new License(new File(filename));
            readOk = license.verifySignature(publicKey);
        }
        catch (Exception ex) {
            throw new LicenseException("Unable to read back the written license file: " + ex.getMessage());
        }
        if (!readOk) {
            throw new LicenseException("Unable to read back the written license file: failed signature validation");
        }
        return sig;
    }

    /**
     * Keeps the first and last 16 characters joined by "...", so an 88-character signature becomes
     * 35 characters. The length check runs only when assertions are enabled.
     */
    private static String abbreviatedSignature(String sig) {
        int len = sig.length();
        assert(len > 32);
        return sig.substring(0, 16) + "..." + sig.substring(len-16, len);
    }
}
