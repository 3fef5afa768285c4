/*
 * Immutable pairing of a commune code with its display name.
 */
package com.sellatix.cadastral.model;

public record CommuneSummary(String code, String name) {
}
