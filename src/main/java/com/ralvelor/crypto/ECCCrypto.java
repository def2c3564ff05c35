package com.ralvelor.crypto;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.exception.NXPCryptoException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import org.bouncycastle.crypto.agreement.kdf.ECDHKEKGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * This class represents the Elliptic curve cryptography algorithm. By Default, the
 * curve parameters are set in the constructor
 */
public class ECCCrypto extends Crypto {

    private ECCurve curve;
    private ECParameterSpec ecParamSpec;
    private ECKeyPairGenerator ecKeyPairGen;
    private ECDomainParameters domainParams;
    private String SHA256 = "SHA-256";
    /**
     * These three fields hold the last pair made by generateEphemeralKeyPair and stay null until
     * it is called.
     */
    private byte[] publicKeyX;
    private byte[] publicKeyY;
    private byte[] privateKey;

    private X9IntegerConverter converter;

    private String p_ecCurveParam;
    private String a_ecCurveParam;
    private String b_ecCurveParam;
    private String g_ecCurveParam;
    private String n_ecCurveParam;

    /**
     * Constructor used to initialise the curve parameters with default values.
     */
    public ECCCrypto() {
        // The generator point is in uncompressed form, "04" followed by X then Y. The 32-byte
        // lengths checked elsewhere in this class match these 256-bit values.
        p_ecCurveParam = "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff";
        a_ecCurveParam = "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc";
        b_ecCurveParam = "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b";
        g_ecCurveParam = "046b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c2964fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5";
        n_ecCurveParam = "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551";

        initialize();
    }

    /**
     * Constructor used to initialise the curve parameters with the given values.
     * @param pECCurveParam prime p of the field, as hex
     * @param aECCurveParam curve coefficient a, as hex
     * @param bECCurveParam curve coefficient b, as hex
     * @param gECCurveParam encoded base point G, as hex
     * @param nECCurveParam order n of the base point, as hex
     */
    public ECCCrypto(String pECCurveParam, String aECCurveParam,
            String bECCurveParam, String gECCurveParam, String nECCurveParam) {
        p_ecCurveParam = pECCurveParam;
        a_ecCurveParam = aECCurveParam;
        b_ecCurveParam = bECCurveParam;
        g_ecCurveParam = gECCurveParam;
        n_ecCurveParam = nECCurveParam;

        initialize();
    }

    private void initialize() {
        curve = new ECCurve.Fp(new BigInteger(p_ecCurveParam, 16), new BigInteger(a_ecCurveParam, 16), new BigInteger(b_ecCurveParam, 16));
        // The same curve feeds both APIs: ecParamSpec is for the JCA key generator, and
        // domainParams is for the lightweight agreement and signer classes.
        ecParamSpec = new ECParameterSpec(curve, curve.decodePoint(Hex.decode(g_ecCurveParam)), new BigInteger(n_ecCurveParam, 16));
        domainParams = new ECDomainParameters(curve, curve.decodePoint(Hex.decode(g_ecCurveParam)), new BigInteger(n_ecCurveParam, 16));

        ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(domainParams, new SecureRandom());
        ecKeyPairGen = new ECKeyPairGenerator();
        ecKeyPairGen.init(keyGenParams);

        // Pads integers to a fixed length, keeping leading zeros that BigInteger.toByteArray
        // drops.
        converter = new X9IntegerConverter();
    }

