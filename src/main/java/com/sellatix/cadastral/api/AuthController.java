/*
 * Exchanges a username and password for a bearer token for one of two configured accounts, each
 * checked against a BCrypt hash taken from configuration. The admin account is tried first and
 * receives both the admin and viewer roles, the other account receives only the viewer role, and
 * anything else is rejected with 401.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.security.JwtService;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/auth")
public class AuthController {
    private final JwtService jwtService;
    private final String demoUsername;
    private final String demoPasswordHash;
    private final String demoAdminUsername;
    private final String demoAdminPasswordHash;
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    public AuthController(JwtService jwtService,
                          @Value("${security.demo-user.username:demo}") String demoUsername,
                          @Value("${security.demo-user.password-hash:}") String demoPasswordHash,
                          @Value("${security.demo-admin-user.username:admin}") String demoAdminUsername,
                          @Value("${security.demo-admin-user.password-hash:}") String demoAdminPasswordHash) {
        this.jwtService = jwtService;
        this.demoUsername = demoUsername;
        // A blank hash matches no password, so an account without a configured hash cannot sign in.
        this.demoPasswordHash = demoPasswordHash;
        this.demoAdminUsername = demoAdminUsername;
        this.demoAdminPasswordHash = demoAdminPasswordHash;
    }

    @PostMapping("/login")
    public LoginResponse login(@RequestBody LoginRequest request) {
        // The admin branch is tested first, so if both usernames were configured the same, a
        // password matching the admin hash yields the admin roles; equals is called on the
        // configured name, so a null username in the request simply fails to match.
        if (demoAdminUsername.equals(request.username()) && passwordEncoder.matches(request.password(), demoAdminPasswordHash)) {
            String token = jwtService.issue(request.username(), List.of("PERMIT_ADMIN", "PERMIT_VIEWER"));
            // The reported expiry is a fixed 3600 seconds set here, not read from the token that
            // was just issued.
            return new LoginResponse(token, "Bearer", 3600L);
        }
        if (demoUsername.equals(request.username()) && passwordEncoder.matches(request.password(), demoPasswordHash)) {
            String token = jwtService.issue(request.username(), List.of("PERMIT_VIEWER"));
            return new LoginResponse(token, "Bearer", 3600L);
        }
        // Unknown user and wrong password give the same response, so the caller cannot tell which
        // one failed.
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid credentials");
    }

    public record LoginRequest(String username, String password) {
    }

    public record LoginResponse(String accessToken, String tokenType, long expiresInSeconds) {
    }
}
