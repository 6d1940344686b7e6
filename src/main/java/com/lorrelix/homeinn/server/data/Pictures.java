/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.lorrelix.homeinn.server.data;

public class Pictures {
}
