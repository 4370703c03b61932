/*
 * Stand-in for com.sg.openews.api.key.SGKeyFactory of the certificate crypto SDK: opens a
 * password-encrypted PKCS#8 key file (signPri.key / kmPri.key). A wrong password throws.
 */
package com.sg.openews.api.key;

import com.sg.openews.api.SGAPI;
import com.sg.openews.api.exception.SGCryptoException;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class SGKeyFactory
{
    /** KISA identifyData randomNum: the random value that goes with the key for identity checks. */
    public static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    private static final SGKeyFactory instance = new SGKeyFactory();

    public static SGKeyFactory getInstance()
    {
        return instance;
    }

    /**
     * @param type      key kind (0 = signing key); the stand-in reads every kind alike
     * @param encrypted DER EncryptedPrivateKeyInfo
     * @param password  the certificate password
     */
    public SGPrivateKey generatePrivate(int type, byte[] encrypted, String password) throws SGCryptoException
    {
        PrivateKeyInfo info = decrypt(encrypted, password);
        try
        {
            byte[] random = null;
            ASN1Set attributes = info.getAttributes();
            if (attributes != null)
            {
                for (ASN1Encodable a : attributes.toArray())
                {
                    Attribute attribute = Attribute.getInstance(a);
                    if (RANDOM_NUM.equals(attribute.getAttrType()))
                        random = DERBitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
            PrivateKeyInfo bare = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey());
            KeyFactory kf = KeyFactory.getInstance(info.getPrivateKeyAlgorithm().getAlgorithm().getId(), SGAPI.provider());
            return new SGPrivateKey(kf.generatePrivate(new PKCS8EncodedKeySpec(bare.getEncoded())), random);
        }
        catch (Exception e)
        {
            throw new SGCryptoException("개인키를 읽을 수 없습니다.", e);
        }
    }

    /** Decrypts an EncryptedPrivateKeyInfo; a wrong password throws. */
    public static PrivateKeyInfo decrypt(byte[] encrypted, String password) throws SGCryptoException
    {
        try
        {
            return new PKCS8EncryptedPrivateKeyInfo(encrypted).decryptPrivateKeyInfo(
                    new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(SGAPI.provider()).build(password.toCharArray()));
        }
        catch (Exception e)
        {
            throw new SGCryptoException("개인키 복호화에 실패하였습니다. (비밀번호 오류)", e);
        }
    }
}
