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

-- == metaambienti e moduli (003_serena) ==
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
-- == fine metaambienti e moduli ==

-- == data server: ConceptServer lavora come utente anonimo (gruppo Everyone, ID 4);
-- '333' su Concept gli lascia leggere, inserire, aggiornare e cancellare i concetti ==
INSERT IGNORE INTO _system_class_auth (ID, sca_class, sca_permissions, sca_group, creation_user) VALUES
  (1, 'Concept', '333', 4, 'admin');
-- == fine data server ==

-- == attivita' pianificate: voci di menu (_system_menu_item, lette da SiteMapTask e dal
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
-- == fine attivita' pianificate ==

-- == modulo object: entita' di esempio Persona (N-1 Azienda, 1-N Nota, M-N Etichetta),
-- le decodifiche di stato_persona, il modulo object nel metaambiente archivio (scelto da Index?q=object/...) ==
CREATE TABLE IF NOT EXISTS azienda (ID INT PRIMARY KEY, ragione_sociale VARCHAR(255) NOT NULL, citta VARCHAR(100),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS persona (ID INT PRIMARY KEY, nome VARCHAR(100) NOT NULL, cognome VARCHAR(100) NOT NULL,
  email VARCHAR(255) UNIQUE, eta INT, data_nascita DATE, cliente BOOLEAN DEFAULT FALSE, stato INT, azienda INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS nota (ID INT PRIMARY KEY, testo VARCHAR(2000), data_nota DATE, persona INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS etichetta (ID INT PRIMARY KEY, nome VARCHAR(100) NOT NULL,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS persona_etichetta (pe_persona INT NOT NULL, pe_etichetta INT NOT NULL, PRIMARY KEY (pe_persona, pe_etichetta));

INSERT IGNORE INTO azienda (ID, ragione_sociale, citta, creation_user) VALUES
  (1, 'Acme Srl', 'Milano', 'admin'),
  (2, 'Rossi Spa', 'Roma', 'admin');
INSERT IGNORE INTO etichetta (ID, nome, creation_user) VALUES
  (1, 'fornitore', 'admin'), (2, 'amico', 'admin'), (3, 'collega', 'admin');
INSERT IGNORE INTO _system_decode (ID, sd_class, sd_value, sd_description, sd_notes, sd_locale, creation_user) VALUES
  (801, 'stato_persona', '1', 'attivo', '1', 'it', 'admin'),
  (802, 'stato_persona', '2', 'sospeso', '2', 'it', 'admin'),
  (803, 'stato_persona', '3', 'cessato', '3', 'it', 'admin');
INSERT IGNORE INTO _system_module (ID, sm_name, sm_java_class, sm_position, sm_order, sm_description, sm_default_parameters, sm_default_call, sm_auto_load, creation_user) VALUES
  (800, 'object', 'eu.lordedor.serena.application.modules.object.ObjectModule', 1, 2, 'Archivio', '', 'list', NULL, 'admin');
-- archivista / archivista: amministratore usato dalle prove del modulo object
INSERT IGNORE INTO _system_user (ID, user_user_id, user_password, user_name, user_email, user_uniqueId, creation_user) VALUES
  (800, 'archivista', 'archivista', 'Archivista', 'archivista@localhost', 'archivista-0800', 'admin');
INSERT IGNORE INTO _system_user_group VALUES (800, 1);
INSERT IGNORE INTO _system_meta_environment (ID, sme_name, sme_description, creation_user) VALUES
  (800, 'archivio', 'Archivio delle persone', 'admin');
INSERT IGNORE INTO _system_meta_environment_module VALUES (800, 800);
-- == fine modulo object ==

-- == navigazione: metaambiente "navigazione" con menu, banner, directory, rss, html
-- statico, alias, connector, tema, ajax, calendario e mappa; ID 1100-1199 ==
CREATE TABLE IF NOT EXISTS _system_attachment (ID INT PRIMARY KEY, sa_filename VARCHAR(255), sa_content_type VARCHAR(100),
  sa_type VARCHAR(10), sa_link_text VARCHAR(255), sa_alt_text VARCHAR(255), sa_size VARCHAR(20),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_banner (ID INT PRIMARY KEY, _sb_type VARCHAR(20), _sb_link VARCHAR(255), _sb_bgcolor VARCHAR(20),
  _sb_order INT, _sb_is_active BOOLEAN, _sb_attachment INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_tooltip (ID INT PRIMARY KEY, stt_module VARCHAR(100), stt_method VARCHAR(100), stt_class VARCHAR(100),
  stt_identifier VARCHAR(100), stt_description VARCHAR(1000),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_alias (ID INT PRIMARY KEY, sal_alias VARCHAR(255), sal_address VARCHAR(255),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_cms_node (ID INT PRIMARY KEY, title VARCHAR(255),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS paziente (ID INT PRIMARY KEY, nome_cognome VARCHAR(255),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS sede (ID INT PRIMARY KEY, nome VARCHAR(255), citta INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS evento (ID INT PRIMARY KEY, titolo VARCHAR(255), data_evento DATE, citta INT, sede INT,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
INSERT IGNORE INTO _system_meta_environment (ID, sme_name, sme_description, creation_user) VALUES
  (1100, 'navigazione', 'Navigazione e contenuti', 'admin');
INSERT IGNORE INTO _system_module (ID, sm_name, sm_java_class, sm_position, sm_order, sm_show, sm_description, sm_default_parameters, sm_default_call, sm_auto_load, sm_menu, creation_user) VALUES
  (1101, 'menu', 'eu.lordedor.serena.application.modules.menu.MenuModule', 1, 1, 'Menu', 'Menu di navigazione', '', 'menu', 'always: dynamic', 1100, 'admin'),
  (1102, 'pagina', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 2, 1, 'Pagina', 'Pagina iniziale', 'statichtml/navigazione', 'show', 'home page only', NULL, 'admin'),
  (1103, 'banner', 'eu.lordedor.serena.application.modules.BannerModule', 3, 1, 'Banner', 'Banner', 'banner/banner', 'show', 'always: dynamic', NULL, 'admin'),
  (1104, 'directory', 'eu.lordedor.serena.application.modules.DirectoryModule', 3, 2, 'Directory', 'Aziende per citta''', 'directory/directory/Azienda/citta/citta/1', 'show', 'always: dynamic', NULL, 'admin'),
  (1105, 'rss', 'eu.lordedor.serena.application.modules.RssModule', 3, 3, 'Notizie', 'Feed RSS esterno (sm_default_call: indirizzo del feed)', 'rss/rss/3/60/600', 'http://localhost:8080/app/Template/rss/notizie.xml', 'always: dynamic', NULL, 'admin'),
  (1106, 'funzioni', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 2, 2, 'Funzioni', 'Funzioni dei template', 'statichtml/funzioni', 'show', NULL, NULL, 'admin'),
  (1107, 'widget', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 2, 3, 'Widget', 'Widget', 'statichtml/widget', 'show', NULL, NULL, 'admin'),
  (1108, 'htmlajax', 'eu.lordedor.serena.application.modules.ajax.HTMLAjaxModule', 5, 1, 'Ajax', 'Tooltip e autocompletamento', '', 'tooltip', NULL, NULL, 'admin'),
  (1109, 'alias', 'eu.lordedor.serena.application.modules.alias.AliasModule', 5, 2, 'Alias', 'Indirizzi brevi', '', 'show', NULL, NULL, 'admin'),
  (1110, 'connector', 'eu.lordedor.serena.application.modules.connectorModule.ConnectorModule', 2, 4, 'Applicazioni collegate', 'Connettori ad applicazioni esterne', '', 'connector', NULL, NULL, 'admin'),
  (1111, 'admin', 'eu.lordedor.serena.application.modules.admin.AdminModule', 2, 5, 'Tema', 'Modifica del tema del portale standard', '', 'theme_edit', NULL, NULL, 'admin'),
  (1112, 'optionfilter', 'eu.lordedor.serena.application.modules.ajax.AjaxModule', 5, 3, 'Opzioni', 'Opzioni dipendenti', '', 'optionfilter', NULL, NULL, 'admin'),
  (1113, 'calendar', 'eu.lordedor.serena.application.modules.CalendarModule', 3, 4, 'Calendario', 'Eventi del mese', 'Evento/data_evento/object', 'month', 'home page only', NULL, 'admin'),
  (1114, 'map', 'eu.lordedor.serena.application.modules.map.MapModule', 2, 6, 'Mappa', 'Mappa delle voci di menu', '', 'map', NULL, NULL, 'admin'),
  (1115, 'mappa_attiva', 'eu.lordedor.serena.application.modules.StaticHtmlModule', 3, 5, 'Mappa richiesta', 'Mappa quando la pagina la chiede (map/isactive)', 'statichtml/mappa_attiva', 'show', 'always: dynamic', NULL, 'admin');
INSERT IGNORE INTO _system_meta_environment_module VALUES (1100, 1101), (1100, 1102), (1100, 1103), (1100, 1104), (1100, 1105), (1100, 1106), (1100, 1107), (1100, 1108), (1100, 1109), (1100, 1110), (1100, 1111), (1100, 1112), (1100, 1113), (1100, 1114), (1100, 1115);
-- permessi dei moduli (_system_instance_auth sulla classe _system_module, letti da MetaEnvironment):
-- con righe per la classe ogni modulo e' visibile solo ai gruppi elencati; tutti i moduli a Everyone (4),
-- l'editor del tema (admin, 1111) ai soli Administrators (1). Un modulo nuovo vuole la sua riga per Everyone.
INSERT IGNORE INTO _system_instance_auth (ID, sia_class, sia_instance, sia_permissions, sia_group, creation_user) VALUES
  (1101, '_system_module', '1', '111', 4, 'admin'), (1102, '_system_module', '2', '111', 4, 'admin'), (1103, '_system_module', '3', '111', 4, 'admin'), (1104, '_system_module', '11', '111', 4, 'admin'),
  (1105, '_system_module', '12', '111', 4, 'admin'), (1106, '_system_module', '700', '111', 4, 'admin'), (1107, '_system_module', '800', '111', 4, 'admin'), (1108, '_system_module', '1000', '111', 4, 'admin'),
  (1109, '_system_module', '1001', '111', 4, 'admin'), (1110, '_system_module', '1002', '111', 4, 'admin'), (1111, '_system_module', '1003', '111', 4, 'admin'), (1112, '_system_module', '1101', '111', 4, 'admin'),
  (1113, '_system_module', '1102', '111', 4, 'admin'), (1114, '_system_module', '1103', '111', 4, 'admin'), (1115, '_system_module', '1104', '111', 4, 'admin'), (1116, '_system_module', '1105', '111', 4, 'admin'),
  (1117, '_system_module', '1106', '111', 4, 'admin'), (1118, '_system_module', '1107', '111', 4, 'admin'), (1119, '_system_module', '1108', '111', 4, 'admin'), (1120, '_system_module', '1109', '111', 4, 'admin'),
  (1121, '_system_module', '1110', '111', 4, 'admin'), (1122, '_system_module', '1112', '111', 4, 'admin'), (1123, '_system_module', '1113', '111', 4, 'admin'), (1124, '_system_module', '1114', '111', 4, 'admin'),
  (1125, '_system_module', '1115', '111', 4, 'admin'), (1126, '_system_module', '1111', '333', 1, 'admin');
INSERT IGNORE INTO _system_menu_item (ID, smi_name, smi_href, smi_association, smi_order, smi_parent, creation_user) VALUES
  (1100, 'Navigazione', '', NULL, 1, NULL, 'admin'),
  (1101, 'Home', 'Index', NULL, 1, 1100, 'admin'),
  (1102, 'Calendario', 'Index?q=calendar/month', NULL, 2, 1100, 'admin'),
  (1103, 'Sezioni', 'folding:closed', NULL, 3, 1100, 'admin'),
  (1104, 'Mappa', 'Index?q=map/map/ID=1100/CLS=_system_menu_item', NULL, 1, 1103, 'admin'),
  (1105, 'Persone', 'Index?q=object/list&p=Persona', 'Persona', 2, 1103, 'admin'),
  (1106, 'Funzioni', 'Index?q=funzioni/show', NULL, 4, 1100, 'admin'),
  (1107, 'Widget', 'Index?q=widget/show', NULL, 5, 1100, 'admin'),
  (1108, 'Tema', 'nomenu:ModuleIndex?q=admin/theme_edit/FORM=tema', NULL, 6, 1100, 'admin');
-- il file del banner (Template/banner/banner_1101.png) va copiato in ATTACHMENT_REPOSITORY
INSERT IGNORE INTO _system_attachment (ID, sa_filename, sa_content_type, sa_type, sa_link_text, sa_alt_text, sa_size, creation_user) VALUES
  (1101, 'banner_1101.png', 'image/png', '2', 'Banner', 'Banner di prova', '272', 'admin');
INSERT IGNORE INTO _system_banner (ID, _sb_type, _sb_link, _sb_bgcolor, _sb_order, _sb_is_active, _sb_attachment, creation_user) VALUES
  (1101, 'immagine', 'Index?me=navigazione', '#ffc', 1, TRUE, 1101, 'admin');
INSERT IGNORE INTO _system_decode (ID, sd_class, sd_value, sd_description, sd_locale, creation_user) VALUES
  (1101, 'citta', '1', 'Milano', 'it', 'admin'),
  (1102, 'citta', '2', 'Roma', 'it', 'admin'),
  (1103, 'citta', '3', 'Torino', 'it', 'admin');
INSERT IGNORE INTO _system_tooltip (ID, stt_module, stt_method, stt_class, stt_identifier, stt_description, creation_user) VALUES
  (1101, 'widget', 'show', NULL, 'aiuto', 'Questa pagina mostra i widget', 'admin'),
  (1102, 'widget', 'show', 'Persona', 'aiuto', 'Aiuto sulle persone', 'admin');
INSERT IGNORE INTO _system_alias (ID, sal_alias, sal_address, creation_user) VALUES
  (1101, 'funzioni', 'Index?q=funzioni/show', 'admin');
INSERT IGNORE INTO _system_cms_node (ID, title, creation_user) VALUES (1101, 'Chi siamo', 'admin');
INSERT IGNORE INTO paziente (ID, nome_cognome, creation_user) VALUES (1101, 'Mario Rossi', 'admin');
INSERT IGNORE INTO sede (ID, nome, citta, creation_user) VALUES
  (1101, 'Sede di Milano', 1101, 'admin'), (1102, 'Roma centro', 1102, 'admin'), (1103, 'Roma Eur', 1102, 'admin');
INSERT IGNORE INTO evento (ID, titolo, data_evento, citta, sede, creation_user) VALUES
  (1101, 'Riunione di progetto', '2026-06-15', 2, 1102, 'admin'),
  (1102, 'Convegno', '2026-07-03', 1, 1101, 'admin');
-- == fine navigazione ==

-- == utenti: modulo userRegistration (registrazione, attivazione, recupero e cambio
-- password) nel metaambiente standard, senza caricamento automatico ==
INSERT IGNORE INTO _system_module (ID, sm_name, sm_java_class, sm_position, sm_order, sm_description, sm_default_parameters, sm_default_call, sm_auto_load, creation_user) VALUES
  (700, 'userRegistration', 'eu.lordedor.serena.application.modules.userRegistration.UserRegistrationModule', 1, 3, 'Registrazione utenti', '', 'register', NULL, 'admin');
INSERT IGNORE INTO _system_meta_environment_module VALUES (1, 700);
-- == fine utenti ==

-- == allegati, notizie, registro accessi: notizie per i feed della servlet Rss (categorie:
-- decodifiche di classe 10, lingua it) e il registro degli accessi agli allegati; ID 900-999 ==
CREATE TABLE IF NOT EXISTS _system_news (ID INT PRIMARY KEY, title VARCHAR(255), teaser VARCHAR(1000), category VARCHAR(20),
  event_date DATE,
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
CREATE TABLE IF NOT EXISTS _system_access (ID INT PRIMARY KEY, sac_time TIMESTAMP, sac_session VARCHAR(100), sac_username VARCHAR(100),
  sac_class VARCHAR(100), sac_instance VARCHAR(100), sac_action VARCHAR(50),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
INSERT IGNORE INTO _system_decode (ID, sd_class, sd_value, sd_description, sd_locale, creation_user) VALUES
  (901, '10', '1', 'sport', 'it', 'admin'),
  (902, '10', '2', 'cultura', 'it', 'admin');
INSERT IGNORE INTO _system_news (ID, title, teaser, category, event_date, creation_user, creation_date) VALUES
  (901, 'Vittoria in casa', 'La squadra vince 2 a 0', '1', '2024-05-02', 'admin', '2024-05-02'),
  (902, 'Mostra in centro', 'Apre la mostra di primavera', '2', '2024-05-03', 'admin', '2024-05-03'),
  (903, 'Torneo estivo', 'Aperte le iscrizioni al torneo', '1', '2024-06-10', 'admin', '2024-06-10');
-- == fine allegati, notizie, registro accessi ==

-- == ricerca, statistiche, report, importazione da Excel: moduli search, stat, report
-- (pulsanti in ogni pagina) e import nel metaambiente archivio; importazione 1000 dall'allegato
-- 1000 (il file .xls si carica con Attachment?q=upload e id_attachment=1000); ID 1000-1099 ==
CREATE TABLE IF NOT EXISTS _system_file_import (ID INT PRIMARY KEY, sfi_import_class VARCHAR(255), sfi_file INT,
  sfi_override BOOLEAN DEFAULT FALSE, sfi_done BOOLEAN DEFAULT FALSE, sfi_res VARCHAR(1000),
  activation_flag BOOLEAN DEFAULT TRUE, deletion_flag BOOLEAN DEFAULT FALSE, creation_user VARCHAR(100), creation_date DATE, last_modification_user VARCHAR(100), last_modification_date DATE, deletion_user VARCHAR(100), deletion_date DATE);
INSERT IGNORE INTO _system_module (ID, sm_name, sm_java_class, sm_position, sm_order, sm_description, sm_default_parameters, sm_default_call, sm_auto_load, creation_user) VALUES
  (1000, 'search', 'eu.lordedor.serena.application.modules.searchEngine.SearchModule', 1, 3, 'Ricerca', '', 'fetch', NULL, 'admin'),
  (1001, 'stat', 'eu.lordedor.serena.application.modules.stat.StatModule', 1, 4, 'Statistiche', '', 'distribution', NULL, 'admin'),
  (1002, 'report', 'eu.lordedor.serena.application.modules.report.ReportModule', 1, 5, 'Report', '', 'call', 'always: dynamic', 'admin'),
  (1003, 'import', 'eu.lordedor.serena.application.modules.fileimport.FileImportModule', 1, 6, 'Importazione', '', 'excel', NULL, 'admin');
INSERT IGNORE INTO _system_meta_environment_module VALUES (800, 1000), (800, 1001), (800, 1002), (800, 1003);
INSERT IGNORE INTO _system_attachment (ID, sa_filename, sa_content_type, sa_type, sa_link_text, sa_alt_text, creation_user) VALUES
  (1000, 'persone.xls', 'application/vnd.ms-excel', '20', 'Persone da importare', 'Persone da importare', 'admin');
INSERT IGNORE INTO _system_file_import (ID, sfi_import_class, sfi_file, creation_user) VALUES
  (1000, 'eu.lordedor.serena.application.modules.fileimport.RigheExcelFileImportProcessor', 1000, 'admin');
-- == fine ricerca, statistiche, report, importazione da Excel ==

-- == viste e dati mancanti: nome utente unico, cosi' la registrazione di un nome gia'
-- preso riceve dal database la chiave doppia; figli delle decodifiche (relazione sd_children di
-- _system_decode, sd_parent = la decodifica padre): "sospeso" di stato_persona ha per figli i
-- motivi della sospensione; ID 1500-1599 ==
CREATE UNIQUE INDEX IF NOT EXISTS _system_user_user_id ON _system_user (user_user_id);
ALTER TABLE _system_decode ADD COLUMN IF NOT EXISTS sd_parent INT;
INSERT IGNORE INTO _system_decode (ID, sd_class, sd_value, sd_description, sd_locale, sd_parent, creation_user) VALUES
  (1501, 'motivo_sospensione', '1', 'ferie', 'it', 802, 'admin'),
  (1502, 'motivo_sospensione', '2', 'malattia', 'it', 802, 'admin');
-- == fine viste e dati mancanti ==
