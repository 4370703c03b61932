package kr.co.fensaza.stub;

// Stand-in for the certificate servers (part of the stub server): the certificate relay at relay.example
// (auth codes with their valid time; the PKCS#12 a PC sends under a code) and the learning site's
// certificate login at cert.learning.example (server certificate, the member's encrypted IDN, the login
// check). The stub's own test CA issues the user certificates (sign and km pairs) and the server's
// encryption certificate. BouncyCastle does the crypto.

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public final class CertEndpoints {
    private CertEndpoints() {
    }

    /** The site's copy of the key it shares with the app (the app's string iv_key) for user_info. */
    static final String IV_KEY = "EduBankLoginStoreKey2026Fensaza!";
    /** KISA identifyData randomNum: the random value kept with a private key. */
    static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
    /** Policy of the issued certificates (general-purpose personal). */
    static final String POLICY = "1.2.410.200004.5.4.1.1";
    static final String CA_ORG = "TestSign";

    /** How long a new auth code stays valid; sent as validTime (milliseconds, as the app counts it). */
    public static volatile int validMillis = 180000;

    /** A relay auth code and what a PC sent under it. */
    public static final class AuthCode {
        public final String code;
        public final long expiresAt;
        volatile byte[] pkcs12;

        AuthCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /** A certificate the test CA issued, with what the login check compares. */
    public static final class Issued {
        public final String userId, idn;
        public final X509Certificate signCert, kmCert;
        final byte[] random;

        Issued(String userId, String idn, X509Certificate signCert, X509Certificate kmCert, byte[] random) {
            this.userId = userId;
            this.idn = idn;
            this.signCert = signCert;
            this.kmCert = kmCert;
            this.random = random;
        }
    }

    /** Auth codes in the order the relay handed them out. */
    public static final List<AuthCode> codes = Collections.synchronizedList(new ArrayList<>());
    /** The site's members' IDNs (User_id -> IDN), as registered when their certificate was issued. */
    public static final Map<String, String> idnByUser = new ConcurrentHashMap<>();
    /** Issued sign certificates by serial number. */
    public static final Map<BigInteger, Issued> issued = new ConcurrentHashMap<>();
    /** Each login check's outcome, "true" or "false: <reason>". */
    public static final List<String> logins = Collections.synchronizedList(new ArrayList<>());

    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom random = new SecureRandom();
    private static KeyPair caKeys, serverKeys;
    private static X509Certificate caCert, serverCert;

    public static void register() {
        StubServer.route("POST", "relay.example", "/web-relay/cert/sid.sg", r -> {
            AuthCode c = newAuthCode();
            return relay("2000", "", "authcode", c.code, "validTime", String.valueOf(validMillis));
        });
        StubServer.route("POST", "relay.example", "/web-relay/cert/cert_dn.sg", r -> {
            AuthCode c = find(r.param("sid"));
            if (c == null) return relay("4001", "인증번호가 올바르지 않습니다.");
            if (System.currentTimeMillis() > c.expiresAt) return relay("4002", "인증번호의 유효시간이 지났습니다. 새 인증번호로 다시 시도해 주세요.");
            if (c.pkcs12 == null) return relay("4003", "PC 에서 인증서를 아직 전송하지 않았습니다.");
            codes.remove(c);
            return relay("2000", "", "pkcs12", Base64.getEncoder().encodeToString(c.pkcs12));
        });
        // The PC side: the user types the phone's auth code and the certificate password on the PC.
        StubServer.route("POST", "relay.example", "/web-relay/cert/send.sg", r -> {
            if (r.param("user_id") == null || r.param("idn") == null || r.param("password") == null)
                return relay("4005", "user_id, idn, password 가 필요합니다.");
            String name = r.param("name") == null ? "홍길동" : r.param("name");
            Issued i = sendFromPc(r.param("authcode"), r.param("user_id"), r.param("idn"), name, r.param("password"), true);
            return i == null ? relay("4001", "인증번호가 올바르지 않습니다.") : relay("2000", "", "subjectDN", i.signCert.getSubjectX500Principal().getName());
        });

        StubServer.route("POST", "cert.learning.example", "/cert/ServerCert",
                r -> Response.text(Base64.getEncoder().encodeToString(serverCert().getEncoded()), "text/plain; charset=utf-8"));
        StubServer.route("POST", "cert.learning.example", "/cert/GetIdn", r -> {
            String idn = idnByUser.get(r.param("User_id") == null ? "" : r.param("User_id"));
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("use_yn", idn == null ? "N" : "Y");
            o.put("user_info", idn == null ? "" : aes(idn));
            o.put("return_msg", idn == null ? "본인확인 정보가 등록되지 않은 회원입니다." : "");
            return Response.json(o);
        });
        StubServer.route("POST", "cert.learning.example", "/cert/CertLogin", r -> {
            String result = checkLogin(r.params);
            logins.add(result);
            return Response.text(result.startsWith("true") ? "true" : "false", "text/plain; charset=utf-8");
        });
    }

    private static Response relay(String resultCode, String message, String... more) {
        StringBuilder b = new StringBuilder("{resultCode=" + resultCode + "}{message=" + message + "}");
        for (int i = 0; i + 1 < more.length; i += 2) b.append('{').append(more[i]).append('=').append(more[i + 1]).append('}');
        return Response.text(b.toString(), "text/plain; charset=utf-8");
    }

    private static AuthCode newAuthCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) code.append(random.nextInt(10));
        AuthCode c = new AuthCode(code.toString(), System.currentTimeMillis() + validMillis);
        codes.add(c);
        return c;
    }

    private static AuthCode find(String code) {
        synchronized (codes) {
            for (AuthCode c : codes) if (c.code.equals(code)) return c;
        }
        return null;
    }

    /**
     * What the PC does: the test CA issues a sign and a km certificate for the member, and their keys
     * (each with its randomNum) and certificates go into a PKCS#12 under the password, with the CA
     * certificate as caPubs unless withCaPubs is false. It waits under the auth code for the phone.
     * Registers the member's IDN with the site. Returns null for an unknown code.
     */
    public static Issued sendFromPc(String authCode, String userId, String idn, String name, String password, boolean withCaPubs)
            throws Exception {
        AuthCode c = find(authCode);
        if (c == null) return null;
        byte[] rnd = new byte[20];
        random.nextBytes(rnd);
        KeyPair sign = rsa(), km = rsa();
        String serial = String.format("%022d", Math.abs(random.nextLong()) % 1000000000000000000L);
        X500Name subject = new X500Name("C=KR,O=" + CA_ORG + ",OU=personal4IB,OU=TESTBANK,CN=" + name + "()" + serial);
        X509Certificate signCert = issue(subject, sign.getPublic(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false);
        X509Certificate kmCert = issue(subject, km.getPublic(), KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, false);

        char[] pw = password.toCharArray();
        PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
        List<PKCS12SafeBag> certBags = new ArrayList<>();
        int n = 0;
        for (Object[] pair : new Object[][]{{sign, signCert}, {km, kmCert}}) {
            DEROctetString keyId = new DEROctetString(new byte[]{(byte) ++n});
            PrivateKeyInfo plain = PrivateKeyInfo.getInstance(((KeyPair) pair[0]).getPrivate().getEncoded());
            PrivateKeyInfo withRandom = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                    new DERSet(new Attribute(RANDOM_NUM, new DERSet(new DERBitString(rnd)))));
            PKCS12SafeBagBuilder keyBag = new PKCS12SafeBagBuilder(withRandom, encryptor(pw));
            keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId);
            pfx.addData(keyBag.build());
            PKCS12SafeBagBuilder certBag = new PKCS12SafeBagBuilder(new X509CertificateHolder(((X509Certificate) pair[1]).getEncoded()));
            certBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId);
            certBags.add(certBag.build());
        }
        if (withCaPubs) certBags.add(new PKCS12SafeBagBuilder(new X509CertificateHolder(caCert().getEncoded())).build());
        pfx.addEncryptedData(encryptor(pw), certBags.toArray(new PKCS12SafeBag[0]));
        c.pkcs12 = pfx.build(new BcPKCS12MacCalculatorBuilder(), pw).getEncoded();

        Issued i = new Issued(userId, idn, signCert, kmCert, rnd);
        issued.put(signCert.getSerialNumber(), i);
        idnByUser.put(userId, idn);
        return i;
    }

    /** The login check: signature by the user certificate, SEED key and IV under the server's RSA key, IDN and random compared. */
    static String checkLogin(Map<String, String> p) {
        try {
            serverCert();
            X509Certificate user = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(b64(p.get("userSignCertsrc"))));
            user.verify(caCert().getPublicKey(), BC);
            user.checkValidity();
            Signature s = Signature.getInstance(user.getSigAlgName(), BC);
            s.initVerify(user.getPublicKey());
            s.update(b64(p.get("challengesrc")));
            if (!s.verify(b64(p.get("signsrc")))) return "false: signature";

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            rsa.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
            byte[] key = rsa.doFinal(b64(p.get("enckeysrc")));
            rsa.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
            byte[] iv = rsa.doFinal(b64(p.get("encivsrc")));
            String idn = new String(seed(key, iv, b64(p.get("encidnsrc"))), StandardCharsets.UTF_8);
            byte[] rnd = seed(key, iv, b64(p.get("encrandomsrc")));

            Issued i = issued.get(user.getSerialNumber());
            if (i == null) return "false: unknown certificate";
            if (!i.idn.equals(idn)) return "false: IDN";
            if (!Arrays.equals(i.random, rnd)) return "false: random";
            return "true " + i.userId;
        } catch (Exception e) {
            return "false: " + e;
        }
    }

    private static byte[] seed(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static byte[] b64(String s) {
        return Base64.getMimeDecoder().decode(s == null ? "" : s);
    }

    /** user_info as the app's AES256Util reads it: AES/CBC/PKCS5, key = IV_KEY, IV = its first 16 characters. */
    static String aes(String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(IV_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV_KEY.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static OutputEncryptor encryptor(char[] pw) throws Exception {
        return new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(pw);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
        g.initialize(2048, random);
        return g.generateKeyPair();
    }

    static synchronized X509Certificate caCert() throws Exception {
        if (caCert == null) {
            caKeys = rsa();
            caCert = issue(new X500Name("C=KR,O=" + CA_ORG + ",CN=" + CA_ORG + " Test CA"), caKeys.getPublic(),
                    KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
        }
        return caCert;
    }

    static synchronized X509Certificate serverCert() throws Exception {
        if (serverCert == null) {
            caCert();
            serverKeys = rsa();
            serverCert = issue(new X500Name("C=KR,O=" + CA_ORG + ",CN=cert.learning.example"), serverKeys.getPublic(),
                    KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, false);
        }
        return serverCert;
    }

    /** Signs a certificate with the test CA (self-signed while the CA itself is made). */
    private static X509Certificate issue(X500Name subject, PublicKey key, int usage, boolean ca) throws Exception {
        X500Name issuer = ca ? subject : X500Name.getInstance(caCert().getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random),
                new Date(now - 86400000L), new Date(now + 365L * 86400000L), subject, key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!ca && subject.toString().contains("personal4IB"))
            b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate())).getEncoded()));
    }
}
