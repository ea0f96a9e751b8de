/*
 * Reports the soon expiring certificates of a Manage provider: each metaDataFields key starting with
 * certData holds a base64 DER X.509 certificate.
 */
package access.audit;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class CertificateExpiry {

    // A certificate whose notAfter lies before now plus this window expires soon.
    public static final Duration EXPIRY_WINDOW = Duration.ofDays(30);

    // The notAfter moments, earliest first, of the certificates expiring within the window, the
    // expired ones included.
    @SuppressWarnings("unchecked")
    public static List<Instant> expiringSoon(Map<String, Object> provider, Instant now) {
        Map<String, Object> metaDataFields = (Map<String, Object>) provider.getOrDefault("metaDataFields", Map.of());
        Instant limit = now.plus(EXPIRY_WINDOW);
        return metaDataFields.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("certData"))
                .map(entry -> notAfter((String) entry.getValue()))
                .filter(notAfter -> notAfter.isBefore(limit))
                .sorted()
                .toList();
    }

    private static Instant notAfter(String certData) {
        try {
            // The MIME decoder skips the line breaks that metadata often puts in certificates.
            byte[] der = Base64.getMimeDecoder().decode(certData);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            return certificate.getNotAfter().toInstant();
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Unreadable certificate", e);
        }
    }
}
