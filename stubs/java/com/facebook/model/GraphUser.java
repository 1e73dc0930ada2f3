// Stand-in for the Facebook SDK 3 GraphUser: the signed-in user's profile, as LoginButton builds it
// from its sign-in dialog. getProperty knows "id", "first_name", "last_name", "email", "gender"
// and "birthday" (MM/dd/yyyy).
package com.facebook.model;

/**
 * Fewer methods than the SDK's GraphUser.
 */
public interface GraphUser {

	String getId();

	String getFirstName();

	String getLastName();

	String getBirthday();

	Object getProperty(String propertyName);
}
