/*
 * Builds the single stateless HTTP security filter chain. A JWT filter built from the injected
 * JwtService runs ahead of the username/password filter, and ordered path rules then grant access
 * by role. Sessions, CSRF, HTTP Basic, form login and anonymous authentication are all switched
 * off. An unauthenticated request to a protected path gets a bare 401 status.
 */
package com.sellatix.cadastral.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtService jwtService) throws Exception {
        return http
            .csrf(AbstractHttpConfigurer::disable)
            .cors(Customizer.withDefaults())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .anonymous(AbstractHttpConfigurer::disable)
            .authorizeHttpRequests(auth -> auth
                .requestMatchers(HttpMethod.OPTIONS, "/**").permitAll()
                .requestMatchers("/v1/health").permitAll()
                .requestMatchers("/v1/auth/login").permitAll()
                .requestMatchers("/actuator/prometheus").permitAll()
                .requestMatchers("/error").permitAll()
                .requestMatchers("/v1/admin/**").hasRole("PERMIT_ADMIN")
                .requestMatchers("/v1/**").hasAnyRole("PERMIT_VIEWER", "PERMIT_ADMIN")
                .requestMatchers("/v2/admin/**").hasRole("PERMIT_ADMIN")
                .requestMatchers("/v2/**").hasAnyRole("PERMIT_VIEWER", "PERMIT_ADMIN")
                .anyRequest().denyAll())
            .exceptionHandling(handling -> handling
                .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
            .addFilterBefore(new JwtAuthenticationFilter(jwtService),
                UsernamePasswordAuthenticationFilter.class)
            .httpBasic(AbstractHttpConfigurer::disable)
            .formLogin(AbstractHttpConfigurer::disable)
            .build();
    }
}
