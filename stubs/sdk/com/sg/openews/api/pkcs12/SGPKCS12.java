/*
 * Stand-in for com.sg.openews.api.pkcs12.SGPKCS12 of the certificate crypto SDK: reads a
 * password-protected PKCS#12 (as sent from a PC through the relay) holding the signing key pair
 * (index 0), the key-management pair (index 1) and the CA certificates (caPubs). Keys are taken in
 * the order their bags appear; a certificate belongs to the key with the same localKeyId, and
 * certificates that belong to no key are the CA certificates.
 */
package com.sg.openews.api.pkcs12;

import com.sg.openews.api.SGAPI;
import com.sg.openews.api.exception.SGCertificateException;
import com.sg.openews.api.exception.SGCryptoException;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.key.SGCertificateFactory;
import com.sg.openews.api.key.SGKeyFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class SGPKCS12
{
    private final List<PKCS8EncryptedPrivateKeyInfo> keys = new ArrayList<>();
    private final List<ASN1Encodable> keyIds = new ArrayList<>();
    private final List<X509CertificateHolder> certs = new ArrayList<>();
    private final List<ASN1Encodable> certIds = new ArrayList<>();

    public SGPKCS12() throws SGCryptoException
    {
        try
        {
            MessageDigest.getInstance("SHA-1", SGAPI.provider());
        }
        catch (Exception e)
        {
            throw new SGCryptoException("PKCS#12 알고리즘을 찾을 수 없습니다.", e);
        }
    }

    /** Reads the PKCS#12; a damaged file or a wrong password (the MAC fails) throws. */
    public void load(byte[] data, String password) throws IOException
    {
        if (data == null)
            throw new IOException("PKCS#12 데이터가 없습니다.");
        try
        {
            PKCS12PfxPdu pfx = new PKCS12PfxPdu(data);
            if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(
                    BcDefaultDigestProvider.INSTANCE), password.toCharArray()))
                throw new IOException("PKCS#12 MAC 검증 실패 (비밀번호 오류)");

            keys.clear(); keyIds.clear(); certs.clear(); certIds.clear();
            for (ContentInfo info : pfx.getContentInfos())
            {
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
                        ? new PKCS12SafeBagFactory(info, new JcePKCSPBEInputDecryptorProviderBuilder()
                                .setProvider(SGAPI.provider()).build(password.toCharArray()))
                        : new PKCS12SafeBagFactory(info);
                for (PKCS12SafeBag bag : factory.getSafeBags())
                {
                    if (bag.getBagValue() instanceof PKCS8EncryptedPrivateKeyInfo)
                    {
                        keys.add((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue());
                        keyIds.add(localKeyId(bag));
                    }
                    else if (bag.getBagValue() instanceof X509CertificateHolder)
                    {
                        certs.add((X509CertificateHolder) bag.getBagValue());
                        certIds.add(localKeyId(bag));
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("PKCS#12 를 읽을 수 없습니다.", e);
        }
    }

    private static ASN1Encodable localKeyId(PKCS12SafeBag bag)
    {
        if (bag.getAttributes() != null)
            for (org.bouncycastle.asn1.pkcs.Attribute a : bag.getAttributes())
                if (PKCSObjectIdentifiers.pkcs_9_at_localKeyId.equals(a.getAttrType()))
                    return a.getAttrValues().getObjectAt(0);
        return null;
    }

    /** The index-th key as an encrypted PKCS#8 key file (still under the same password). */
    public byte[] getPrivateKeyBytes(int index, String password) throws SGCryptoException
    {
        if (index < 0 || index >= keys.size())
            throw new SGCryptoException("PKCS#12 에 " + index + "번 개인키가 없습니다.", null);
        try
        {
            byte[] encoded = keys.get(index).getEncoded();
            SGKeyFactory.decrypt(encoded, password);
            return encoded;
        }
        catch (SGCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SGCryptoException("개인키를 읽을 수 없습니다.", e);
        }
    }

    /** The certificate of the index-th key. */
    public SGCertificate getCertificate(int index) throws SGCertificateException, SGPKCS12Exception
    {
        if (index < 0 || index >= keys.size())
            throw new SGPKCS12Exception("PKCS#12 에 " + index + "번 인증서가 없습니다.");
        for (int i = 0; i < certs.size(); i++)
        {
            if (keyIds.get(index) != null && keyIds.get(index).equals(certIds.get(i)))
            {
                try
                {
                    return SGCertificateFactory.getInstance().generateCertificate(certs.get(i).getEncoded());
                }
                catch (IOException e)
                {
                    throw new SGCertificateException("인증서를 해석할 수 없습니다.", e);
                }
            }
        }
        throw new SGPKCS12Exception("PKCS#12 에 " + index + "번 개인키의 인증서가 없습니다.");
    }

    /** The CA certificates (those of no key) as a DER SEQUENCE OF Certificate. */
    public byte[] getCaPubs() throws SGCertificateException
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < certs.size(); i++)
            if (certIds.get(i) == null || !keyIds.contains(certIds.get(i)))
                v.add(certs.get(i).toASN1Structure());
        if (v.size() == 0)
            throw new SGCertificateException("PKCS#12 에 CA 인증서가 없습니다.", null);
        try
        {
            return new DERSequence(v).getEncoded();
        }
        catch (IOException e)
        {
            throw new SGCertificateException("CA 인증서를 만들 수 없습니다.", e);
        }
    }
}
