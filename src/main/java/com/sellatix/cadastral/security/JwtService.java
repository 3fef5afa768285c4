/*
 * Issues and checks HMAC-SHA256 tokens signed with one configured secret. issue builds subject,
 * issuer, issue time, an expiry one LIFETIME later and the roles, then signs and serialises.
 * verify parses, checks the header algorithm and signature, then expiry, issuer and subject.
 * Tokens only verify where the same secret and issuer are configured.
 */
package com.sellatix.cadastral.security;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Issues and verifies HS256 access tokens that carry the user name and roles. */
@Service
public class JwtService {
    /**
     * 3600 seconds, so a token issued at 10:00 stops verifying at 11:00.
     */
    static final Duration LIFETIME = Duration.ofSeconds(3600);
    private static final String ROLES_CLAIM = "roles";

    private final byte[] secret;
    private final String issuer;

    public JwtService(@Value("${security.jwt.secret}") String secret,
                      @Value("${security.jwt.issuer:cadastral-map}") String issuer) {
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters, so sixteen two-byte characters pass. 32
        // bytes is the 256-bit minimum that HS256 keys need.
        if (this.secret.length < 32) {
            throw new IllegalStateException("security.jwt.secret must be at least 32 bytes");
        }
        this.issuer = issuer;
    }

    public String issue(String username, List<String> roles) {
        Instant now = Instant.now();
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(username)
                .issuer(issuer)
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plus(LIFETIME)))
                .claim(ROLES_CLAIM, List.copyOf(roles))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        try {
            jwt.sign(new MACSigner(secret));
        } catch (JOSEException exception) {
            throw new IllegalStateException("Cannot sign token", exception);
        }
        return jwt.serialize();
    }

    /** The token's subject and roles, or empty when its signature, issuer or expiry fails. */
    public Optional<VerifiedToken> verify(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            // The header algorithm is checked before the signature, so a token declaring any other
            // algorithm is rejected even if its MAC would verify.
            if (!JWSAlgorithm.HS256.equals(jwt.getHeader().getAlgorithm()) || !jwt.verify(new MACVerifier(secret))) {
                return Optional.empty();
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            Date expiry = claims.getExpirationTime();
            // The expiry must be strictly after now: a token expiring this instant is rejected, as
            // is one with no expiry. A null subject is rejected because the filter uses it as the
            // user name.
            if (expiry == null || !expiry.toInstant().isAfter(Instant.now()) || !issuer.equals(claims.getIssuer())
                    || claims.getSubject() == null) {
                return Optional.empty();
            }
            // A roles claim that is not a list of strings throws ParseException and makes the
            // result empty. A missing claim gives no roles.
            List<String> roles = claims.getStringListClaim(ROLES_CLAIM);
            return Optional.of(new VerifiedToken(claims.getSubject(), roles == null ? List.of() : roles));
        } catch (ParseException | JOSEException exception) {
            return Optional.empty();
        }
    }

    public record VerifiedToken(String username, List<String> roles) {
    }
}
