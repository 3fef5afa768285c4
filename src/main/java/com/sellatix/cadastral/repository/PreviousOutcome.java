/*
 * Stage and reason code of an earlier terminal work item.
 */
package com.sellatix.cadastral.repository;

record PreviousOutcome(String stage, String reason) {}
