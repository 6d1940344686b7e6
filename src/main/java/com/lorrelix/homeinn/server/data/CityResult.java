/*
 * Adds nothing, so it carries only the result and result_code from BaseResult.
 */
package com.lorrelix.homeinn.server.data;

public class CityResult extends BaseResult {
}
