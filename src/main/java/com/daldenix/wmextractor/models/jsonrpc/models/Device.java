/*
 * Empty class with no fields or methods.
 */
package com.daldenix.wmextractor.models.jsonrpc.models;

public class Device {
}
