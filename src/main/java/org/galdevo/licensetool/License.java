/*
 * Reads, creates, signs, verifies and writes XML license documents bound through JAXB, with a
 * command-line entry that either creates a signed license file or checks one against a public key.
 * A license object is either parsed from a schema-validated file, which fills its fields and keeps
 * the parsed element in document, or built from field values, after which buildAndSignLicense
 * turns the fields into that document. Signing and verification both work on the same bytes: only
 * the permit element is serialized, so the signature element beside it can be added without
 * changing what was signed. The document must exist before verification, signing or writing.
 */
package org.galdevo.licensetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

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
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.galdevo.licensetool.xml.FeaturesType;
import org.galdevo.licensetool.xml.HostcountType;
import org.galdevo.licensetool.xml.IssuerType;
import org.galdevo.licensetool.xml.LicenseType;
import org.galdevo.licensetool.xml.ObjectFactory;
import org.galdevo.licensetool.xml.PermitType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the license terms as fields plus the JAXB element they were read from or built into.
 */
public class License {
    public final LicenseTypeEnum type;
    public final String licensee;
    public final String note;
    /**
     * Filled only by the file constructor, with the raw signature text including its line breaks
     * and padding.
     */
    public String signature;

    public final GregorianCalendar issued;
    public final GregorianCalendar expires;
    public final int maxHostcount;
    /**
     * When true the license is written with scheme 0; reading treats scheme 0 as hard expiration
     * and any other scheme as soft.
     */
    public final boolean hardExpiration;
    /**
     * Root JAXB element, set by the file constructor or buildPermit and read by verification,
     * canonicalization and writing, which all need it non-null.
     */
    private JAXBElement<LicenseType> document;


    public final static String issuerCompany = "GaldeVo";
    public final static String issuerUrl = "http://galdevo.com/";
    public final static String issuerEmail = "support@galdevo.com";
    public static String issuerPhone = null;

    // Fundamentals
    public final boolean commandLoggingEnabled = true;
    /**
     * From a file this is true when either the unrestricted or the wan replication feature is set.
     */
    public final boolean activePassiveDREnabled;
    public final boolean activeActiveDREnabled;

    /**
     * Only the file constructor sets this, from the unrestricted feature; a missing feature counts
     * as false.
     */
    public boolean unrestricted;
    /**
     * Read from the permit; builds always write version 1 regardless of this field.
     */
    public int version;

    // License scheme Tag
    public int scheme;

    /**
     * Builds a license from values before any document exists; unrestricted, version and scheme
     * keep their defaults of false and 0, and document stays null until buildAndSignLicense runs.
     */
    License(LicenseTypeEnum type, String licensee,
            GregorianCalendar issued, GregorianCalendar expires, boolean hardExpiration, int maxHostcount, String note,
            boolean activePassive, boolean activeActive)
    {
        this.type = type;
        this.licensee = licensee;
        this.issued = issued;
        this.expires = expires;
        this.hardExpiration = hardExpiration;
        this.maxHostcount = maxHostcount;
        this.note = note;
        this.activePassiveDREnabled = activePassive;
        this.activeActiveDREnabled = activeActive;
    }

