/*
 * Lets a bound client wait for the service's current operation.
 */
package com.privenex.scloud.syncservice;

public interface LocalInterface {
	public boolean operationComplete();
}
