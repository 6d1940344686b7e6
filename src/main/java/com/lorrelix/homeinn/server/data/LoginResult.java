/*
 * A result type that adds nothing to what BaseResult already carries.
 */
package com.lorrelix.homeinn.server.data;

public class LoginResult extends BaseResult {
}
