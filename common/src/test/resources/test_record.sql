CREATE TABLE IF NOT EXISTS test_record (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(64),
    create_user VARCHAR(64),
    create_usertype VARCHAR(64),
    create_name VARCHAR(64),
    create_time DATETIME,
    update_user VARCHAR(64),
    update_name VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (id)
);
