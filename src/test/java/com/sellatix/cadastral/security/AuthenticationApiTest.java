package com.sellatix.cadastral.security;

import static org.assertj.core.api.Assertions.assertThat;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sellatix.cadastral.ApiTestSupport;
import com.sellatix.cadastral.api.AuthController;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

class AuthenticationApiTest extends ApiTestSupport {

    @Test
    void loginGivesBearerTokensAndRejectsAWrongPassword() throws Exception {
        JsonNode admin = body(send("POST", "/v1/auth/login", null, "{\"username\":\"admin\",\"password\":\"admin\"}"));
        assertThat(admin.path("tokenType").asString()).isEqualTo("Bearer");
        assertThat(admin.path("expiresInSeconds").asLong()).isEqualTo(3600);
        assertThat(admin.path("accessToken").asString()).isNotBlank();

        HttpResponse<String> wrong = send("POST", "/v1/auth/login", null, "{\"username\":\"admin\",\"password\":\"nope\"}");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(body(wrong).path("status").asInt()).isEqualTo(401);
    }

    @Test
    void accountsWithoutAConfiguredHashCannotSignIn(@Autowired JwtService jwtService) {
        AuthController unconfigured = new AuthController(jwtService, "demo", "", "admin", "");
        assertThatThrownBy(() -> unconfigured.login(new AuthController.LoginRequest("admin", "admin")))
                .hasMessageContaining("Invalid credentials");
        assertThatThrownBy(() -> unconfigured.login(new AuthController.LoginRequest("demo", "demo")))
                .hasMessageContaining("Invalid credentials");
    }

    @Test
    void roleRulesFollowTheToken() throws Exception {
        String adminPath = "/v1/admin/parcels/import/999999999";
        assertThat(get("/v1/parcels/import-jobs/999999999", null).statusCode()).isEqualTo(401);
        assertThat(get("/v1/parcels/import-jobs/999999999", viewerToken + "x").statusCode()).isEqualTo(401);
        assertThat(get(adminPath, viewerToken).statusCode()).isEqualTo(403);
        // An unknown job is a 400 from the controller, so the request got past the role rules.
        assertThat(get(adminPath, adminToken).statusCode()).isEqualTo(400);
        assertThat(get("/v1/parcels/import-jobs/999999999", viewerToken).statusCode()).isEqualTo(400);
    }

    @Test
    void healthIsOpenAndShowsTheStatusOnly() throws Exception {
        HttpResponse<String> health = get("/v1/health", null);
        assertThat(health.statusCode()).isEqualTo(200);
        assertThat(health.body()).isEqualTo("{\"status\":\"UP\"}");
    }

    @Test
    void prometheusIsOpen() throws Exception {
        HttpResponse<String> metrics = get("/actuator/prometheus", null);
        assertThat(metrics.statusCode()).isEqualTo(200);
        assertThat(metrics.body()).contains("jvm_memory_used_bytes");
    }

    @Test
    void responsesCarryTheCorrelationIdAndErrorBodiesShowIt() throws Exception {
        HttpResponse<String> error = get("/v1/parcels/import-jobs/999999999", viewerToken);
        String id = error.headers().firstValue("X-Correlation-Id").orElseThrow();
        assertThat(body(error).path("correlationId").asString()).isEqualTo(id);
        assertThat(body(error).path("error").asString()).isEqualTo("INVALID_REQUEST");

        HttpResponse<String> unauthorized = get("/v1/parcels/import-jobs/1", null);
        assertThat(unauthorized.headers().firstValue("X-Correlation-Id")).isPresent();
    }
}
