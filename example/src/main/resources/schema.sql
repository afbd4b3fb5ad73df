CREATE TABLE attachment_manager_model (
    id BIGINT PRIMARY KEY,
    business_id BIGINT,
    attachment_name VARCHAR(255),
    attachment_type VARCHAR(32),
    attachment_size BIGINT,
    security_level INT,
    seq INT,
    encrypt VARCHAR(255),
    upload_per BIGINT,
    attachment_dir VARCHAR(255),
    upload_date TIMESTAMP
);
