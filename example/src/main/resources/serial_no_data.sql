INSERT IGNORE INTO serial_no (seq_code, seq_prefix, seq_lpad_length, format_pattern, seq_no_reset_rule, version)
VALUES ('ORDER', 'ORD', 8, '%Y%m%d', 'DAY', 0);
