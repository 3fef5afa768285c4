/*
 * Pending and rejected candidate counts, and whether all were approved.
 */
package com.sellatix.cadastral.repository;

record ReviewCounts(int pending, int rejected, boolean allApproved) {}
