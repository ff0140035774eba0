/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The device fragment: a managed object holding it (as c8y_IsDevice) is a device.
 */
package c8y;

public class IsDevice {
}
