/*
 * Levels of the geographic hierarchy, listed from country down to cadastral section.
 */
package com.sellatix.cadastral.model;

public enum GeographicLevel {
    FRANCE,
    REGION,
    DEPARTMENT,
    COMMUNE,
    SECTION
}
