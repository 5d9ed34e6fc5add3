/*
 * verifyPurchase decodes the Base64 key into an RSA public key, then checks the Base64 signature
 * against the UTF-8 bytes of the signed data. Key errors surface as IOException; signature errors
 * surface as false.
 */
package billing

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that purchase data was signed by Play with the app's key (SHA1withRSA).
 */
object SignatureVerifier {
    /**
     * True only when signature is a valid signature of signedData for the Base64 X.509 RSA public
     * key. A key that can't be read throws IOException; an unreadable signature gives false.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty data or an empty signature gives false before the key is read, so those inputs
        // never throw, even with a bad key.
        if (signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        val key = try {
            // Bad Base64 throws IllegalArgumentException; a bad key spec throws a
            // GeneralSecurityException. Both are rethrown as IOException.
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key: $e")
        } catch (e: GeneralSecurityException) {
            throw IOException("Invalid key: $e")
        }
        return try {
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // Kotlin's toByteArray encodes as UTF-8.
            verifier.update(signedData.toByteArray())
            // A signature that isn't valid Base64 throws IllegalArgumentException, caught below as
            // false.
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
