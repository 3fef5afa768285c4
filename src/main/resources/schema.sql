-- Schema for PostgreSQL 15 + PostGIS, applied by Spring's SQL init at every start, so every
-- statement must be safe to run again. The postgis extension is created by scripts/setup-db.sh.

-- Parcels, ownership, imports and audit

CREATE TABLE IF NOT EXISTS parcels (
    id                    BIGSERIAL PRIMARY KEY,
    cadastral_reference   TEXT NOT NULL,
    geometry              geometry(Geometry, 4326) NOT NULL,
    area_sqm              DOUBLE PRECISION NOT NULL,
    centroid_lat          DOUBLE PRECISION,
    centroid_lon          DOUBLE PRECISION,
    owner_name            TEXT,
    zone_code             TEXT,
    cadastral_update_date DATE,
    last_synced_at        TIMESTAMPTZ,
    commune_code          VARCHAR(5),
    feuille               INTEGER,
    section               TEXT,
    numero                INTEGER,
    source_system         TEXT,
    sync_status           TEXT,
    geometry_source       TEXT,
    data_freshness_status TEXT NOT NULL DEFAULT 'UNKNOWN',
    created_at            TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at            TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    -- Etalab rows carry no feuille: NULLS NOT DISTINCT lets a re-import hit ON CONFLICT.
    CONSTRAINT parcels_cadastral_key UNIQUE NULLS NOT DISTINCT (commune_code, feuille, section, numero)
);
CREATE INDEX IF NOT EXISTS parcels_geometry_gix ON parcels USING GIST (geometry);
CREATE INDEX IF NOT EXISTS parcels_geography_gix ON parcels USING GIST (geography(geometry));
CREATE INDEX IF NOT EXISTS parcels_reference_lower_idx ON parcels (LOWER(cadastral_reference) text_pattern_ops);
CREATE INDEX IF NOT EXISTS parcels_reference_idx ON parcels (cadastral_reference);

CREATE TABLE IF NOT EXISTS parcel_import_jobs (
    id                      BIGSERIAL PRIMARY KEY,
    source_system           TEXT NOT NULL,
    scope                   TEXT NOT NULL DEFAULT '',
    status                  TEXT NOT NULL,
    started_at              TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    completed_at            TIMESTAMPTZ,
    total_records_attempted INTEGER NOT NULL DEFAULT 0,
    inserted_count          INTEGER NOT NULL DEFAULT 0,
    updated_count           INTEGER NOT NULL DEFAULT 0,
    error_count             INTEGER NOT NULL DEFAULT 0,
    error_summary           TEXT
);

CREATE TABLE IF NOT EXISTS cadastral_sync_runs (
    id              BIGSERIAL PRIMARY KEY,
    started_at      TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    completed_at    TIMESTAMPTZ,
    status          TEXT NOT NULL,
    records_updated INTEGER,
    error_message   TEXT
);

