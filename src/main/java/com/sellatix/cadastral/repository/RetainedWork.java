package com.sellatix.cadastral.repository;

/**
 * versionId is boxed and may be null; the other numeric fields always hold a value.
 */
record RetainedWork(long id, String key, String uploadKey, Long versionId, boolean available) {
}
