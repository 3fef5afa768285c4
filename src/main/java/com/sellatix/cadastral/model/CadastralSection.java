/*
 * Immutable row pairing a commune code and section with its parcel count.
 */
package com.sellatix.cadastral.model;

public record CadastralSection(String communeCode, String section, long parcelCount) {
}