    /**
     * Parses and validates a license file, deriving each field from the permit; any failure,
     * including a schema violation, is rethrown as LicenseException.
     */
    public License(File licenseFile) throws LicenseException {
        try {
            JAXBContext context = JAXBContext.newInstance("org.galdevo.licensetool.xml");
            SchemaFactory sf =
                    SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            // The schema resource is looked up beside this class; the unmarshaller then rejects
            // documents that do not match it.
            Schema schema = sf.newSchema(getClass().getResource("LicenseSchema.xsd"));

            Unmarshaller unmarshaller = context.createUnmarshaller();
            unmarshaller.setSchema(schema);
            // read the license without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try (FileInputStream in = new FileInputStream(licenseFile)) {
                // The unmarshaller reads through the stream reader built above, so its DTD and
                // entity settings apply to the file contents.
                document = (JAXBElement<LicenseType>)unmarshaller.unmarshal( xif.createXMLStreamReader(in) );
            }
            LicenseType license = document.getValue();
            PermitType permit = license.getPermit();
            signature = license.getSignature();
            boolean tempHardExpiration = false;
            String typeStr = permit.getType();
            LicenseTypeEnum tempType = LicenseTypeEnum.ENTERPRISE_LICENSE;  // Defaults to Ent
            if (typeStr != null) {
                tempType = LicenseTypeEnum.fromFullName(typeStr);
            }
            // A trial flag turns a pro type into pro trial and every other type into the plain
            // trial type, and implies hard expiration unless a scheme below says otherwise.
            if (permit.getFeatures().isTrial()) {
                if (tempType == LicenseTypeEnum.PRO_LICENSE) {
                    tempType = LicenseTypeEnum.PRO_TRIAL_LICENSE;
                } else {
                    tempType = LicenseTypeEnum.TRIAL_LICENSE;
                }
                tempHardExpiration = true;
            }

            type = tempType;
            // A present scheme overrides the hard expiration chosen above: for example a pro
            // permit marked trial with scheme 1 ends as PRO_TRIAL_LICENSE with hardExpiration
            // false.
            if (permit.getScheme()!= null) {
                // scheme 0 means hard expiration
                tempHardExpiration = permit.getScheme() == 0;
                scheme = permit.getScheme();
            }
            hardExpiration = tempHardExpiration;
            // Calendar months count from zero, so this default is 1 February 1970.
            GregorianCalendar tempIssued = new GregorianCalendar(1970,1,1);
            // old licenses won't have issue dates, so default to some arbitrary old date.
            XMLGregorianCalendar xmlIssued = permit.getIssuedate();
            if (xmlIssued != null) {
                tempIssued = xmlIssued.toGregorianCalendar();
            }
            issued = tempIssued;

            // With the same zero-based month, 1 February 2070 applies when no expiration element
            // exists, as for AWS licenses built by buildPermit.
            GregorianCalendar tempExpires = new GregorianCalendar(2070,1,1);
            XMLGregorianCalendar xmlExpires = permit.getExpiration();
            if (xmlExpires != null) {
                tempExpires = xmlExpires.toGregorianCalendar();
            }
            expires = tempExpires;
            maxHostcount = permit.getHostcount().getMax();
            licensee = permit.getLicensee();
            note = permit.getNote();
            // Generated feature getters return Boolean and give null for absent elements, so null
            // is treated as false.
            boolean unrestricted = ((permit.getFeatures().isUnrestricted() != null) &&
                permit.getFeatures().isUnrestricted());
            boolean activePassive = ((permit.getFeatures().isWanreplication() != null) &&
                permit.getFeatures().isWanreplication());
            boolean activeActive = ((permit.getFeatures().isDractiveactive() != null) &&
                permit.getFeatures().isDractiveactive());

            // unrestricted licenses also enable DR active passive
            activePassiveDREnabled = unrestricted || activePassive;
            activeActiveDREnabled = activeActive;
            this.unrestricted = unrestricted;
            version = permit.getVersion();
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    // build the document, canonicalize it and fill in the signature tag
    public void buildAndSignLicense(String pubkey, String privkey, boolean oldFormat) throws LicenseException {
        try {
            LicenseType license = buildPermit(oldFormat);
            String signature = produceSignature(pubkey, privkey);
            license.setSignature(formatSignatureString(signature));
        }
        catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    // build the document, canonicalize it and fill in the signature tag
    public void buildAndSignLicense(File pubkey, File privkey, boolean oldFormat) throws LicenseException {
        // Asserts run only with assertions enabled; otherwise a missing file surfaces from
        // readAllBytes and is wrapped as LicenseException.
        assert(pubkey.exists());
        assert(privkey.exists());

        try {
            byte[] encoded = Files.readAllBytes(pubkey.toPath());
            // Key files are decoded with the platform default charset and passed as text to the
            // string overload.
            String pubkeyStr = new String(encoded);
            encoded = Files.readAllBytes(privkey.toPath());
            String privkeyStr = new String(encoded);
            buildAndSignLicense(pubkeyStr, privkeyStr, oldFormat);
        }
        catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Replaces document with a new one built from the fields and returns its license value; old
     * format leaves out scheme, type, issue date, licensee and note, keeping expiration, issuer,
     * host count and features.
     */
    private LicenseType buildPermit(boolean oldFormat) throws DatatypeConfigurationException
    {
        ObjectFactory factory = new ObjectFactory();
        DatatypeFactory dtf = DatatypeFactory.newInstance();

        LicenseType license = factory.createLicenseType();
        document = factory.createLicense(license);

        PermitType permit = factory.createPermitType();
        permit.setVersion(1);

        //Store scheme here
        //Hard expiration is scheme 0, anything else is scheme 1
        if (!oldFormat) {
            permit.setScheme( hardExpiration == true  ? 0 : 1  );
        }

        license.setPermit(permit);

        if (! oldFormat) {
            //If old format skip
            String typeName = type.fullName();
            //If trial, convert to proper type / trial=true
            if (type == LicenseTypeEnum.TRIAL_LICENSE) {
                // Trial types are stored under their base type name, with the trial flag set in
                // features below, which the file constructor turns back into the trial type.
                typeName = LicenseTypeEnum.ENTERPRISE_LICENSE.fullName();
            }
            if (type == LicenseTypeEnum.PRO_TRIAL_LICENSE) {
                typeName = LicenseTypeEnum.PRO_LICENSE.fullName();
            }
            permit.setType(typeName);

            //issued
            XMLGregorianCalendar xmlgcIssued = dtf.newXMLGregorianCalendar(issued);
            // Clearing the timezone writes the date without an offset; expiration gets the same
            // treatment.
            xmlgcIssued .setTimezone(DatatypeConstants.FIELD_UNDEFINED);
            permit.setIssuedate(xmlgcIssued);
        }

        //expiration
        XMLGregorianCalendar xmlgcExpiration = dtf.newXMLGregorianCalendar(expires);
        xmlgcExpiration.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
        // AWS licenses carry no expiration element, so reading one back falls to the 2070 default.
        if (type != LicenseTypeEnum.AWS_LICENSE) {
            permit.setExpiration(xmlgcExpiration);
        }

        IssuerType issuer = factory.createIssuerType();
        issuer.setCompany(issuerCompany);
        issuer.setEmail(issuerEmail);
        issuer.setUrl(issuerUrl);
        permit.setIssuer(issuer);

        if (! oldFormat) {

            // Licensee
            if (this.licensee != null) {
                // Empty strings are treated like null, so no licensee or note element is written
                // for them.
                if (licensee.length() != 0) {
                    permit.setLicensee(licensee);
                }
            }

            if (this.note != null) {
                if (note.length() != 0) {
                    permit.setNote(note);
                }
            }
        }
        HostcountType hostcount = factory.createHostcountType();
        hostcount.setMax(maxHostcount);
        permit.setHostcount(hostcount);

        FeaturesType features = factory.createFeaturesType();
        features.setTrial(type.isTrial());
        // Active active is written only together with wan replication: activePassive false with
        // activeActive true writes neither flag. Unrestricted is never written here.
        if (activePassiveDREnabled) {
            features.setWanreplication(true);
            if (activeActiveDREnabled) {
                features.setDractiveactive(true);
            }
        }
        permit.setFeatures(features);
        return license;
    }

    // check the signature in this document with the supplied public key
    public boolean verifySignature(String pubkey) throws LicenseException  {
        try
        {
            Signer signer = new Signer();
            PublicKey pub = signer.readPublicKey(pubkey);
            return verify(signer, pub);
        }
        catch (Exception ex) {
            throw new LicenseException("Unable to verify license signature. " + ex.getMessage());
        }
    }

    /**
     * Same check with the key read from a file; here the original exception is kept as the cause.
     */
    public boolean verifySignature(File pubkey) throws LicenseException {
        try {
            Signer signer = new Signer();
            PublicKey pub = signer.readPublicKeyFromFile(pubkey);
            return verify(signer, pub);
        }
        catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Splits the signature after its first 46 characters onto two padded lines; a shorter
     * signature makes substring throw.
     */
    private String formatSignatureString(String original) {
        // this is just for looks
        String pad = "        ";
        String formatted = "\n" + pad + original.substring(0, 46) + "\n" +
                pad + original.substring(46) + "\n    ";
        return formatted;
    }

    /**
     * Removes newlines, carriage returns and any run of two or more whitespace characters, undoing
     * formatSignatureString: "\n" + eight spaces + "AB" + "\n" + eight spaces + "CD" + "\n    "
     * becomes "ABCD". A single space inside the text would remain.
     */
    private String normalizedSignatureString() {
        String orig = document.getValue().getSignature();
        String normalized = orig.replaceAll("\\s\\s+|\\n|\\r","");
        return normalized;
    }

    /**
     * Verifies against freshly canonicalized bytes of the current document, so the check covers
     * the permit as parsed, not the raw file bytes.
     */
    private boolean verify(Signer signer, PublicKey pub) throws ParserConfigurationException, JAXBException, TransformerException, IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        byte[] c14nbytes = getCanonicalizedBytes();
        boolean valid = signer.verifyContent(pub, c14nbytes, normalizedSignatureString());
        return valid;
    }

    /**
     * Marshals the current document with indented output; a FileNotFoundException linked from JAXB
     * is rethrown unwrapped so callers can tell an unwritable path from other failures.
     */
    public void writeLicenseToFile(File file) throws LicenseException, FileNotFoundException {
        try {
            JAXBContext context = JAXBContext.newInstance(LicenseType.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(document, file);
        }
        catch (JAXBException ex) {
            Throwable t = ex.getLinkedException();
            if (t != null && t instanceof FileNotFoundException) {
                throw (FileNotFoundException) t;
            }
            throw new LicenseException(ex);
        }
        catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Signs with a key pair assembled from both key texts; the returned string is what
     * buildAndSignLicense formats and stores.
     */
    private String produceSignature(String pubkey, String privkey)
        throws IOException, ParserConfigurationException, JAXBException, TransformerException, InvalidKeyException, SignatureException, GeneralSecurityException {
        Signer signer = new Signer();
        PrivateKey priv = signer.readPrivateKey(privkey);
        PublicKey pub = signer.readPublicKey(pubkey);
        KeyPair kp = new KeyPair(pub, priv);
        byte[] c14nbytes = getCanonicalizedBytes();
        String signContent = signer.signContent(kp, c14nbytes);
        return signContent;
    }

    /**
     * Marshals the document into a namespace-aware DOM, finds the top-level license element and
     * its first permit child, and serializes only that subtree through an identity transformer
     * into a temporary file whose bytes are returned. Nodes without a local name, such as text
     * nodes, are skipped. If no permit is found, null is returned, or the assertion fails when
     * assertions are enabled.
     */
    private byte[] getCanonicalizedBytes()
        throws ParserConfigurationException, JAXBException, TransformerException, IOException {
        // round trip the document through the XML marshalling to the DOM document
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        org.w3c.dom.Document doc = dbf.newDocumentBuilder().newDocument();
        JAXBContext context = JAXBContext.newInstance(LicenseType.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.marshal(document, doc);

        // now try a callous way to canonicalize before signing
        // normalize the permit node and write it out as a new file then read it back in
        javax.xml.transform.Transformer t;
        File tempfile = null;
        NodeList licenseNodes;
        NodeList licenseList = doc.getChildNodes();
        for (int ii = 0; ii < licenseList.getLength(); ++ii) {
            Node licenseNode = licenseList.item(ii);
            if (licenseNode.getLocalName() == null)
                continue;
            if (licenseNode.getLocalName().equals("license")) {
                licenseNodes = licenseNode.getChildNodes();
                for (int jj = 0; jj < licenseNodes.getLength(); ++jj) {
                    Node permitNode = licenseNodes.item(jj);
                    if (permitNode.getLocalName() == null)
                        continue;
                    if (permitNode.getLocalName().equals("permit")) {
                        // Normalizing merges adjacent text nodes, so the serialized permit does
                        // not depend on how its text was split.
                        permitNode.normalize();
                        javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
                        t = transformerFactory.newTransformer();
                        try {
                            tempfile = File.createTempFile("domtmp","xml");
                        }
                        catch (IOException io_ex) {
                            throw new IOException("Attempt to normalize license file failed, unable to create file in /tmp: " + io_ex.getMessage());
                        }
                        javax.xml.transform.stream.StreamResult os = new javax.xml.transform.stream.StreamResult(tempfile);
                        t.transform(new javax.xml.transform.dom.DOMSource(permitNode), os);
                        // The buffer is sized from the written file's length, and the temp file is
                        // deleted once read.
                        byte[] bytes = new byte[(int) tempfile.length()];
                        java.io.FileInputStream is = new java.io.FileInputStream(tempfile);
                        is.read(bytes);
                        is.close();
                        tempfile.delete();
                        return bytes;
                    }
                }
            }
        }

        assert(false) : "Did not find permit node in license.";
        return null;
    }

    /**
     * Parses an integer, or prints the error with the bad text and the usage and exits with status
     * -1; the final return is reached only if exit returns.
     */
    private static int parseIntOrDie(String string, String error, String usage) {
        try {
            int val = Integer.parseInt(string);
            return val;
        }
        catch (NumberFormatException ex) {
            System.out.println(error + string);
            System.out.println(usage);
            System.exit(-1);
        }
        return 0;
    }

    /**
     * The "\A" delimiter matches only at input start, so the single token is the whole stream; an
     * empty stream gives "".
     */
    private static String IStoS( java.io.InputStream is ) {
        java.util.Scanner s = new java.util.Scanner( is );
        s.useDelimiter( "\\A" );
        String val = s.hasNext() ? s.next() : "" ;
        s.close();
        return val;
    }

    /**
     * Resolved once at class load: the primary key resource if present, else the test key, else a
     * placeholder text that readPrivateKey would then receive.
     */
    static final String privateKey =
            License.class.getResourceAsStream("volt.privatekey") == null ?
            License.class.getResourceAsStream("priv_test.key") == null ?
            "UNKNOWNPATHTOPRIVATEKEY" : IStoS(License.class.getResourceAsStream("priv_test.key")) :
            IStoS(License.class.getResourceAsStream("volt.privatekey"));
    /**
     * Same lookup order for the public key.
     */
    static final String publicKey =
            License.class.getResource("volt.publickey") == null ?
            License.class.getResourceAsStream("pub_test.key") == null ?
            "UNKNOWNPATHTOPUBLICKEY" : IStoS(License.class.getResourceAsStream("pub_test.key")) :
            IStoS(License.class.getResourceAsStream("volt.publickey"));

    static final String usage = "Usage:\ncreate <filename> <license type e|p|t|a|o> <licensee> <issue date (YYYY-MM-DD)> <expiration date (YYYY-MM-DD)> <hardexpire true|false> <hostcount> <note> <allowDrReplication true|false> <allowDrActiveActive true|false>\nverify <filename> <public-key>\n";

    /**
     * The first argument selects create or verify; anything else prints usage and exits with -1.
     */
    public static void main(String[] args) throws LicenseException, FileNotFoundException {
        if (args.length == 0 || !(args[0].equals("create") || args[0].equals("verify"))) {
            System.out.println(usage);
            System.exit(-1);
        }
        if (args[0].equals("create")) {
            create(args);
            return;
        }
        // it's verify
        boolean valid = verify(args);
        System.out.println("License signature is valid: " + valid);
        System.out.flush();
    }

    /**
     * Expects args[1] to be a license file and args[2] a public key file; the file is parsed and
     * schema-checked before the signature is tested.
     */
    public static boolean verify(String[] args) throws LicenseException {

        int ii = 1;
        String filename = args[ii++];
        String pubkey = args[ii++];

        try {
            License license = new License(new File(filename));
            boolean valid = license.verifySignature(new File(pubkey));
            return valid;
        }
        catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    /**
     * Reads positional arguments in order: file, type code, licensee, issue date, expiration, hard
     * expiration, host count, note, DR replication and, only when replication is true, DR active
     * active. Then it signs with the bundled keys and writes the file.
     */
    public static void create(String[] args) throws LicenseException, FileNotFoundException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // parse the command line options
        int ii = 1;
        String filename = args[ii++];
        String subType = args[ii++];
        String licensee = args[ii++];
        String issueDate = args[ii++];
        String expiration = args[ii++];
        // Boolean.parseBoolean yields true only for "true" ignoring case; other text such as "yes"
        // gives false.
        boolean hardExpire = Boolean.parseBoolean(args[ii++]);
        int hostcount = parseIntOrDie(args[ii++], "Invalid hostcount: ", usage);
        String note = args[ii++];
        boolean allowDrReplication = Boolean.parseBoolean(args[ii++]);
        boolean allowDrActiveActive = false;
        // When replication is false the tenth argument is never read, so it may be left off.
        if (allowDrReplication) {
            // DR active active is available in DR passive only
            allowDrActiveActive = Boolean.parseBoolean(args[ii++]);
        }
        Calendar today = new GregorianCalendar();

        // build the new license
        boolean oldFormat = false;
        LicenseTypeEnum type = null;
        // Special handling for legacy licenses
        if (subType.trim().toLowerCase().equals("o")) {
            type = LicenseTypeEnum.ENTERPRISE_LICENSE;
            oldFormat = true;
        } else if (subType.trim().toLowerCase().equals("x")) {
            type = LicenseTypeEnum.TRIAL_LICENSE;
            oldFormat = true;
        }
        else {
            try {
                type = LicenseTypeEnum.fromCharCode(subType);
            }
            catch (Exception e) {
                throw new RuntimeException("Valid License Type Codes are " + "Enterprise:'e', Pro:'p', EntTrial:'t', ProTrial:'r', AWS:'a', EntLegacy:'o', TrialLegacy:'x'",e);
            }
        }
        GregorianCalendar expires = new GregorianCalendar();
        try {
            // Dates are parsed as midnight in the default time zone, and SimpleDateFormat is
            // lenient by default, so a month of 13 rolls into the next year instead of failing.
            Date d = sdf.parse(expiration.trim());
            expires.setTime(d);
        }
        catch(ParseException e) {
            throw new RuntimeException("Can't parse expiration date: " + expiration.trim(), e);
        }
        GregorianCalendar issued = new GregorianCalendar();
        try {
            issued.setTime(sdf.parse(issueDate.trim()));
        }
        catch(ParseException e) {
            throw new RuntimeException("Can't parse issued date: " + issueDate.trim(), e);
        }

        // today includes the current time, so an expiration equal to today's date, parsed as
        // midnight, is already before it: run at 10:00 with today's date and the tool exits with
        // -1. The issue date is not checked.
        if (expires.before(today)) {
            System.out.println("Must specify a future date.");
            System.out.println(usage);
            System.exit(-1);
        }

        try {
            // allowDrReplication becomes active passive and allowDrActiveActive active active;
            // buildPermit writes active active only when both are true.
            License license = new License(type, licensee, issued, expires, hardExpire,
                    hostcount, note, allowDrReplication, allowDrActiveActive);

            license.buildAndSignLicense(publicKey, privateKey, oldFormat);
            license.writeLicenseToFile(new File(filename));
        }

        catch (FileNotFoundException | LicenseException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }
}
