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

-- == issue 5 (003_serena): metaambienti e moduli ==
-- _system_module e' letta con due classi xml: _system_module_admin (moduli dei metaambienti) e
-- _system_module (permessi, parametri). sm_auto_load: 'home page only', 'always: static',
-- 'always: dynamic', 'always: static, reload on logon'. sm_menu: voce di _system_menu_item.
CREATE TABLE IF NOT EXISTS _system_meta_environment (ID INT PRIMARY KEY, sme_name VARCHAR(100), sme_description VARCHAR(255),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_module (ID INT PRIMARY KEY, sm_name VARCHAR(100), sm_java_class VARCHAR(255),
  sm_position INT, sm_order INT, sm_show VARCHAR(255), sm_alternative_text VARCHAR(255), sm_description VARCHAR(255),
  sm_default_parameters VARCHAR(255) DEFAULT '' NOT NULL, sm_default_call VARCHAR(255), sm_auto_load VARCHAR(50), sm_menu INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_meta_environment_module (smem_meta_environment INT NOT NULL, smem_module INT NOT NULL,
  PRIMARY KEY (smem_meta_environment, smem_module));
CREATE TABLE IF NOT EXISTS _system_module_parameter (ID INT PRIMARY KEY, smp_name VARCHAR(100), smp_value VARCHAR(255), smp_module INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);

INSERT IGNORE INTO _system_meta_environment (ID, sme_name, sme_description, creation_user) VALUES
  (1, 'standard', 'Portale', 'admin'),
  (2, 'alternativo', 'Portale alternativo', 'admin');
INSERT IGNORE INTO _system_module (ID, sm_name, sm_java_class, sm_position, sm_order, sm_description, sm_default_parameters, sm_default_call, sm_auto_load, creation_user) VALUES
  (1, 'benvenuto', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 1, 1, 'Testo di benvenuto', 'statichtml/benvenuto', 'show', 'always: dynamic', 'admin'),
  (2, 'login', 'eu.lordedor.serena.application.modules.login.LoginModule', 2, 1, 'Accesso', '', 'call', 'always: dynamic', 'admin'),
  (3, 'piede', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 3, 1, 'Pie'' di pagina', 'statichtml/piede', 'show', 'always: static', 'admin'),
  (11, 'benvenuto', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 1, 1, 'Testo di benvenuto', 'statichtml/alternativo', 'show', 'always: dynamic', 'admin'),
  (12, 'piede', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 2, 1, 'Pie'' di pagina', 'statichtml/piede', 'show', 'always: static', 'admin');
INSERT IGNORE INTO _system_meta_environment_module VALUES (1, 1), (1, 2), (1, 3), (2, 11), (2, 12);
-- == fine issue 5 ==

-- == issue 6 (data server): ConceptServer lavora come utente anonimo (gruppo Everyone, ID 4);
-- '333' su Concept gli lascia leggere, inserire, aggiornare e cancellare i concetti ==
INSERT IGNORE INTO _system_class_auth (ID, sca_class, sca_permissions, sca_group, creation_user) VALUES
  (1, 'Concept', '333', 4, 'admin');
-- == fine issue 6 ==

-- == issue 12 (attivita' pianificate): voci di menu (_system_menu_item, lette da SiteMapTask e dal
-- modulo menu) e messaggi di sistema (_system_error) della mail di scadenza password ==
CREATE TABLE IF NOT EXISTS _system_menu_item (ID INT PRIMARY KEY, smi_name VARCHAR(255), smi_href VARCHAR(255),
  smi_association VARCHAR(100), smi_order INT, smi_parent INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_error (ID INT PRIMARY KEY, code VARCHAR(100),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_error_message (ID INT PRIMARY KEY, sem_error INT, language VARCHAR(10), message VARCHAR(1000),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
INSERT IGNORE INTO _system_error (ID, code, creation_user) VALUES
  (120, 'expiring_password_email_obj', 'admin'),
  (121, 'expiring_password_email_body', 'admin');
INSERT IGNORE INTO _system_error_message (ID, sem_error, language, message, creation_user) VALUES
  (120, 120, 'it', 'Password in scadenza su @PAR_0@', 'admin'),
  (121, 120, 'en', 'Password expiring on @PAR_0@', 'admin'),
  (122, 121, 'it', 'La password del tuo utente su @PAR_0@ scade tra @PAR_2@ giorni: cambiala, altrimenti l''utente sara'' disattivato.', 'admin'),
  (123, 121, 'en', 'The password of your user on @PAR_0@ expires in @PAR_2@ days: change it, or the user will be deactivated.', 'admin');
-- == fine issue 12 ==
