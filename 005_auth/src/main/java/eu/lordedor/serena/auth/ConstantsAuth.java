/*
 * Names of the instance- and class-authorization records and of the instance-authorization group,
 * instance, class and permissions slots used when building persistence queries.
 */
package eu.lordedor.serena.auth;

public class ConstantsAuth {
	public static final String SYSTEM_INSTANCE_AUTH = "_system_instance_auth";
	public static final String SYSTEM_CLASS_AUTH = "_system_class_auth";
	
	public static final String SYSTEM_INSTANCE_AUTH_GROUP_ATTR = "sia_group";
	public static final String SYSTEM_INSTANCE_AUTH_INSTANCE_ATTR = "sia_instance";
	public static final String SYSTEM_INSTANCE_AUTH_CLASS_ATTR = "sia_class";
	public static final String SYSTEM_INSTANCE_AUTH_PERMISSIONS_ATTR = "sia_permissions";
}
