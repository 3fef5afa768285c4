/*
 * Authenticates each request at most once from a Bearer token in the Authorization header. The
 * token text goes to JwtService.verify, and a verified token becomes an authenticated principal
 * whose authorities are its roles prefixed with "ROLE_". For example, role ADMIN becomes authority
 * ROLE_ADMIN.
 */
package com.sellatix.cadastral.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request from its {@code Authorization: Bearer} token. No token, or one that
 * fails verification, leaves the security context empty.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {
    private static final String BEARER = "Bearer ";
    private final JwtService jwtService;

    public JwtAuthenticationFilter(JwtService jwtService) {
        this.jwtService = jwtService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix match is case-sensitive and needs the space, so "bearer abc" or a bare
        // "Bearer" sets nothing.
        if (header != null && header.startsWith(BEARER)) {
            // Surrounding spaces after the prefix are trimmed, so "Bearer  abc " verifies "abc".
            jwtService.verify(header.substring(BEARER.length()).trim()).ifPresent(token ->
                    SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                            token.username(), null,
                            token.roles().stream().map(role -> new SimpleGrantedAuthority("ROLE_" + role)).toList())));
        }
        // Reached whether or not a token was accepted, so refusing unauthenticated requests is
        // left to later authorization.
        chain.doFilter(request, response);
    }
}
