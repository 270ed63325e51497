-- Schema e dati iniziali del database H2 (MODE=MySQL). Eseguito ad ogni connessione (INIT=RUNSCRIPT
-- in conf/system/config_persistence.xml): le tabelle si creano se mancano, i dati con INSERT IGNORE.

-- utenti, gruppi e permessi
CREATE TABLE IF NOT EXISTS _system_user (ID INT PRIMARY KEY, user_user_id VARCHAR(100), user_password VARCHAR(255),
  user_name VARCHAR(255), user_email VARCHAR(255), user_uniqueId VARCHAR(100), user_sercret_pharse VARCHAR(255),
  user_secret_answer VARCHAR(255), user_password_modification_date DATE,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_group (ID INT PRIMARY KEY, group_name VARCHAR(100), group_description VARCHAR(255),
  group_default_permissions VARCHAR(3), group_direct_publishing BOOLEAN DEFAULT FALSE, group_profile VARCHAR(100),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_user_group (sug_user INT NOT NULL, sug_group INT NOT NULL, PRIMARY KEY (sug_user, sug_group));
CREATE TABLE IF NOT EXISTS _system_class_auth (ID INT PRIMARY KEY, sca_class VARCHAR(100), sca_permissions VARCHAR(3), sca_group INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_instance_auth (ID INT PRIMARY KEY, sia_class VARCHAR(100), sia_instance VARCHAR(100),
  sia_permissions VARCHAR(3), sia_group INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_decode (ID INT PRIMARY KEY, sd_class VARCHAR(100), sd_value VARCHAR(20), sd_description VARCHAR(255),
  sd_notes VARCHAR(255), sd_locale VARCHAR(10),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE NOT NULL, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_log (ID INT PRIMARY KEY, date DATE, time VARCHAR(20), username VARCHAR(100), operation CLOB, flags VARCHAR(20),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);

INSERT IGNORE INTO _system_group (ID, group_name, group_description, group_default_permissions, group_direct_publishing, creation_user) VALUES
  (1, 'Administrators', 'Amministratori', '333', TRUE, 'admin'),
  (3, 'Users', 'Utenti registrati', '211', FALSE, 'admin'),
  (4, 'Everyone', 'Tutti', '111', FALSE, 'admin');
INSERT IGNORE INTO _system_user (ID, user_user_id, user_password, user_name, user_email, user_uniqueId, creation_user) VALUES
  (1, 'admin', 'admin', 'Amministratore', 'admin@localhost', 'admin-0001', 'admin');
INSERT IGNORE INTO _system_user_group VALUES (1, 1);

-- data server (Concept 0 e' letto alla partenza di ConceptServer)
CREATE TABLE IF NOT EXISTS Concept (ID INT PRIMARY KEY, concept_name VARCHAR(255),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
INSERT IGNORE INTO Concept (ID, concept_name, creation_user) VALUES (0, 'Concetto radice', 'admin');