CREATE TABLE IF NOT EXISTS parcel_ownership (
    parcel_id               BIGINT PRIMARY KEY REFERENCES parcels (id),
    owner_name              TEXT,
    owner_address           TEXT,
    land_use_classification TEXT,
    land_use_label          TEXT,
    last_sync_at            TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    visible_to_role         TEXT NOT NULL DEFAULT 'ADMIN',
    source_system           TEXT,
    updated_at              TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- parcel_id has no foreign key: views are audited before the parcel is looked up.
-- ip_address is TEXT because it is bound as a plain string.
CREATE TABLE IF NOT EXISTS audit_logs (
    id                 BIGSERIAL PRIMARY KEY,
    user_id            TEXT NOT NULL,
    action_type        TEXT NOT NULL,
    parcel_id          BIGINT,
    query_params       JSONB,
    result_count       INTEGER,
    correlation_id     TEXT NOT NULL,
    ip_address         TEXT,
    retention_deadline TIMESTAMPTZ,
    created_at         TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS audit_logs_retention_idx ON audit_logs (retention_deadline, id);

-- Permit sources, runs and records

-- No column may be named source_id: an unqualified source_id in a subquery on this table
-- must resolve to the outer permit_collection_sources.
CREATE TABLE IF NOT EXISTS permit_sources (
    id                   BIGSERIAL PRIMARY KEY,
    organization_name    TEXT NOT NULL,
    source_type          TEXT NOT NULL,
    endpoint_or_location TEXT NOT NULL,
    publication_policy   TEXT NOT NULL,
    source_subtype       TEXT,
    enabled              BOOLEAN NOT NULL DEFAULT TRUE,
    schedule             TEXT DEFAULT 'PT6H',
    commune_code         VARCHAR(5),
    next_sync_at         TIMESTAMPTZ,
    last_success_at      TIMESTAMPTZ,
    last_failure_at      TIMESTAMPTZ,
    health_alerted_at    TIMESTAMPTZ,
    created_at           TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at           TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS import_runs (
    id                 BIGSERIAL PRIMARY KEY,
    source_id          BIGINT NOT NULL REFERENCES permit_sources (id),
    run_type           TEXT NOT NULL,
    status             TEXT NOT NULL,
    requested_by       TEXT,
    publication_status TEXT NOT NULL DEFAULT 'NOT_PUBLISHED',
    processed_count    INTEGER NOT NULL DEFAULT 0,
    published_count    INTEGER NOT NULL DEFAULT 0,
    updated_count      INTEGER NOT NULL DEFAULT 0,
    skipped_count      INTEGER NOT NULL DEFAULT 0,
    rejected_count     INTEGER NOT NULL DEFAULT 0,
    started_at         TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    completed_at       TIMESTAMPTZ,
    error_summary      TEXT
);

-- procedure_category stays nullable: NULL marks a record only the v2 API shows.
CREATE TABLE IF NOT EXISTS permit_records (
    id                                    BIGSERIAL PRIMARY KEY,
    source_id                             BIGINT NOT NULL REFERENCES permit_sources (id),
    run_id                                BIGINT NOT NULL REFERENCES import_runs (id),
    source_record_reference               TEXT NOT NULL,
    permit_reference                      TEXT,
    canonical_reference                   TEXT,
    issuer_key                            TEXT,
    commune_code                          VARCHAR(5),
    procedure_category                    TEXT,
    procedure_category_original           TEXT,
    permit_family                         TEXT,
    issuing_organization                  TEXT,
    permit_type                           TEXT,
    status                                TEXT,
    original_status                       TEXT,
    parcel_id                             BIGINT REFERENCES parcels (id),
    parcel_reference_original             TEXT,
    applicant_name                        TEXT,
    applicant_name_retention_deadline     TIMESTAMPTZ,
    applicant_address                     TEXT,
    applicant_address_retention_deadline  TIMESTAMPTZ,
    work_description                      TEXT,
    work_description_retention_deadline   TIMESTAMPTZ,
    site_address                          TEXT,
    site_address_retention_deadline       TIMESTAMPTZ,
    deposit_date                          DATE,
    decision_date                         DATE,
    display_date                          DATE,
    published                             BOOLEAN NOT NULL DEFAULT FALSE,
    projection_revision                   BIGINT NOT NULL DEFAULT 0,
    observed_at                           TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    created_at                            TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at                            TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT permit_records_source_reference_key UNIQUE (source_id, source_record_reference)
);

CREATE TABLE IF NOT EXISTS permit_links (
    id          BIGSERIAL PRIMARY KEY,
    parcel_id   BIGINT NOT NULL REFERENCES parcels (id),
    permit_id   BIGINT NOT NULL REFERENCES permit_records (id),
    status      TEXT NOT NULL,
    permit_type TEXT,
    linked_date TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at  TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT permit_links_parcel_permit_key UNIQUE (parcel_id, permit_id)
);
CREATE INDEX IF NOT EXISTS permit_links_permit_idx ON permit_links (permit_id);

-- Permit collections

-- revision starts at 1 because every revision check rejects values below 1.
CREATE TABLE IF NOT EXISTS permit_collection_sources (
    source_id                        BIGINT PRIMARY KEY REFERENCES permit_sources (id),
    provider_kind                    TEXT NOT NULL,
    organization_slug                TEXT NOT NULL,
    theme_id                         TEXT NOT NULL,
    commune_code                     VARCHAR(5) NOT NULL,
    issuer_key                       TEXT,
    collection_enabled               BOOLEAN NOT NULL DEFAULT FALSE,
    cadence                          TEXT NOT NULL DEFAULT 'P1D',
    publication_policy               TEXT NOT NULL DEFAULT 'TRUSTED_AUTOMATIC',
    policy_acknowledged_by           TEXT,
    policy_acknowledged_at           TIMESTAMPTZ,
    policy_reference                 TEXT,
    retention_profile                TEXT,
    next_due_at                      TIMESTAMPTZ,
    next_content_verification_due_at TIMESTAMPTZ,
    remote_not_before                TIMESTAMPTZ,
    last_attempt_at                  TIMESTAMPTZ,
    last_complete_success_at         TIMESTAMPTZ,
    failure_since                    TIMESTAMPTZ,
    alerted_at                       TIMESTAMPTZ,
    recovered_at                     TIMESTAMPTZ,
    health_code                      TEXT,
    lease_generation                 BIGINT NOT NULL DEFAULT 0,
    lease_owner                      UUID,
    lease_expires_at                 TIMESTAMPTZ,
    revision                         BIGINT NOT NULL DEFAULT 1,
    updated_at                       TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- run_id is the import_runs id of the same run. retry_exception_id points at import_exceptions,
-- which is created later and refers back here, so it has no foreign key.
CREATE TABLE IF NOT EXISTS permit_collection_runs (
    run_id                         BIGINT PRIMARY KEY REFERENCES import_runs (id),
    source_id                      BIGINT NOT NULL REFERENCES permit_collection_sources (source_id),
    trigger                        TEXT NOT NULL,
    scope                          TEXT NOT NULL,
    mode                           TEXT,
    status                         TEXT NOT NULL,
    listing_state                  TEXT NOT NULL DEFAULT 'NOT_STARTED',
    lease_generation               BIGINT NOT NULL,
    heartbeat_at                   TIMESTAMPTZ,
    configuration_revision         BIGINT,
    active                         BOOLEAN NOT NULL DEFAULT TRUE,
    correlation_id                 TEXT,
    retry_of_run_id                BIGINT REFERENCES permit_collection_runs (run_id),
    retry_exception_id             BIGINT,
    qualifies_complete_success     BOOLEAN NOT NULL DEFAULT FALSE,
    manual_automatic_publication   BOOLEAN NOT NULL DEFAULT FALSE,
    reason_code                    TEXT,
    scan_manifest_hash             TEXT,
    listing_verified_at            TIMESTAMPTZ,
    observed_total                 INTEGER,
    observed_unique                INTEGER,
    page_count                     INTEGER,
    publication_date_min           DATE,
    publication_date_max           DATE,
    unknown_date_count             INTEGER NOT NULL DEFAULT 0,
    document_new_count             INTEGER NOT NULL DEFAULT 0,
    document_changed_count         INTEGER NOT NULL DEFAULT 0,
    document_unchanged_count       INTEGER NOT NULL DEFAULT 0,
    document_unsupported_count     INTEGER NOT NULL DEFAULT 0,
    document_failed_count          INTEGER NOT NULL DEFAULT 0,
    document_awaiting_review_count INTEGER NOT NULL DEFAULT 0,
    dossier_created_count          INTEGER NOT NULL DEFAULT 0,
    dossier_updated_count          INTEGER NOT NULL DEFAULT 0,
    dossier_unchanged_count        INTEGER NOT NULL DEFAULT 0,
    dossier_rejected_count         INTEGER NOT NULL DEFAULT 0,
    dossier_awaiting_review_count  INTEGER NOT NULL DEFAULT 0,
    dossier_unassociated_count     INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS permit_collection_runs_source_idx
    ON permit_collection_runs (source_id, active, status);
CREATE INDEX IF NOT EXISTS permit_collection_runs_lease_idx
    ON permit_collection_runs (source_id, lease_generation);

CREATE TABLE IF NOT EXISTS permit_collection_host_budgets (
    host_name       TEXT PRIMARY KEY,
    next_allowed_at TIMESTAMPTZ NOT NULL,
    updated_at      TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS permit_collection_idempotency (
    idempotency_key TEXT NOT NULL,
    principal       TEXT NOT NULL,
    operation       TEXT NOT NULL,
    request_hash    TEXT NOT NULL,
    response_status INTEGER NOT NULL,
    response_body   JSONB NOT NULL,
    linked_run_id   BIGINT,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    expires_at      TIMESTAMPTZ,
    PRIMARY KEY (principal, operation, idempotency_key)
);

-- Documents: stored content, publications and versions

CREATE TABLE IF NOT EXISTS permit_document_blobs (
    id                 BIGSERIAL PRIMARY KEY,
    issuer_key         TEXT NOT NULL,
    commune_code       VARCHAR(5) NOT NULL,
    sha256             TEXT NOT NULL,
    byte_length        BIGINT NOT NULL,
    storage_key        TEXT NOT NULL,
    encryption_key_id  TEXT NOT NULL,
    created_at         TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    retention_deadline TIMESTAMPTZ NOT NULL,
    availability       TEXT NOT NULL DEFAULT 'AVAILABLE',
    CONSTRAINT permit_document_blobs_content_key UNIQUE (issuer_key, commune_code, sha256, byte_length)
);
CREATE INDEX IF NOT EXISTS permit_document_blobs_storage_key_idx ON permit_document_blobs (storage_key);

CREATE TABLE IF NOT EXISTS permit_content_extractions (
    id                 BIGSERIAL PRIMARY KEY,
    blob_id            BIGINT NOT NULL REFERENCES permit_document_blobs (id),
    parser_profile     TEXT NOT NULL,
    parser_version     TEXT NOT NULL,
    completeness       TEXT NOT NULL,
    protected_payload  BYTEA NOT NULL,
    retention_deadline TIMESTAMPTZ NOT NULL,
    CONSTRAINT permit_content_extractions_key UNIQUE (blob_id, parser_profile, parser_version)
);

CREATE TABLE IF NOT EXISTS permit_content_extraction_attempts (
    id             BIGSERIAL PRIMARY KEY,
    blob_id        BIGINT NOT NULL REFERENCES permit_document_blobs (id),
    parser_profile TEXT NOT NULL,
    parser_version TEXT NOT NULL,
    completeness   TEXT NOT NULL,
    reason_code    TEXT NOT NULL,
    attempted_at   TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- latest_version_id points at source_documents, which refers back here, so it has no foreign key.
CREATE TABLE IF NOT EXISTS permit_publications (
    id                           BIGSERIAL PRIMARY KEY,
    source_id                    BIGINT NOT NULL REFERENCES permit_sources (id),
    provider_document_id         TEXT,
    origin                       TEXT NOT NULL,
    manual_upload_key            TEXT,
    title                        TEXT,
    original_file_name           TEXT,
    document_type                TEXT,
    published_at                 DATE,
    expires_at                   DATE,
    provider_updated_at          TIMESTAMPTZ,
    is_archived                  BOOLEAN,
    enable_web                   BOOLEAN,
    provider_processing_status   TEXT,
    metadata_fingerprint         TEXT,
    last_version_hint            TEXT,
    first_seen_at                TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    last_seen_at                 TIMESTAMPTZ,
    last_seen_complete_run_id    BIGINT,
    latest_version_id            BIGINT,
    last_content_verified_at     TIMESTAMPTZ,
    documentary_state            TEXT NOT NULL DEFAULT 'PRESENT',
    content_metadata_fingerprint TEXT,
    listing_metadata_fingerprint TEXT,
    detail_metadata_fingerprint  TEXT
);
-- Arbiter of ON CONFLICT (source_id, provider_document_id) WHERE origin='REMOTE'.
CREATE UNIQUE INDEX IF NOT EXISTS permit_publications_remote_key
    ON permit_publications (source_id, provider_document_id) WHERE origin = 'REMOTE';

-- Document versions.
CREATE TABLE IF NOT EXISTS source_documents (
    id                          BIGSERIAL PRIMARY KEY,
    source_id                   BIGINT NOT NULL REFERENCES permit_sources (id),
    run_id                      BIGINT REFERENCES import_runs (id),
    publication_id              BIGINT REFERENCES permit_publications (id),
    blob_id                     BIGINT REFERENCES permit_document_blobs (id),
    provider_document_id        TEXT,
    origin                      TEXT NOT NULL,
    manual_upload_key           TEXT,
    file_name                   TEXT NOT NULL,
    document_title              TEXT,
    content_checksum            TEXT NOT NULL,
    received_at                 TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    retention_profile           TEXT,
    retention_deadline          TIMESTAMPTZ,
    evidence_retention_deadline TIMESTAMPTZ,
    audit_retention_deadline    TIMESTAMPTZ,
    events_retention_deadline   TIMESTAMPTZ,
    extraction_status           TEXT,
    parser_profile              TEXT,
    parser_version              TEXT,
    page_count                  INTEGER
);
-- Identical content is stored once per remote publication and once per manual upload key
-- (ON CONFLICT DO NOTHING followed by a single-row lookup).
CREATE UNIQUE INDEX IF NOT EXISTS source_documents_publication_content_key
    ON source_documents (publication_id, content_checksum) WHERE publication_id IS NOT NULL;
CREATE UNIQUE INDEX IF NOT EXISTS source_documents_manual_content_key
    ON source_documents (source_id, manual_upload_key, content_checksum) WHERE manual_upload_key IS NOT NULL;
CREATE INDEX IF NOT EXISTS source_documents_blob_idx ON source_documents (blob_id);
CREATE INDEX IF NOT EXISTS source_documents_run_idx ON source_documents (run_id);

CREATE TABLE IF NOT EXISTS permit_collection_work_items (
    id                            BIGSERIAL PRIMARY KEY,
    run_id                        BIGINT NOT NULL REFERENCES permit_collection_runs (run_id),
    source_id                     BIGINT NOT NULL REFERENCES permit_collection_sources (source_id),
    publication_id                BIGINT REFERENCES permit_publications (id),
    manual_upload_key             TEXT,
    work_key                      TEXT NOT NULL,
    stage                         TEXT NOT NULL,
    attempt_count                 INTEGER NOT NULL DEFAULT 1,
    outcome_code                  TEXT,
    sanitized_detail              TEXT,
    started_at                    TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    completed_at                  TIMESTAMPTZ,
    retry_of_work_item_id         BIGINT REFERENCES permit_collection_work_items (id),
    document_version_id           BIGINT REFERENCES source_documents (id),
    document_outcome              TEXT,
    dossier_created_count         INTEGER NOT NULL DEFAULT 0,
    dossier_updated_count         INTEGER NOT NULL DEFAULT 0,
    dossier_unchanged_count       INTEGER NOT NULL DEFAULT 0,
    dossier_rejected_count        INTEGER NOT NULL DEFAULT 0,
    dossier_awaiting_review_count INTEGER NOT NULL DEFAULT 0,
    dossier_unassociated_count    INTEGER NOT NULL DEFAULT 0,
    CONSTRAINT permit_collection_work_items_key UNIQUE (run_id, work_key)
);

-- Evidence, identities and history

CREATE TABLE IF NOT EXISTS permit_evidence (
    id                          BIGSERIAL PRIMARY KEY,
    issuer_key                  TEXT NOT NULL,
    commune_code                VARCHAR(5) NOT NULL,
    permit_id                   BIGINT REFERENCES permit_records (id),
    original_reference          TEXT,
    event_kind                  TEXT NOT NULL,
    family                      TEXT,
    procedure_category          TEXT,
    procedure_category_original TEXT,
    asserted_fields             BYTEA,
    present_fields              TEXT[] NOT NULL,
    effective_date              DATE,
    date_kind                   TEXT,
    correction_target_id        BIGINT REFERENCES permit_evidence (id),
    evidence_digest             TEXT NOT NULL,
    confidence                  TEXT NOT NULL,
    parser_profile              TEXT NOT NULL,
    parser_version              TEXT NOT NULL,
    retention_deadline          TIMESTAMPTZ,
    CONSTRAINT permit_evidence_digest_key UNIQUE (issuer_key, commune_code, evidence_digest)
);
CREATE INDEX IF NOT EXISTS permit_evidence_permit_idx ON permit_evidence (permit_id);

-- pages must be INTEGER[]: the code casts the JDBC array to Integer[].
CREATE TABLE IF NOT EXISTS permit_evidence_provenance (
    id                 BIGSERIAL PRIMARY KEY,
    evidence_id        BIGINT NOT NULL REFERENCES permit_evidence (id),
    version_id         BIGINT NOT NULL REFERENCES source_documents (id),
    run_id             BIGINT REFERENCES import_runs (id),
    source_id          BIGINT NOT NULL REFERENCES permit_sources (id),
    record_key         TEXT NOT NULL,
    pages              INTEGER[] NOT NULL,
    record_location    TEXT,
    protected_proof    BYTEA,
    retention_deadline TIMESTAMPTZ,
    CONSTRAINT permit_evidence_provenance_key UNIQUE (evidence_id, version_id, record_key)
);
CREATE INDEX IF NOT EXISTS permit_evidence_provenance_version_idx ON permit_evidence_provenance (version_id);

CREATE TABLE IF NOT EXISTS permit_dossier_identities (
    permit_id                 BIGINT PRIMARY KEY REFERENCES permit_records (id),
    issuer_key                TEXT NOT NULL,
    commune_code              VARCHAR(5) NOT NULL,
    normalized_full_reference TEXT NOT NULL,
    family                    TEXT NOT NULL,
    normalization_version     INTEGER NOT NULL,
    CONSTRAINT permit_dossier_identities_reference_key
        UNIQUE (issuer_key, commune_code, normalized_full_reference)
);

CREATE TABLE IF NOT EXISTS permit_reference_aliases (
    id               BIGSERIAL PRIMARY KEY,
    permit_id        BIGINT NOT NULL REFERENCES permit_records (id),
    issuer_key       TEXT NOT NULL,
    commune_code     VARCHAR(5) NOT NULL,
    normalized_alias TEXT NOT NULL,
    alias_kind       TEXT NOT NULL,
    evidence_id      BIGINT REFERENCES permit_evidence (id),
    CONSTRAINT permit_reference_aliases_key UNIQUE (permit_id, normalized_alias, alias_kind)
);

CREATE TABLE IF NOT EXISTS permit_record_redirects (
    legacy_permit_id    BIGINT PRIMARY KEY REFERENCES permit_records (id),
    canonical_permit_id BIGINT NOT NULL REFERENCES permit_records (id),
    reviewed_by         TEXT NOT NULL,
    justification       TEXT NOT NULL,
    created_at          TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- event_kind NULL marks a legacy (v1 import) entry. before_values, after_values and
-- projection_changes hold protected JSON.
CREATE TABLE IF NOT EXISTS permit_history_entries (
    id                       BIGSERIAL PRIMARY KEY,
    permit_id                BIGINT NOT NULL REFERENCES permit_records (id),
    source_id                BIGINT,
    run_id                   BIGINT,
    effective_at             TIMESTAMPTZ,
    effective_date           DATE,
    observed_at              TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    status                   TEXT,
    original_status          TEXT,
    source_record_reference  TEXT,
    page_number              INTEGER,
    record_location          TEXT,
    event_kind               TEXT,
    date_kind                TEXT,
    event_key                TEXT,
    evidence_id              BIGINT REFERENCES permit_evidence (id),
    document_version_id      BIGINT REFERENCES source_documents (id),
    before_values            BYTEA,
    after_values             BYTEA,
    projection_changes       BYTEA,
    retention_deadline       TIMESTAMPTZ,
    audit_retention_deadline TIMESTAMPTZ,
    review_actor             TEXT
);
-- Arbiter of ON CONFLICT (permit_id, event_key) WHERE event_key IS NOT NULL.
CREATE UNIQUE INDEX IF NOT EXISTS permit_history_entries_event_key
    ON permit_history_entries (permit_id, event_key) WHERE event_key IS NOT NULL;

-- Review exceptions and document events

-- proposal must not be NULL: updates append to it with proposal || jsonb.
-- review_revision starts at 0, the first revision clients send back.
CREATE TABLE IF NOT EXISTS import_exceptions (
    id                       BIGSERIAL PRIMARY KEY,
    run_id                   BIGINT NOT NULL REFERENCES import_runs (id),
    work_item_id             BIGINT REFERENCES permit_collection_work_items (id),
    document_version_id      BIGINT REFERENCES source_documents (id),
    evidence_id              BIGINT REFERENCES permit_evidence (id),
    candidate_key            TEXT NOT NULL,
    action                   TEXT NOT NULL,
    permit_id                BIGINT REFERENCES permit_records (id),
    candidate_payload        JSONB NOT NULL DEFAULT '{}'::jsonb,
    rejection_reason         TEXT,
    reason_code              TEXT,
    review_status            TEXT NOT NULL DEFAULT 'PENDING',
    review_revision          BIGINT NOT NULL DEFAULT 0,
    projection_revision      BIGINT,
    reviewed_by              TEXT,
    reviewed_at              TIMESTAMPTZ,
    review_comment           TEXT,
    proposal                 JSONB NOT NULL DEFAULT '{}'::jsonb,
    protected_proposal       BYTEA,
    audit_retention_deadline TIMESTAMPTZ
);
CREATE INDEX IF NOT EXISTS import_exceptions_run_idx ON import_exceptions (run_id);
CREATE INDEX IF NOT EXISTS import_exceptions_version_idx ON import_exceptions (document_version_id);

-- revision starts at 1 because decide() rejects an expected revision below 1.
CREATE TABLE IF NOT EXISTS permit_document_events (
    id                       BIGSERIAL PRIMARY KEY,
    publication_id           BIGINT NOT NULL REFERENCES permit_publications (id),
    document_version_id      BIGINT REFERENCES source_documents (id),
    permit_id                BIGINT REFERENCES permit_records (id),
    complete_scan_run_id     BIGINT,
    kind                     TEXT NOT NULL,
    event_key                TEXT NOT NULL,
    observed_at              TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
    review_status            TEXT NOT NULL DEFAULT 'PENDING',
    revision                 BIGINT NOT NULL DEFAULT 1,
    review_actor             TEXT,
    review_justification     TEXT,
    audit_retention_deadline TIMESTAMPTZ,
    CONSTRAINT permit_document_events_key UNIQUE (publication_id, event_key)
);

-- Single-row cursor of the orphan storage scan. The row must exist (read with queryForObject).
CREATE TABLE IF NOT EXISTS permit_storage_orphan_cleanup_cursor (
    id               INTEGER PRIMARY KEY CHECK (id = 1),
    last_storage_key TEXT
);
INSERT INTO permit_storage_orphan_cleanup_cursor (id, last_storage_key) VALUES (1, NULL)
    ON CONFLICT (id) DO NOTHING;