    /**
     * Generates an Ephemeral EC Key pair. The key pair will be initialized
     * publicKeyX, publicKeyY and privateKey fields of this class.
     * @throws NXPCryptoException NXPCryptoException
     */
    public void generateEphemeralKeyPair() throws NXPCryptoException {
        boolean validLength = false;
        int counter = 100;
        KeyPairGenerator g = null;

        try {
            g = KeyPairGenerator.getInstance("EC", "BC");
            try {
                g.initialize(ecParamSpec, new SecureRandom());
                // retry until all key components encode to exactly 32 bytes
                while (!validLength && counter > 0) {

                    KeyPair pair = g.genKeyPair();

                    BCECPrivateKey privatkey = (BCECPrivateKey) pair.getPrivate();
                    BCECPublicKey publickey = (BCECPublicKey) pair.getPublic();

                    privateKey = privatkey.getS().toByteArray();
                    publicKeyX = publickey.getQ().getX().toBigInteger().toByteArray();
                    publicKeyY = publickey.getQ().getY().toBigInteger().toByteArray();

                    if (publicKeyX.length == 32 && publicKeyY.length == 32 && privateKey.length == 32) {
                        validLength = true;
                    }
                    counter--;
                }

                if (!validLength) {
                    throw new NXPCryptoException("Failed to generate Ephemeral Key Pair.");
                }

            } catch (Exception e) {
                // Both catch blocks wrap with the original message, so the "Failed to generate"
                // text survives rewrapping.
                throw new NXPCryptoException(e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new NXPCryptoException(e.getMessage(), e);
        }
    }

    /**
     * This method computes the diffie-hellman key agreement to generate the shared secret S
     *
     * @param publicKeyX public key X coordinate
     * @param publicKeyY public key Y coordinate
     * @param privateKey private key
     * @return Shared secret.
     */
    public byte[] calcSharedsecret(byte[] publicKeyX, byte[] publicKeyY, byte[] privateKey) {
        // Initialize the Diffie-Hellman param
        ECDHCBasicAgreement keyAgreement = new ECDHCBasicAgreement();

        // A radix-16 BigInteger is never negative, so the key bytes are read as an unsigned
        // big-endian number.
        BigInteger priv = new BigInteger(HexUtil.byteArrayToHexString(privateKey), 16);
        ECPrivateKeyParameters privateKeyParams = new ECPrivateKeyParameters(priv, domainParams);
        keyAgreement.init(privateKeyParams);
        ECPoint epb = domainParams.getCurve().createPoint(
                new BigInteger(HexUtil.byteArrayToHexString(publicKeyX), 16),
                new BigInteger(HexUtil.byteArrayToHexString(publicKeyY), 16), false);
        ECPublicKeyParameters publicKeyParams = new ECPublicKeyParameters(epb, domainParams);

        BigInteger sharedSecret = keyAgreement.calculateAgreement(publicKeyParams);

        // The result is always padded to the field length, which is 32 bytes for the default
        // curve, even when the secret has leading zero bytes.
        return converter.integerToBytes(sharedSecret, converter.getByteLength(curve));
    }


    /**
     * Performs the key derivation from the shared secret(S) to four 16-byte keys.
     *
     * @param input the shared secret used as input to the key derivation
     * @return An array consisting of 4 derived keys
     */
    public byte[][] generateKeyset(byte[] input) {
        byte[][] keyset = new byte[4][16];

        // The algorithm identifier and the 128-bit key size are fed into the derivation, so
        // changing either one changes all four keys.
        DHKDFParameters kdfParams = new DHKDFParameters(X9ObjectIdentifiers.x9_63_scheme, 128, input, null);

        ECDHKEKGenerator keyGen = new ECDHKEKGenerator(new SHA256Digest());
        keyGen.init(kdfParams);
        // one derivation for all four keys, so that each key takes the next 16 bytes
        byte[] keyData = new byte[64];
        keyGen.generateBytes(keyData, 0, 64);
        for (int i = 0; i < 4; i++) {
            // Key i takes bytes 16*i to 16*i+15. For example, key 2 is bytes 32 to 47.
            System.arraycopy(keyData, 16 * i, keyset[i], 0, 16);
        }

        return keyset;
    }

    /**
     * This method generates Elliptic Curve Digital signature algorithm signature specified by the ANS X9.62
     * using the SHA-256 hash algorithm.
     *
     * @param privateKey private key used for signing
     * @param input      for which the signature is to be generated.
     * @return the 64-byte signature, R followed by S
     * @throws NXPCryptoException in an Exception ECDSA signature generation.
     */
    public byte[] genSign(byte[] privateKey, byte[] input) throws NXPCryptoException {

        BigInteger priv = new BigInteger(HexUtil.byteArrayToHexString(privateKey), 16);

        ECPrivateKeyParameters privateKeyParams = new ECPrivateKeyParameters(priv, domainParams);
        ParametersWithRandom param = new ParametersWithRandom(privateKeyParams, new SecureRandom());
        //intialise ECDSA
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, param);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(SHA256);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(input, 0, input.length);
        byte[] hash = md.digest();

        BigInteger[] signature = null;

        boolean validLength = false;
        int counter = 100;
        // The same signed-length test as key generation. Each generateSignature call draws a new
        // random k, so a retry gives a different r and s.
        while (!validLength && counter > 0) {
            signature = signer.generateSignature(hash);
            byte[] rsignature = signature[0].toByteArray();
            byte[] ssignature = signature[1].toByteArray();

            if (rsignature.length == 32 && ssignature.length == 32) {
                validLength = true;
            }
            counter--;
        }

        if (!validLength) {
            throw new NXPCryptoException("Failed to generate signature.");
        }

        // Both halves are written at a fixed 32 bytes, so the layout below never shifts.
        byte[] rSign = converter.integerToBytes(signature[0], 32);
        byte[] sSign = converter.integerToBytes(signature[1], 32);

        //concatenate R and S arrays.
        byte[] signPair = new byte[64];
        System.arraycopy(rSign, 0, signPair, 0, 32);
        System.arraycopy(sSign, 0, signPair, 32, 32);

        return signPair;
    }

    /**
     * This method verifies the Elliptic Curve Digital signature algorithm signature specified by the ANS X9.62
     * using the SHA-256 hash algorithm.
     *
     * @param publicKeyX  public key X coordinate
     * @param publicKeyY  public key Y coordinate
     * @param signatureR  R part of the signature
     * @param signatureS  S part of the signature
     * @param input       for which the signature is to be verified.
     * @return true if the signature is verifed successfully, otherwise false
     */
    public boolean verifySignature(byte[] publicKeyX, byte[] publicKeyY, byte[] signatureR, byte[] signatureS, byte[] input) throws NXPCryptoException {
        // The key is rebuilt as an uncompressed point, "04" followed by X and Y. X and Y must each
        // be exactly the field length, 32 bytes for the default curve, or decodePoint rejects the
        // encoding.
        ECPublicKeyParameters ecPubKey = new ECPublicKeyParameters(
                curve.decodePoint(Hex.decode("04" + HexUtil.byteArrayToHexString(publicKeyX) + HexUtil.byteArrayToHexString(publicKeyY))), domainParams);

        ECDSASigner signer = new ECDSASigner();
        signer.init(false, ecPubKey);
        // Parsed as unsigned hex, so R and S with their top bit set stay positive.
        BigInteger r = new BigInteger(HexUtil.byteArrayToHexString(signatureR), 16);
        BigInteger s = new BigInteger(HexUtil.byteArrayToHexString(signatureS), 16);
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(SHA256);
        } catch (NoSuchAlgorithmException e) {
            throw new NXPCryptoException(e.getMessage(), e);
        }
        md.update(input, 0, input.length);

        byte[] hash = md.digest();
        // A signature that does not match returns false rather than throwing.
        return signer.verifySignature(hash, r, s);
    }

    /**
     * @return the publicKeyX
     * @throws NXPCryptoException NXPCryptoException
     */
    public byte[] getECCPublicKeyX() throws NXPCryptoException {
        // Returns the stored array itself, so a caller that changes it also changes this object's
        // key.
        if (publicKeyX == null) {
            throw new NXPCryptoException("ECC public Key not generated");
        }

        return publicKeyX;
    }

    /**
     * @return the publicKeyY
     * @throws NXPCryptoException NXPCryptoException
     */
    public byte[] getECCPublicKeyY() throws NXPCryptoException {
        if (publicKeyY == null) {
            throw new NXPCryptoException("ECC public Key not generated");
        }

        return publicKeyY;
    }

    /**
     * @return the privateKey
     * @throws NXPCryptoException NXPCryptoException
     */
    public byte[] getECCPrivateKey() throws NXPCryptoException {
        if (privateKey == null) {
            throw new NXPCryptoException("ECC private Key not generated");
        }

        return privateKey;
    }
}
