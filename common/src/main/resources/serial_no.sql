CREATE TABLE IF NOT EXISTS serial_no (
    seq_code VARCHAR(64) NOT NULL,
    seq_prefix VARCHAR(32),
    seq_lpad_length INT,
    seq_no BIGINT,
    format_pattern VARCHAR(64),
    seq_no_reset_rule VARCHAR(16),
    lastest_date DATE,
    seq_val VARCHAR(128),
    version BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (seq_code)
);
