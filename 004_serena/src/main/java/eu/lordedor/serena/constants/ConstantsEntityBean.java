/*
 * Names used in entity definitions: relationship kinds, the XML tag and attribute names of entity
 * descriptions, audit and system-decode attribute names, and integer codes for field types. The
 * class holds only constants, so its values matter only through the code that reads them; changing
 * a string or number changes every place that compares against it.
 */
package eu.lordedor.serena.constants;

public final class ConstantsEntityBean {
	
	/**
	 * Relationship kind strings, written as cardinality pairs such as "1-N" or "M-N"; the
	 * collapsed and dynamic variants add a suffix to the plain pair.
	 */
	public final static String REL_1_1_COLLAPSED = "1-1-collapsed";
	public final static String REL_1_N_COLLAPSED = "1-N-collapsed";
	public final static String REL_1_1_DYN_SUBCLASS_COLLAPSED = "1-1-dynamic-on-subclass";
	public final static String REL_1_1 = "1-1";
	public final static String REL_N_1 = "N-1";
	public final static String REL_1_N = "1-N";
	public final static String REL_M_N = "M-N";
	
	public final static String INSTANCE_SEPARATOR = "instance_separator";
	public final static String COLLAPSED_INSTANCE = "collapsed-instance";

	public final static String CLASS = "class";
	public final static String CLASS_ATTRIBUTE = "class_attribute";
	/**
	 * SUBCLASS has the same value "class" as CLASS, so the two cannot be told apart by their text.
	 */
	public final static String SUBCLASS = "class";
	public final static String NAME = "name";
	public final static String RELATIONSHIP = "relationship";
	
	public final static String CODOMAIN = "codomain";
	public final static String REFERENTIAL_INTEGRITY = "ri";
	public final static String INVERSE_SLOT = "inverse";
	public final static String VIRTUAL = "virtual";
	public final static String MAPPING = "mapping";
	public final static String DOMAIN_FROM = "domain_from";
	public final static String DOMAIN_TO = "domain_to";
	public final static String CODOMAIN_FROM = "codomain_from";
	public final static String CODOMAIN_TO = "codomain_to";
	public final static String DOMAIN_SPECIFIER = "domain_specifier";
	public final static String DOMAIN_SPECIFIER_FIELD = "field";
	public final static String ENT_XMLMAPPING = "xml";
	public final static String DECODE_CLASS = "decode_class";
	
	public final static String ENT_REL_TO = "to";
	public final static String ENT_REL_FROM = "from";
	
	public final static String DATA_SOURCE = "data_source";
	public final static String TARGET = "target";
	public final static String ORDINAMENTO_LISTA = "order_by";
	public final static String GROUPING_LISTA = "group_by";
	public final static String DO_I_NEED_NEW_ID = "needNewId";

	public final static String ENT_ATTRIBUTI = "attributes";
	public final static String ENT_ITEM = "item";
	public final static String ENT_BEAN = "bean";
	/**
	 * ENT_NOME has the same text "name" as NAME.
	 */
	public final static String ENT_NOME = "name";
	public final static String ENT_TIPO = "type";
	public final static String ENT_CHIAVE = "key";
	public final static String ENT_FILTER_OPERATOR = "filter-operator";
	public final static String SUBTYPE = "subtype";
	public final static String SUBTYPE_AGGREGATED = "aggregated";
	
	
	/**
	 * Field type codes. All 36 are distinct and span 0 to 36 with 34 unused, but they are not
	 * ordered by kind: CAMPO_DATA is 3 while CAMPO_DATA_ORA is 33, so a new code must avoid every
	 * value already taken, not just the ones in its group.
	 */
	public final static int CAMPO_SEZIONE = 0;
	public final static int CAMPO_STRINGA = 1;
	public final static int CAMPO_NUMERICO = 2;
	public final static int CAMPO_DATA = 3;
	public final static int CAMPO_DATA_ORA = 33;
	public final static int CAMPO_TESTO = 10;
	public final static int CAMPO_EDITOR = 26;
	public final static int CAMPO_EMAIL = 14;
	public final static int CAMPO_HTTP = 15;
	public final static int CAMPO_PASSWORD = 16;
	public final static int CAMPO_CHECK = 4;
	public final static int CAMPO_NESTED_CHECK = 5;
	public final static int CAMPO_NUMERICO_AUTOINCREMENT = 36;
	public final static int CAMPO_ENC_STRING = 27;
	public final static int CAMPO_IMPORTO = 25;

