/*
 * Turns exceptions thrown by web controllers into JSON error bodies with one shared shape: error
 * code, message, numeric status, ISO-8601 timestamp and the current correlation ID. The three
 * not-found handlers and the invalid-argument handler fix their status through the annotation and
 * build the body in error. Permit collection failures carry their own status, code and extra
 * attributes, so that handler builds a response entity directly.
 */
package com.sellatix.cadastral.config;

import com.sellatix.cadastral.exception.ParcelNotFoundException;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.exception.PermitNotFoundException;
import com.sellatix.cadastral.service.AdministrativeAreaService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Applies to every controller, and the value each handler returns is written as the response body.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(PermitNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public Map<String, Object> permitNotFound(PermitNotFoundException exception) {
        return error("PERMIT_NOT_FOUND", exception.getMessage(), 404);
    }

    @ExceptionHandler(ParcelNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public Map<String, Object> notFound(ParcelNotFoundException exception) {
        return error("PARCEL_NOT_FOUND", exception.getMessage(), 404);
    }

    @ExceptionHandler(AdministrativeAreaService.AreaNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public Map<String, Object> areaNotFound(AdministrativeAreaService.AreaNotFoundException exception) {
        return error("AREA_NOT_FOUND", exception.getMessage(), 404);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Map<String, Object> badRequest(IllegalArgumentException exception) {
        // Map.of rejects null values, so an exception without a message gets a fixed text instead.
        String message = exception.getMessage() == null ? "Invalid request" : exception.getMessage();
        return error("INVALID_REQUEST", message, 400);
    }

    /**
     * There is no fixed status annotation here: the HTTP status comes from the exception, so one
     * handler covers every collection failure status.
     */
    @ExceptionHandler(PermitCollectionException.class)
    public ResponseEntity<Map<String, Object>> collectionError(PermitCollectionException exception) {
        int status = exception.status().value();
        // LinkedHashMap keeps the fields in insertion order and, unlike Map.of, accepts the
        // attributes added after the base fields.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", exception.code());
        body.put("message", exception.getMessage());
        body.put("statusCode", status);
        body.put("timestamp", Instant.now().toString());
        body.put("correlationId", CorrelationIdHolder.current());
        // These are added last, so an attribute whose key matches a base field, such as message,
        // replaces that field.
        body.putAll(exception.safeAttributes());
        return ResponseEntity.status(exception.status()).body(body);
    }

    private Map<String, Object> error(String code, String message, int status) {
        // Map.of yields an immutable map with no fixed iteration order for the fields.
        return Map.of(
                "error", code,
                "message", message,
                "statusCode", status,
                "timestamp", Instant.now().toString(),
                "correlationId", CorrelationIdHolder.current()
        );
    }
}
