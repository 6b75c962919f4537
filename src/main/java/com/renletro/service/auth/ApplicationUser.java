/*
 * Extends a user with the names of the applications it belongs to, which can be checked, replaced,
 * added to or removed in a chain.
 */
package com.renletro.service.auth;

public interface ApplicationUser extends User {

	public String[] getApplications();

	public ApplicationUser setApplications(String... name);

	public boolean forApplication(String application);

	public ApplicationUser addApplication(String name);

	public ApplicationUser removeApplication(String name);

}