	/**
	 * Link and decode field codes are scattered too, e.g. CAMPO_LINK1_N is 8 and its preloaded
	 * form CAMPO_LINK1_N_PRECARICATO is 18.
	 */
	public final static int CAMPO_LINKN_1 = 6;
	public final static int CAMPO_LINK1_1 = 7;
	public final static int CAMPO_LINK1_N = 8;
	public final static int CAMPO_LINKM_N = 11;
	public final static int CAMPO_LINK1_1_PRECARICATO = 13;
	public final static int CAMPO_LINKN_1_PRECARICATO = 17;
	public final static int CAMPO_LINK1_N_PRECARICATO = 18;
	public final static int CAMPO_LINKM_N_PRECARICATO = 19;
	public final static int CAMPO_LINK1_N_MULTIDOMINIO = 24;
	public final static int CAMPO_XPATH_DEF_LINK = 21;
	public final static int CAMPO_QUERY_DEF_LINK = 22;
	public final static int CAMPO_DECODIFICAN_1 = 28;
	public final static int CAMPO_DECODIFICAN_M = 29;
	
	public final static int CAMPO_IMMAGINE = 12;
	public final static int CAMPO_ATTACHMENT = 20;
	public final static int CAMPO_DISTRIBUITO = 32;
	public final static int CAMPO_SUMMARY = 35;
	public final static int CAMPO_VIDEO = 30;
	public final static int CAMPO_AUDIO =31; 
	public final static int CAMPO_LINK_AUTH = 9;
	public final static int CAMPO_VAI_A_PAGINA_CUSTOM = 23;
	
	
	/**
	 * Attribute names for activation, deletion and audit data, one per user or date field.
	 */
	public final static String ACTIVATION_FLAG = "activation_flag";
	public final static String DELETION_FLAG = "deletion_flag";
	public final static String LAST_MODIFICATION_USER = "last_modification_user";
	public final static String LAST_MODIFICATION_DATE = "last_modification_date";
	public final static String CREATION_USER = "creation_user";
	public final static String CREATION_DATE = "creation_date";
	public final static String DELETION_USER = "deletion_user";
	public final static String DELETION_DATE = "deletion_date";
	
	/**
	 * System decode entity name and its attribute names, each attribute prefixed with "sd_".
	 */
	public final static String SYSTEM_DECODE = "_system_decode";
	public final static String SYSTEM_DECODE_CLASS = "sd_class";
	public final static String SYSTEM_DECODE_VALUE = "sd_value";
	public final static String SYSTEM_DECODE_DESCRIPTION = "sd_description";
	public final static String SYSTEM_DECODE_NOTES = "sd_notes";
	public final static String SYSTEM_DECODE_LOCALE = "sd_locale";
	public final static String SYSTEM_DECODE_PARENT = "sd_parent";
	public final static String SYSTEM_DECODE_CHILDREN = "sd_children";		
	
	/**
	 * Equals ConstantsBaseLibrary.CONF_PATH plus ENTITIES_DIR with a trailing slash.
	 */
	public static final String XML_PATH_TABELLE = "/conf/entities/";
	public static final String ID = "ID";
	/**
	 * ID_ERROR is a text value, "-1", not an integer.
	 */
	public static final String ID_ERROR = "-1";
	public static final String DECODE_X = "decode_x";
	public static final String DECODE_Y  = "decode_y";
	
	
	/**
	 * Held as the literal text "NOW()", not evaluated in Java.
	 */
	public final static String FUNCION_NOW= "NOW()";
	
	




}
