/*
 * Module named userRegistration by default. It registers the register, activate, recover and
 * change-password methods, each built with this module as parent and the module's default
 * parameters.
 */
package eu.lordedor.serena.application.modules.userRegistration;

import eu.lordedor.serena.application.core.modules.DefaultModule;

public class UserRegistrationModule extends DefaultModule {

	private static final long serialVersionUID = -1102631512384546339L;

	@Override
	protected void setUpMethods() {
		this.addMethod(new RegisterMethod(this, getDefaultParameters()));
		this.addMethod(new ActivationMethod(this, getDefaultParameters()));
		this.addMethod(new RecoverPasswordMethod(this, getDefaultParameters()));
		this.addMethod(new ChangePasswordMethod(this, getDefaultParameters()));
	}

	@Override
	public String getDefaultName() {
		return "userRegistration";
	}

}
