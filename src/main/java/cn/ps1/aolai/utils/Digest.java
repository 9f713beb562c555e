/*
 * Decrypts hex-encoded ciphertext with the BouncyCastle SM2 and SM4 engines and returns the
 * plaintext as UTF-8 text. Each method builds its engine per call and turns any failure into null,
 * whether the hex is bad or the key, padding or ciphertext order is wrong. Callers therefore check
 * for null rather than catch an exception.
 */
package cn.ps1.aolai.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 and SM4 decryption of hex text.
 */
public class Digest {

    private Digest() {
    }

    /** SM2 on sm2p256v1, ciphertext in C1C3C2 order; null when it can't be decrypted. */
    public static String sm2Decrypt(String cipherHex, String priKeyHex) {
        try {
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN());
            // The component order must match the encrypting side; a ciphertext in another order
            // fails here and gives null.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // false selects decryption, and the key's hex is read as a positive big integer on the
            // curve's domain.
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(priKeyHex, 16), domain));
            byte[] data = Hex.decode(cipherHex);
            return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** SM4 ECB with PKCS#7 padding and a 32 hex digit key; null when it can't be decrypted. */
    public static String sm4Decrypt(String cipherHex, String keyHex) {
        try {
            // The SM4 engine is used directly, with no chaining mode, which is ECB, and doFinal
            // strips the PKCS#7 padding.
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
            cipher.init(false, new KeyParameter(Hex.decode(keyHex)));
            byte[] data = Hex.decode(cipherHex);
            // getOutputSize is an upper bound that still counts padding, so only the len bytes
            // counted below are decoded.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            len += cipher.doFinal(out, len);
            return new String(out, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
